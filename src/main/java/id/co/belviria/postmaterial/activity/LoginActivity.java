package id.co.belviria.postmaterial.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view of log in page, it consists of password and username <code>EditText</code>,
 * remember me (can remember nothing, username only, or both username and password
 * at all) and the server selection.
 * <br/>
 * It also shows the date, the time and the condition of the market. The GMT +7 time is
 * updated in one second intervals, the market values are set through
 * {@link #updateMarketColors(String)}. In landscape mode the date and the time are shown
 * in separate views, otherwise both are shown in the clock view.
 *
 * @see #clockTimer
 * @see #startClock()
 */
public class LoginActivity extends BaseActivity{

    /**
     * The label indicator of remember level seek bar
     */
    private String[] rememberLabels = new String[]{"None", "User Only", "User and Password"};

    private EditText usernameField;
    private EditText passwordField;
    private RadioGroup serverGroup;
    private SeekBar rememberSeekBar;
    private Timer clockTimer;
    private LoginPresenter loginController;

    private MaterialDialog progressDialog;
    private MaterialDialog errorDialog;
    private MaterialDialog logoutDialog;

    private TextView rememberView, ihsgValueView, ihsgChangeView, ihsgPercentView;
    private TextView lastUpdateView, dateView, clockView;

    private StatusLabelHolder highStatus, lowStatus, foreignStatus, volumeStatus;
    private ImageView gradientImage;

    /**
     * Retrieve version code and version name from the package info,
     * store them and display them on a <code>TextView</code>
     */
    private void showVersion(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textVersion = (TextView) findViewById(R.id.textView_version);
            // The stored version has no "Ver " prefix. For example, name "1.2" with code 15 stores
            // "1.2(15)" and displays "Ver 1.2(15)". Locale.US keeps the digits ASCII.
            StockData.appVersion = String.format(Locale.US, "%s(%d)", packageInfo.versionName, packageInfo.versionCode);
            textVersion.setText(String.format(Locale.US, "Ver %s(%d)", packageInfo.versionName, packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure neither the stored version nor the label is set.
            e.printStackTrace();
        }
    }

    /**
     * Start the clock, the time is updated every second and displayed in time zone
     * GMT +7:
     * <ul>
     *     <li>date view and clock view: if layout in landscape mode</li>
     *     <li>date and time together in clock view: otherwise</li>
     * </ul>
     */
    private void startClock(){
        clockTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, but the views may only be touched on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The '#' is not a pattern letter, so it is printed as is and marks where
                        // the split below cuts the date part from the HH:mm:ss time part.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy#HH:mm:ss");
                        // This fixes the clock to Jakarta time (GMT +7) whatever the device time
                        // zone is.
                        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));

                        String[] splitTextTime = sdf.format(System.currentTimeMillis()).split("#");

                        // dateView is only assigned in landscape, so portrait must not touch it
                        // and shows both parts in clockView.
                        if(FormatUtil.isLandscape()) {
                            dateView.setText(splitTextTime[0]);
                            clockView.setText(splitTextTime[1]);
                        }else{
                            clockView.setText(splitTextTime[0]+" "+splitTextTime[1]);
                        }
                    }
                });
            }
        };
        // The zero delay fills the clock at once, and it then ticks every 1000 ms.
        clockTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Dismiss progress dialog if it is showing
     */
    public void dismissProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Retrieve password text from password <code>EditText</code>
     *
     * @return string of password
     */
    public String getPassword(){ return passwordField.getText().toString(); }

    /**
     * Retrieve the remember level from the seek bar
     *
     * @return the integer of remember level
     */
    public int getRememberLevel(){
        return rememberSeekBar.getProgress();
    }

    /**
     * Get selected server type, match view id with server level.
     *
     * @return the integer of server type based on user choose
     */
    public int getSelectedServer(){
        // Buttons server2 to server6 map to 1 to 5. Any other id, including -1 when nothing is
        // checked, gives 0.
        switch (serverGroup.getCheckedRadioButtonId()){
            case R.id.radioButton_server2:
                return 1;
            case R.id.radioButton_server3:
                return 2;
            case R.id.radioButton_server4:
                return 3;
            case R.id.radioButton_server5:
                return 4;
            case R.id.radioButton_server6:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Dismiss the progress dialog and finish the activity if the presenter accepts the result
     *
     * @param requestCode   the request code
     * @param resultCode    the result code
     * @param data          the result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress dialog is closed before the presenter sees the result, whether or not the
        // activity then finishes.
        dismissProgressDialog();
        if (loginController.onActivityResult(requestCode, resultCode)) finish();
    }

    /**
     * Show confirmation dialog once back button pressed.
     * <br/>
     * On confirmation the presenter decides whether the activity finishes.
     */
    @Override
    public void onBackPressed() {
        MaterialDialog.Builder exitDialog = new MaterialDialog.Builder(this);

        exitDialog.title(R.string.confirmation);
        exitDialog.content(R.string.exit_confirmation);
        exitDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
                // Confirming exit goes through the presenter with request code 1 and result code
                // 1. The activity finishes only if the presenter returns true.
                if(loginController.onActivityResult(1, 1)) finish();
            }
        });
        exitDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });

        exitDialog.positiveText(R.string.yes);
        exitDialog.negativeText(R.string.no);
        exitDialog.autoDismiss(false);
        exitDialog.show();
    }

    /**
     * Create <code>LoginActivity</code>, initialize every view: <code>EditText</code>,
     * <code>SeekBar</code>, <code>LoginPresenter</code>, the progress dialog, etc...
     *
     * @param savedInstanceState saved instance from the previous creation
     * @see MaterialDialog
     * @see LoginPresenter
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace the monospace typeface with the condensed font
        try{
            // This swaps the process-wide static Typeface.MONOSPACE, so every later read of it in
            // any activity gets the condensed font. It has to run before the layout is inflated
            // and before the password field reads the field below. If the field cannot be found or
            // set, the error is only logged and the stock monospace stays.
            Typeface fontStock = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
            Field monospaceField = Typeface.class.getDeclaredField( "MONOSPACE" );
            monospaceField.setAccessible( true );
            monospaceField.set( null, fontStock );
        }
        catch( NoSuchFieldException e ){
            FormatUtil.log("LoginActivity", "NoSuchFieldException : " + e.getMessage());
        }
        catch( IllegalAccessException e ){
            FormatUtil.log("LoginActivity", "IllegalAccessException : " + e.getMessage());
        }
        setContentView(R.layout.activity_login);

        usernameField = (EditText) findViewById(R.id.editText_username);
        passwordField = (EditText) findViewById(R.id.editText_password);
        // This reads Typeface.MONOSPACE after the swap above, so the password field gets the
        // condensed font when the swap succeeded.
        passwordField.setTypeface(Typeface.MONOSPACE);

        rememberView = (TextView) findViewById(R.id.textView_remember);
        rememberSeekBar = (SeekBar) findViewById(R.id.seekBar_remember);

        rememberSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress at or past the label count leaves the label as it was instead of
                // indexing out of the array.
                if (seekBar.getProgress() < rememberLabels.length) rememberView.setText(rememberLabels[seekBar.getProgress()]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        serverGroup = (RadioGroup) findViewById(R.id.radioGroup_server);
        serverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each change of the checked button updates the feed modes at once, before any
                // login.
                updateServerMode();
            }
        });

        ihsgValueView = (TextView) findViewById(R.id.textView_ihsgValue);
        ihsgChangeView = (TextView) findViewById(R.id.textView_ihsgChange);
        ihsgPercentView = (TextView) findViewById(R.id.textView_ihsgChangePercent);

        // dateView stays null outside landscape, which the clock task relies on.
        if (FormatUtil.isLandscape()) {
            dateView = (TextView) findViewById(R.id.textView_date);
            ImageView advertisement = (ImageView) findViewById(R.id.imageView_advertisement);
        }
        clockView = (TextView) findViewById(R.id.textView_clock);

        lastUpdateView = (TextView) findViewById(R.id.textView_lastUpdate);

        // The four status slots come from included layouts that each hold a name view and a value
        // view. In order they are volume, foreign, high and low.
        volumeStatus = new StatusLabelHolder((TextView) findViewById(R.id.status_1).findViewById(R.id.textView_statusName),
                (TextView) findViewById(R.id.status_1).findViewById(R.id.textView_statusValue));
        volumeStatus.setName("V: ");

        foreignStatus = new StatusLabelHolder((TextView) findViewById(R.id.status_2).findViewById(R.id.textView_statusName),
                (TextView) findViewById(R.id.status_2).findViewById(R.id.textView_statusValue));
        foreignStatus.setName("F: ");

        highStatus = new StatusLabelHolder((TextView) findViewById(R.id.status_3).findViewById(R.id.textView_statusName),
                (TextView) findViewById(R.id.status_3).findViewById(R.id.textView_statusValue));
        highStatus.setName("H: ");

        lowStatus = new StatusLabelHolder((TextView) findViewById(R.id.status_4).findViewById(R.id.textView_statusName),
                (TextView) findViewById(R.id.status_4).findViewById(R.id.textView_statusValue));
        lowStatus.setName("L: ");

        gradientImage = (ImageView) findViewById(R.id.imageView_gradientIHSG);

        foreignStatus.setName("F: "); volumeStatus.setName("V: ");
        highStatus.setName("H: "); lowStatus.setName("L: ");

        // The presenter is created once per activity and handles clicks on the login text.
        loginController = new LoginPresenter(this);
        this.findViewById(R.id.textView_login).setOnClickListener(loginController);

        // progress dialog
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.progress(true, 0);
        dialogBuilder.cancelable(false);

        // The progress dialog is built once and reused by every show and dismiss. Before this
        // point it is null, which the null checks allow for.
        progressDialog = dialogBuilder.build();
        showVersion();
    }

    /**
     * Destroy <code>LoginActivity</code>, notify the presenter and close the socket
     * connection to the data feed.
     *
     * @see LoginPresenter#onDestroyed()
     * @see ServiceRequests#setSocketConnection(Context, boolean)
     */
    @Override
    protected void onDestroy() {
        // The presenter is null only if creation stopped before it was built.
        if (loginController != null) loginController.onDestroyed();

        FormatUtil.log("LoginActivity", "onDestroy");

        ServiceRequests.requestTradingLimitRefresh(this);

        // This closes the feed socket when the activity goes away, after the trading limit refresh
        // has been requested.
        ServiceRequests.setSocketConnection(this, false);

        super.onDestroy();
    }

    /**
     * Pause <code>LoginActivity</code>, stop retrieving feed updates and stop the clock.
     *
     * @see Timer
     */
    @Override
    protected void onPause() {
        if(loginController != null) loginController.unregisterFeedReceiver();

        if(clockTimer != null) {
            // A cancelled Timer cannot be scheduled again. Nulling it lets onResume start a fresh
            // one, and a second onPause skips the cancel.
            clockTimer.cancel();
            clockTimer = null;
        }
        super.onPause();
    }

    /**
     * Resume <code>LoginActivity</code>, start retrieving feed updates again and
     * run the clock.
     *
     * @see LoginActivity#startClock()
     */
    @Override
    protected void onResume() {
        // This pairs with the unregister in onPause, so feed updates reach this view only while it
        // is in the foreground.
        if(loginController != null) loginController.registerFeedReceiver();

        // This pairs with the cancel in onPause, so only one timer runs while the activity is in
        // the foreground.
        startClock();
        super.onResume();
    }

    /**
     * @return the username when it typed in it's <code>EditText</code>
     * @see EditText
     */
    public String getUsername(){
        return usernameField.getText().toString();
    }

    /**
     * @return boolean value, true if the content text of <code>progressDialog</code>
     * contains "Connecting"
     * @see MaterialDialog
     */
    public boolean isConnecting(){
        // This is a case-sensitive substring test on the dialog text. A progress message that
        // drops the word "Connecting" makes this return false.
        return progressDialog.getContentView() != null && progressDialog.getContentView().getText().toString().contains("Connecting");
    }

    /**
     * @return true if the progress dialog is showing
     *
     * @see MaterialDialog
     */
    public boolean isProgressShowing(){
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Update server mode once user pressed radio button in server list
     */
    public void updateServerMode(){
        // This sets both the primary and the secondary feed. When no known button is checked, the
        // main feeds are used.
        switch (serverGroup.getCheckedRadioButtonId()){
            case R.id.radioButton_server2:
                StockData.secondaryMode = FeedConfig.secondaryJsonFeed;
                StockData.primaryMode = FeedConfig.backupFeed;
                break;

            case R.id.radioButton_server3:
                StockData.secondaryMode = FeedConfig.primaryJsonFeed;
                StockData.primaryMode = FeedConfig.mainFeed;
                break;

            case R.id.radioButton_server4:
                StockData.secondaryMode = FeedConfig.developmentJsonFeed;
                StockData.primaryMode = FeedConfig.developmentFeed;
                break;

            case R.id.radioButton_server5:
                StockData.secondaryMode = FeedConfig.primaryJsonFeed;
                StockData.primaryMode = FeedConfig.mainFeed;
                break;

            case R.id.radioButton_server6:
                StockData.secondaryMode = FeedConfig.secondaryJsonFeed;
                StockData.primaryMode = FeedConfig.backupFeed;
                break;

            default:
                StockData.primaryMode = FeedConfig.mainFeed;
                StockData.secondaryMode = FeedConfig.primaryJsonFeed;
                break;
        }
    }

    /**
     * Set values to username and password <code>EditText</code>.
     *
     * @param username  the entered user
     * @param password  the entered password
     *
     * @see EditText
     */
    public void setCredentials(String username, String password){
        usernameField.setText(username);
        passwordField.setText(password);
    }

    /**
     * Check the radio button that matches the given server type.
     *
     * @param server    the integer code of server, match with the server level from
     *                  <code>getSelectedServer()</code> integer return value
     */
    public void selectServer(int server){
        // Checking a different button fires the listener set in onCreate, which runs
        // updateServerMode and changes the feed modes.
        switch (server){
            case 1:
                serverGroup.check(R.id.radioButton_server6);
                break;

            case 2:
                serverGroup.check(R.id.radioButton_server5);
                break;

            case 3:
                serverGroup.check(R.id.radioButton_server4);
                break;

            case 4:
                serverGroup.check(R.id.radioButton_server5);
                break;

            case 5:
                serverGroup.check(R.id.radioButton_server6);
                break;

            default:
                serverGroup.check(R.id.radioButton_server5);
                break;
        }
    }

    /**
     * Set the remember seek bar progress and show its label such as
     * "None, User only, or user and password"
     *
     * @param level the integer of remember level
     */
    public void setRememberLevel(int level){
        // Levels 0 to 2 set both the seek bar and the label. A level of 3 or more changes neither.
        if (level < rememberLabels.length) {
            rememberSeekBar.setProgress(level);
            rememberView.setText(rememberLabels[level]);
        }
    }

    /**
     * Show the logout dialog, the socket connection is closed once it is dismissed.
     *
     * @param message the content of message dialog
     * @see MaterialDialog
     */
    public void showLogoutDialog(String message){
        // The dialog is built only on the first call. Later calls show that same dialog, still
        // carrying the first message.
        if (logoutDialog == null){
            MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(this);
            errorBuilder.title("Logout");
            errorBuilder.positiveText(R.string.ok);
            errorBuilder.content(message);

            logoutDialog = errorBuilder.build();
            logoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every dismissal closes the feed socket, however the dialog was dismissed.
                    ServiceRequests.setSocketConnection(getApplication(), false);
                }
            });
        }
        // Showing a dialog on a finishing activity fails on Android, so it is skipped then.
        if (!this.isFinishing()) logoutDialog.show();
    }

    /**
     * Show data feed error dialog with a retry option, unless an error dialog is already showing.
     *
     * @param message   the message of error
     * @see MaterialDialog
     */
    public void showDataFeedError(String message) {
        // errorDialog is shared with showErrorDialog. While either kind is visible, a new error is
        // dropped, not queued.
        if (errorDialog == null || !errorDialog.isShowing()) {
            MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(this);
            errorBuilder.title("Data Feed Error!");

            errorBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Retry hands control back to the presenter to reconnect the feed.
                    loginController.reconnect();
                }
            });

            errorBuilder.positiveText("Retry");
            errorBuilder.negativeText("Cancel");
            errorBuilder.content(message);

            errorDialog = errorBuilder.build();
            if (!this.isFinishing()) errorDialog.show();
        }
    }

    /**
     * Set values and colors to market status and IHSG holder. The colors compared to
     * the previous value:
     * <ul>
     *     <li><b>Yellow</b> : no change</li>
     *     <li><b>Green</b> : higher</li>
     *     <li><b>Red</b> : lower</li>
     * </ul>
     *
     * @param updateTime    the last updated time from the data feed
     * @see StatusLabelHolder
     */
    public void updateMarketColors(String updateTime){
        // The IHSG change is last minus previous close. For example, last 7012.5 and previous
        // 7000.0 give +12.5, which colours the views green.
        double deltaIHSG = StockData.delayedComposite.getLow() - StockData.delayedComposite.getOpen();

        // high color
        if (StockData.delayedComposite.getClose() > StockData.delayedComposite.getOpen())
            highStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_ihsg_green));
        else if (StockData.delayedComposite.getClose() < StockData.delayedComposite.getOpen())
            highStatus.setValueColor(ContextCompat.getColor(this, R.color.ihsg_red_font));
        else
            highStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_view_yellow));

        // low color
        if (StockData.delayedComposite.getVolume() > StockData.delayedComposite.getOpen())
            lowStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_ihsg_green));
        else if (StockData.delayedComposite.getVolume() < StockData.delayedComposite.getOpen())
            lowStatus.setValueColor(ContextCompat.getColor(this, R.color.ihsg_red_font));
        else
            lowStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_view_yellow));

        // change color
        if (deltaIHSG > 0) {
            ihsgValueView.setTextColor(ContextCompat.getColor(this, R.color.kim_ihsg_green));
            ihsgPercentView.setTextColor(ContextCompat.getColor(this, R.color.kim_ihsg_green));
            ihsgChangeView.setTextColor(ContextCompat.getColor(this, R.color.kim_ihsg_green));

            gradientImage.setImageResource(R.drawable.gradient_ihsg_green);
        }
        else if (deltaIHSG < 0) {
            ihsgValueView.setTextColor(ContextCompat.getColor(this, R.color.ihsg_red_font));
            ihsgPercentView.setTextColor(ContextCompat.getColor(this, R.color.ihsg_red_font));
            ihsgChangeView.setTextColor(ContextCompat.getColor(this, R.color.ihsg_red_font));

            gradientImage.setImageResource(R.drawable.gradient_ihsg_red);
        }
        else {
            ihsgValueView.setTextColor(ContextCompat.getColor(this, R.color.kim_view_yellow));
            ihsgPercentView.setTextColor(ContextCompat.getColor(this, R.color.kim_view_yellow));
            ihsgChangeView.setTextColor(ContextCompat.getColor(this, R.color.kim_view_yellow));

            gradientImage.setImageResource(R.drawable.gradient_ihsg_yellow);
        }

        highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, StockData.delayedComposite.getClose()));
        lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, StockData.delayedComposite.getVolume()));
        foreignStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, StockData.delayedComposite.getRatio()));
        volumeStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND, StockData.delayedComposite.getChange()));

        // The plus sign is added when the change is zero or more, so no change shows with a
        // leading "+".
        ihsgChangeView.setText((deltaIHSG >= 0 ? "+":"") + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, deltaIHSG));
        // The percentage is taken against the previous close, with the same sign rule as the
        // change.
        ihsgPercentView.setText((deltaIHSG >= 0 ? "+":"") + FormatUtil.formatPercent(deltaIHSG, StockData.delayedComposite.getOpen()));
        ihsgValueView.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND, StockData.delayedComposite.getLow()));

        lastUpdateView.setText("Last Updated: " + updateTime);
    }

    /**
     * Set the message of the progress dialog and show it if it is not showing.
     *
     * @param message the message displayed in progress dialog
     * @see MaterialDialog
     */
    public void showProgressDialog(String message){
        setProgressMessage(message);
        // The message is updated even when the dialog is already up, so a visible dialog just
        // changes its text.
        if (!this.isFinishing() && !progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Set string to progress dialog.
     *
     * @param message the message shown in progress dialog
     * @see MaterialDialog
     */
    public void setProgressMessage(String message){
        progressDialog.setContent(message);
    }

    /**
     * Show generic error dialog, unless an error dialog is already showing.
     *
     * @param title     the title of error
     * @param message   the message of error
     * @see MaterialDialog
     */
    public void showErrorDialog(String title, String message){
        if (errorDialog == null || !errorDialog.isShowing()) {
            MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(this);
            errorBuilder.title(title);
            errorBuilder.positiveText(R.string.ok);
            errorBuilder.content(message);
            errorDialog = errorBuilder.build();
            if (!this.isFinishing()) errorDialog.show();
        }
    }
}
