package id.co.belviria.postmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.common.StockData;
import id.co.belviria.postmaterial.activity.LoginActivity;
import id.co.belviria.postmaterial.activity.MainActivity;

/**
 * Plays Android's part for the tests and the start command: starts the stand-in servers once per JVM (on the code's own ports), launches the
 * launcher activity through the MAIN/LAUNCHER intent, runs the services and activities the app starts, hands
 * activity results back, and keeps the main looper running with the clock. It also holds what the job tests share: the
 * user's taps (side menu, account picker), the readers of what the screen shows (texts, rows, drawn rows, dialogs) and
 * the reflection on the stand-ins.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public LoginActivity login;
    public MainActivity main;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private int startId;
    private static Application lastApp;
    private static Host last;

    /** The stand-ins run in the system class loader, so every Robolectric sandbox of this JVM reaches the same ones. */
    public static synchronized void startStandIns() {
        if (System.getProperty("postmaterial.standin.started") != null) return;
        try {
            Class<?> standIn = ClassLoader.getSystemClassLoader().loadClass("standin.StandIn");
            System.getProperties().put("postmaterial.standin", standIn.getMethod("start", int.class, int.class, int.class, int.class).invoke(null, 8080, 8443, 1235, 80));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
        System.setProperty("postmaterial.standin.started", "true");
    }

    /** Starts the stand-ins and the app's launcher activity (ending the app run an earlier test in this JVM left). */
    public static Host launch() {
        startStandIns();
        if (last != null) last.close();
        Host host = new Host();
        if (host.app != lastApp) { // a new test: drop the receivers earlier tests left in the library's singleton
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            lastApp = host.app;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ComponentName component = host.app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName();
        host.login = (LoginActivity) host.startActivity(launcher.setComponent(component), -1, null);
        last = host;
        return host;
    }

    /** Types the user and password, picks the Development server and taps LOGIN. */
    public void enterLogin(String user, String password) {
        login.setCredentials(user, password);
        ((RadioGroup) login.findViewById(R.id.radioGroup_server)).check(R.id.radioButton_server4);
        login.findViewById(R.id.textView_login).performClick();
    }

    /** Logs in and waits until MainActivity is up. */
    public Host loginToMain(String user, String password) {
        enterLogin(user, password);
        if (!await(() -> main != null, 30000)) throw new AssertionError("MainActivity did not open after login");
        run(500);
        return this;
    }

    private Activity startActivity(Intent intent, int requestCode, Activity from) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            if (from != null) requestCodes.put(controller.get(), requestCode);
            Activity activity = controller.get();
            if (activity instanceof MainActivity) main = (MainActivity) activity;
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One turn of the host: services and activities the app asked for, finished activities, then the looper. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
                if (forResult.intent.getComponent() != null && forResult.intent.getComponent().getPackageName().equals(app.getPackageName()))
                    startActivity(forResult.intent, forResult.requestCode, activity);
            }
            if (activity.isFinishing() && activities.contains(controller)) finish(controller);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        activities.remove(controller);
        Integer requestCode = requestCodes.remove(activity);
        if (requestCode != null && requestCode >= 0 && !activities.isEmpty()) {
            Activity caller = activities.get(activities.size() - 1).get();
            ShadowActivity shadow = shadowOf(activity);
            ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
                    ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, shadow.getResultCode()),
                    ClassParameter.from(Intent.class, shadow.getResultIntent()));
        }
        controller.pause().stop().destroy();
        if (activity == main) main = null;
    }

    /** Runs the host until the condition holds or the time is up; true when it held. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    /** Runs the host until what is shown equals the expected value (15 s at most), then asserts it. */
    public <T> void awaitEquals(T expected, Supplier<T> actual) {
        await(() -> expected.equals(actual.get()), 15000);
        assertEquals(expected, actual.get());
    }

    /** Runs the host for the given time. */
    public void run(long millis) {
        await(() -> false, millis);
    }

    /**
     * Ends this run of the app as the system does when it stops the process: the feed socket (static in the app) is
     * closed with the app's own stop command after the activities are destroyed, then the services. launch() does it for the
     * run before, so a test starts like a fresh process.
     */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) { // an activity already gone
            }
        }
        activities.clear();
        main = null;
        run(300); // what the activities' ends sent (feed unsubscriptions, the socket stop) is done while this run lasts
        id.co.belviria.postmaterial.connection.ServiceRequests.setSocketConnection(app, false);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        List<Thread> threads = new ArrayList<>(); // the services' own threads (the session check), which a process end stops
        for (ServiceController<? extends Service> s : services.values()) {
            for (java.lang.reflect.Field field : s.get().getClass().getDeclaredFields()) {
                if (!Thread.class.isAssignableFrom(field.getType())) continue;
                Thread thread = ReflectionHelpers.getField(s.get(), field.getName());
                if (thread != null) threads.add(thread);
            }
            s.destroy();
        }
        services.clear();
        StockData.userId = null; // the process's statics go with it; the session check loops only while this is set
        for (Thread thread : threads) {
            thread.interrupt();
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (last == this) last = null;
    }

    /** The running standin.StandIn (loaded by the system class loader, so tests read its market by reflection). */
    public static Object standIn() {
        return System.getProperties().get("postmaterial.standin");
    }

    /** Taps the side-menu button, then the main-menu entry with this title, as the user does. */
    public void openMenu(String title) {
        main.findViewById(R.id.button_menu).performClick();
        android.widget.ListView menu = main.findViewById(R.id.listView_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (title.equals(((app.model.MenuItem) menu.getAdapter().getItem(i)).getTitle())) menu.performItemClick(null, i, i);
        run(300);
    }

    /** Taps an entry of the main screen's bottom bar (Buy, Portfolio, Sell) after checking that it is laid out on the screen. */
    public void tapBar(int id) {
        View entry = main.findViewById(id), screen = main.getWindow().getDecorView();
        int[] at = new int[2];
        entry.getLocationOnScreen(at);
        assertTrue(entry.getWidth() + "x" + entry.getHeight() + " at " + at[0] + "," + at[1], entry.getWidth() > 0 && at[0] >= 0
                && at[0] + entry.getWidth() <= screen.getWidth() && at[1] + entry.getHeight() <= screen.getHeight());
        entry.performClick();
    }

    /** Taps the tab strip's button i and returns the page it shows. */
    public Fragment tab(int i) {
        main.findViewById(new int[]{R.id.imageView_tabButton1, R.id.imageView_tabButton2, R.id.imageView_tabButton3, R.id.imageView_tabButton4}[i]).performClick();
        run(300);
        return ((FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(i);
    }

    /** The fragments of this type that Main holds, in the order it added them. */
    public <T extends Fragment> List<T> fragments(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found.add(type.cast(f));
        return found;
    }

    /** Opens the account list of a screen's account header, picks a row and, when a PIN is given, types it once asked and taps OK. */
    public void pickAccount(View page, int row, String pin) {
        if (page.findViewById(R.id.linearLayout_accountPin).getVisibility() != View.VISIBLE) page.findViewById(R.id.textView_accountId).performClick();
        run(300);
        ((ListView) page.findViewById(R.id.listView_accountList)).performItemClick(null, row, row);
        if (pin != null) {
            if (!await(() -> page.findViewById(R.id.linearLayout_insertPin).getVisibility() == View.VISIBLE, 5000)) throw new AssertionError("no PIN asked");
            ((EditText) page.findViewById(R.id.editText_accountPin)).setText(pin);
            page.findViewById(R.id.button_pinOk).performClick();
        }
        run(400);
    }

    /** The newest showing dialog, or the newest with this title. */
    private static MaterialDialog shown(String title) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i) instanceof MaterialDialog && all.get(i).isShowing()
                    && (title == null || title.equals(((MaterialDialog) all.get(i)).getTitleView().getText().toString()))) return (MaterialDialog) all.get(i);
        return null;
    }

    /** "title|content" of the showing dialog, or null. */
    public static String dialog() {
        MaterialDialog d = shown(null);
        return d == null ? null : d.getTitleView().getText() + "|" + (d.getContentView() == null ? "" : d.getContentView().getText());
    }

    /** Taps a row of a list, as the user does. */
    public static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Taps a button of the showing dialog. */
    public static void click(DialogAction action) {
        shown(null).getActionButton(action).performClick();
    }

    /** Waits for the app's alert with this title, returns its message and closes it. */
    public String awaitAlert(String title) {
        if (!await(() -> shown(title) != null, 15000)) throw new AssertionError("no alert " + title + ", showing " + dialog());
        MaterialDialog d = shown(title);
        String message = d.getContentView().getText().toString();
        d.dismiss();
        run(100);
        return message;
    }

    /** The text of a TextView in a view or an activity. */
    public static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The value of a status slot (a caption and value pair) in a view or an activity. */
    public static String status(Object root, int slot) {
        return text(root instanceof Activity ? ((Activity) root).findViewById(slot) : ((View) root).findViewById(slot), R.id.textView_statusValue);
    }

    /** The texts a view shows (visible, not empty), in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The texts a view paints on its canvas (rows drawn by the view itself), in drawing order. */
    public static List<String> drawn(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 800, Math.max(40, v.getMeasuredHeight()));
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) out.add(shadow.getDrawnTextEvent(i).text);
        return out;
    }

    /** Each row of a list as its shown texts, or its painted texts for rows drawn on a canvas, joined by sep. */
    public static List<String> rows(View list, String sep) {
        List<String> rows = new ArrayList<>();
        Adapter a = ((AdapterView<?>) list).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, (ViewGroup) list);
            List<String> cells = texts(row);
            rows.add(String.join(sep, cells.isEmpty() ? drawn(row) : cells));
        }
        return rows;
    }

    /** Each row of a list, joined by " | ". */
    public static List<String> rows(View list) {
        return rows(list, " | ");
    }

    /** A figure as the app shows it without decimals: grouped by thousands, rounded half to even. */
    public static String num(double v) {
        return String.format(Locale.US, "%,.0f", Math.rint(v));
    }

    /** A value the app shortens with two decimals at most: 1.23 M, 4.5 B. */
    public static String shortTwo(double v) {
        String[] units = {" T", " B", " M", " K"};
        double[] sizes = {1e12, 1e9, 1e6, 1e3};
        for (int i = 0; i < sizes.length; i++) if (Math.abs(v) > sizes[i]) return 1D * (int) (v * 100 / sizes[i]) / 100 + units[i];
        return "" + (int) v;
    }

    /** Plays Google Play services' part for a push: hands the message (data, and a notification part if title or body) to the app's MESSAGING_EVENT service. */
    public void deliverPush(Map<String, String> data, String title, String body) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends com.google.firebase.messaging.FirebaseMessagingService> type =
                    (Class<? extends com.google.firebase.messaging.FirebaseMessagingService>) Class.forName(name);
            Robolectric.buildService(type, event).create().get().onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data, title, body));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        step();
    }

    /** The stand-ins' shared Market (a standin.Market of the system class loader), for tests that act on the exchange. */
    public static Object market() {
        startStandIns();
        return ReflectionHelpers.getField(standIn(), "market");
    }

    /** Calls a method, of any access, of a stand-in object (the Market or what it returns) by name and argument count, under the market's lock. */
    public static Object call(Object target, String method, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    synchronized (market()) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(target, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw new IllegalStateException(method + ": " + e.getCause(), e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
        throw new IllegalArgumentException("no " + method + " with " + args.length + " arguments in " + target.getClass());
    }

    /** How many receivers made inside the given class are registered for the app's local broadcasts. */
    public long receivers(Class<?> owner) {
        Map<?, ?> registered = (Map<?, ?>) field(LocalBroadcastManager.getInstance(app), "mReceivers");
        return registered.keySet().stream().filter(r -> r.getClass().getName().startsWith(owner.getName() + "$")).count();
    }

    /** A field, of any access, of a stand-in object. */
    public static Object field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    /** The stand-in's trading account with this id. */
    public static Object account(String id) {
        return ((Map<?, ?>) field(market(), "accounts")).get(id);
    }

    /** An order of another market member (no account of the app's users), matched like the stand-in's resting book; returns the last trade. */
    public static Object memberOrder(String stock, int side, long price, long lots, String broker, String investor) {
        return memberOrder(stock, "RG", side, price, lots, broker, investor);
    }

    public static Object memberOrder(String stock, String board, int side, long price, long lots, String broker, String investor) {
        Object market = Host.market();
        synchronized (market) {
            try {
                Object order = Host.call(market, "newOrder", null, stock, board, side, price, lots, 0);
                ReflectionHelpers.setField(order, "broker", broker);
                ReflectionHelpers.setField(order, "investor", investor);
                java.lang.reflect.Constructor<?> c = market.getClass().getClassLoader().loadClass("standin.Market$Change").getDeclaredConstructor();
                c.setAccessible(true);
                Object change = c.newInstance();
                Host.call(market, "match", order, change);
                Host.call(market, "fire", change);
                List<?> tape = ReflectionHelpers.getField(market, "tape");
                return tape.get(tape.size() - 1);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The stand-ins' data file, which tests read their expected figures from. */
    public static com.google.gson.JsonObject data() {
        try {
            return com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(java.nio.file.Path.of("stubs/standin/data.json"))).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
