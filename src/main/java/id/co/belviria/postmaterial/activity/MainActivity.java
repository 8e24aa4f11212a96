/*
 * Runs the main trading screen: a main pager of category pages with up to four icon tabs, a stock
 * search overlay, a side menu, a chart web view, and a sub panel of buy, portfolio and sell pages
 * that comes into view when the main pager slides up by its own height. Most shared state lives in
 * static StockData fields, and user actions go through one MainPresenter that is built with this
 * activity and attached as listener to buttons, tabs and lists. Menu names pass through navigateTo
 * and setCategory, which swap the main pager's pages, redraw tabs and headers, and send feed
 * requests through ServiceRequests. In landscape a tablet pager, a five-slot tab strip, four
 * status labels and a clock are also set up, and those views are assigned only in that case.
 */
package id.co.belviria.postmaterial.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import app.adapter.ListItemAdapter;
import app.adapter.PageFragmentAdapter;
import app.adapter.SlidingMenuAdapter;
import app.adapter.TabPagerAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.trading.buysell.BuySellFragment;
import app.fragment.RunningTradeFragment;
import app.stock.board.StockDetailFragment;
import app.model.Holding;
import app.model.Position2;
import app.model.TabPage;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every view field is looked up in onCreate or in setupTabletLayout, so the public methods assume
 * onCreate has already run before the presenter or other code calls them.
 */
public class MainActivity extends BaseActivity
{
	/**
	 * A single scheduler thread, static and so shared by all instances of this activity; only
	 * showDataFeedError uses it, to run delayed reconnect checks off the main thread.
	 */
	private static final ScheduledThreadPoolExecutor dateExecutor = new ScheduledThreadPoolExecutor(1);

	private View buyIndicator, sellIndicator, portfolioIndicator;
	private TextView header, subHeader, ihsgValue, ihsgChange, ihsgChangePercent, indexValue;
	private TextView tabletHeader, dateText, clockText;
	private EditText searchInput;
	private Button searchButton, clearSearchButton;
	private StatusLabelHolder highStatus, lowStatus, foreignStatus, volumeStatus;
	private View activityContent, chartContainer, searchLayout, mainContentLayout;
	private SlidingMenu sideMenu;
	private MaterialDialog dialog;

	/**
	 * Name of the menu category whose pages the main pager holds. It changes only in setCategory
	 * and is compared as a string in setMainPage, setActiveStock and isPortfolioFirstPage.
	 */
	private String currentCategory = "Market";
	private WebView chartView;
	private ViewPager mainPager, subPager, tabletPager;
	private ListItemAdapter searchAdapter;
	private TabPagerAdapter pagerAdapter;
	/**
	 * The one presenter that takes every click and list item click registered in onCreate, and
	 * also receives the lifecycle calls, PIN account lookups and receiver registration.
	 */
	private MainPresenter clickListener;
	/**
	 * Non-null only between onResume and onPause in landscape; onPause cancels and clears it, so
	 * each onResume starts exactly one new timer.
	 */
	private Timer clockTimer;

	/**
	 * Four holders for the main tab strip, in the order tab1 to tab4; list index i stands for main
	 * pager page i.
	 */
	private List<TabHolder> tabs = new ArrayList<TabHolder>();
	/**
	 * Five holders for the tablet tab strip, filled only in landscape, so the list stays empty in
	 * portrait.
	 */
	private List<TabHolder> tabletTabs = new ArrayList<TabHolder>();
	/**
	 * Negative right margin in pixels given to every visible main tab except the last, so
	 * neighbouring tab images overlap: -30 dp in landscape and -15 dp in portrait, converted to
	 * pixels by FormatUtil.dpToPx.
	 */
	private int tabMargin;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tabMargin = (int) FormatUtil.dpToPx(this, FormatUtil.isLandscape() ? -30 : -15);
		buyIndicator = findViewById(R.id.view_buyIndicator);
		portfolioIndicator = findViewById(R.id.view_portfolioIndicator);
		sellIndicator = findViewById(R.id.view_sellIndicator);
		header = (TextView) findViewById(R.id.textView_header);
		subHeader = (TextView) findViewById(R.id.textView_subHeader);

		ihsgChange = (TextView) findViewById(R.id.textView_ihsgChange);
		ihsgChangePercent = (TextView) findViewById(R.id.textView_ihsgChangePercent);
		clearSearchButton = (Button) findViewById(R.id.button_clear_searchStock);
		searchButton = (Button) findViewById(R.id.button_searchStock);

		if (FormatUtil.isLandscape() || StockData.hasSyariahAccount)
		{
			ihsgValue = (TextView) findViewById(R.id.textView_ihsgValue);
			ihsgValue.setVisibility(View.VISIBLE);
		}
		else
		{
			ihsgValue = (TextView) findViewById(R.id.textView_ihsgValue);
			ihsgValue.setVisibility(View.VISIBLE);
		}

		// Sub panel pages in fixed order: 0 buy, 1 portfolio, 2 sell. selectIndicator,
		// isChartPageVisible and showTradeOrder all depend on these positions.
		List<Fragment> pages = new ArrayList<Fragment>();
		pages.add(BuySellFragment.newInstance(false));
		pages.add(StockDetailFragment.newSubPortfolio());
		pages.add(BuySellFragment.newInstance(true));
		PageFragmentAdapter pageAdapter = new PageFragmentAdapter(getSupportFragmentManager(), pages);
		subPager = (ViewPager) findViewById(R.id.pagerSub);
		// The offscreen limit equals the page count, so the ViewPager keeps all three sub pages
		// alive and never destroys one while the user swipes.
		subPager.setOffscreenPageLimit(pageAdapter.getCount());
		subPager.setAdapter(pageAdapter);
		subPager.addOnPageChangeListener(
			new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int i)
				{
					// When a swipe on the sub pager settles, the panel is opened.
					// setSubPanelVisible does nothing if the panel is already expanded, so
					// repeated idle events are harmless.
					if (i == ViewPager.SCROLL_STATE_IDLE)
					{
						setSubPanelVisible(true);
					}
				}

				@Override
				public void onPageScrolled(int i, float v, int i1) { }

				@Override
				public void onPageSelected(int i) { selectIndicator(i); }
			});

		Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolBar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// The holders are read from one layout by numbered ids. The order in which they are added
		// to the list is what ties each tab to a page index.
		View tabLayout = findViewById(R.id.tabLayout);
		TabHolder temp = new TabHolder();
		temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive1);
		temp.button = tabLayout.findViewById(R.id.imageView_tabButton1);
		temp.container = tabLayout.findViewById(R.id.view_tab1);
		temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon1);
		tabs.add(temp);

		temp = new TabHolder();
		temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive2);
		temp.button = tabLayout.findViewById(R.id.imageView_tabButton2);
		temp.container = tabLayout.findViewById(R.id.view_tab2);
		temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon2);
		tabs.add(temp);

		temp = new TabHolder();
		temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive3);
		temp.button = tabLayout.findViewById(R.id.imageView_tabButton3);
		temp.container = tabLayout.findViewById(R.id.view_tab3);
		temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon3);
		tabs.add(temp);

		temp = new TabHolder();
		temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive4);
		temp.button = tabLayout.findViewById(R.id.imageView_tabButton4);
		temp.container = tabLayout.findViewById(R.id.view_tab4);
		temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon4);
		tabs.add(temp);

		// The tablet strip has a fifth tab that is made visible here. Tabs one to four keep
		// whatever visibility the layout gives them.
		if (FormatUtil.isLandscape())
		{
			tabLayout = findViewById(R.id.tabLayoutShort);
			temp = new TabHolder();
			temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive1);
			temp.button = tabLayout.findViewById(R.id.imageView_tabButton1);
			temp.container = tabLayout.findViewById(R.id.view_tab1);
			temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon1);
			tabletTabs.add(temp);

			temp = new TabHolder();
			temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive2);
			temp.button = tabLayout.findViewById(R.id.imageView_tabButton2);
			temp.container = tabLayout.findViewById(R.id.view_tab2);
			temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon2);
			tabletTabs.add(temp);

			temp = new TabHolder();
			temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive3);
			temp.button = tabLayout.findViewById(R.id.imageView_tabButton3);
			temp.container = tabLayout.findViewById(R.id.view_tab3);
			temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon3);
			tabletTabs.add(temp);

			temp = new TabHolder();
			temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive4);
			temp.button = tabLayout.findViewById(R.id.imageView_tabButton4);
			temp.container = tabLayout.findViewById(R.id.view_tab4);
			temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon4);
			tabletTabs.add(temp);

			temp = new TabHolder();
			temp.activeIndicator = tabLayout.findViewById(R.id.imageView_tabActive5);
			temp.button = tabLayout.findViewById(R.id.imageView_tabButton5);
			temp.container = tabLayout.findViewById(R.id.view_tab5);
			temp.icon = (ImageView) tabLayout.findViewById(R.id.imageView_tabIcon5);
			temp.container.setVisibility(View.VISIBLE);
			temp.button.setVisibility(View.VISIBLE);
			tabletTabs.add(temp);
		}

		// Pages for the starting Market category. In landscape the first page's fragment is
		// replaced with a RunningTradeFragment before the adapter is built, the same swap
		// navigateTo makes when Market is chosen again.
		List<TabPage> items = MenuHelper.getSubMenuItems(currentCategory);
		if (FormatUtil.isLandscape())
		{
			TabPage temp2 = items.get(0);
			temp2.setFragment(RunningTradeFragment.newInstance());
		}
		// The adapter is kept both as a final local, for the listener below, and in pagerAdapter,
		// so navigateTo can later replace its items in place.
		final TabPagerAdapter adapter = pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), items);
		mainPager = (ViewPager) findViewById(R.id.pager);
		mainPager.setOffscreenPageLimit(adapter.getCount());
		mainPager.setAdapter(adapter);
		mainPager.addOnPageChangeListener(
			new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int i) { }

				@Override
				public void onPageScrolled(int i, float v, int i1) { }

				@Override
				public void onPageSelected(int i)
				{
					setHeader(currentCategory, adapter.getPageTitle(i).toString());
					// A fifth page (Portfolio's tax report) is reached by swiping; it has no tab to light.
					if (i < tabs.size())
						highlightTab(i);
				}
			});
		// Tabs, highlight and header for page 0 are set directly, because ViewPager does not call
		// onPageSelected for the page it shows first.
		updateTabs(items);
		highlightTab(0);
		setHeader(currentCategory, adapter.getPageTitle(0).toString());

		searchLayout = findViewById(R.id.linearLayout_search);
		searchLayout.setVisibility(View.GONE);
		mainContentLayout = findViewById(R.id.linearLayout_mainContent);
		activityContent = findViewById(R.id.view_activityMain);
		chartContainer = findViewById(R.id.view_chart);
		chartView = (WebView) findViewById(R.id.webView_chart);
		chartView.setWebViewClient(
				new WebViewClient()
				{
					@Override
					public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
						super.onReceivedSslError(view, handler, error);
					}
				});
		// JavaScript, DOM storage and database support are turned on for the chart page. The app
		// cache enabled here is turned off again in showChart, which also sets LOAD_NO_CACHE
		// before each load.
		chartView.getSettings().setDomStorageEnabled(true);
		chartView.getSettings().setDatabaseEnabled(true);
		chartView.getSettings().setJavaScriptEnabled(true);
		chartView.getSettings().setAppCacheEnabled(true);

		searchInput = (EditText) findViewById(R.id.editText_mainSearch);
		searchInput.setOnFocusChangeListener(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean b)
				{
					// While the field has focus only the clear button shows; once focus is lost
					// only the search button shows.
					clearSearchButton.setVisibility(b ? View.VISIBLE : View.GONE);
					searchButton.setVisibility(!b ? View.VISIBLE : View.GONE);
					if (b)
					{
						// The search layout must be visible before it grows from 0 to the height
						// of the main content. The keyboard is requested only when the animation
						// ends, so it opens over a fully drawn panel.
						searchLayout.setVisibility(View.VISIBLE);
						ValueAnimator animator = MenuHelper.animateHeight(0, mainContentLayout.getHeight(), searchLayout);
						animator.addListener(
							new AnimatorListenerAdapter()
							{
								@Override
								public void onAnimationEnd(final Animator animation)
								{
									setKeyboardVisible(searchInput, true);
								}
							});
						animator.start();
					}
					else
					{
						// Closing shrinks the layout to 0, then hides it and empties the text.
						// Emptying the text fires onTextChanged with "", which every stock
						// matches, so the result list is full the next time search opens.
						ValueAnimator animator = MenuHelper.animateHeight(searchLayout.getHeight(), 0, searchLayout);
						animator.addListener(
							new AnimatorListenerAdapter()
							{
								@Override
								public void onAnimationEnd(final Animator animation)
								{
									searchLayout.setVisibility(View.GONE);
									searchInput.setText("");
								}
							});
						animator.start();
					}
				}
			});

		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(1);
		sideMenu.setTouchModeAbove(2);
		sideMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);
		sideMenu.setShadowDrawable(R.drawable.gradient_shadow_sliding_right);
		// In landscape the menu is one third of the screen width, for example 360 px on a display
		// 1080 px wide. In portrait the width comes from an offset dimension resource instead.
		if (FormatUtil.isLandscape())
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			sideMenu.setBehindWidth((metrics.widthPixels / 3));
		}
		else
		{
			sideMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
		}
		sideMenu.setFadeDegree(0.35f);
		sideMenu.attachToActivity(this, 0);
		sideMenu.setMenu(R.layout.layout_sliding_menu);

		// This has to come after setMenu, because the logo and the menu list are looked up inside
		// the menu layout inflated by that call.
		if (StockData.hasSyariahAccount)
		{
			((ImageView) sideMenu.findViewById(R.id.app_logo))
					.setImageResource(R.drawable.logo_syariah);
		}

		SlidingMenuAdapter sideMenuAdapter = new SlidingMenuAdapter(this, R.layout.adapter_sliding_menu,
			MenuHelper.getMainMenuItems());
		ListView menuList = (ListView) sideMenu.findViewById(R.id.listView_menu);
		menuList.setAdapter(sideMenuAdapter);

		ListView searchResult = (ListView) findViewById(R.id.listView_stockSearch);
		// Each search row shows a stock's code and name in the two given text views.
		searchAdapter = new ListItemAdapter(this, R.layout.adapter_search, R.id.textView_search_code,
				R.id.textView_search_name, Position2.class);
		searchResult.setAdapter(searchAdapter);

		searchInput.addTextChangedListener(
				new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence string, int i, int i1, int i2)
					{
						// Upper-cases the typed text and keeps every Holding in
						// StockData.stockScores whose upper-cased code or name contains it. For
						// example "ab" matches a code "XABY" and any name containing "AB" in any
						// case. An empty text keeps all stocks, and the scan is linear over the
						// whole list on every keystroke.
						List<Holding> values = new ArrayList<>();
						string = string.toString().toUpperCase();
						for (int j = 0; j < StockData.stockScores.size(); j++)
						{
							Holding stock = StockData.stockScores.get(j);
							if (stock.getCode().toUpperCase().contains(string.toString()) ||
									stock.getName().toUpperCase().contains(string.toString()))
							{
								values.add(stock);
							}
						}
						searchAdapter.setItems(values);
					}

					@Override
					public void afterTextChanged(Editable editable) { }
				});

		if(FormatUtil.isLandscape()){
			setupTabletLayout();
		}

		// The presenter is created only after every view exists, then attached to each clickable
		// view and to both lists.
		clickListener = new MainPresenter(this);
		findViewById(R.id.button_refresh).setOnClickListener(clickListener);
		clearSearchButton.setOnClickListener(clickListener);
		searchButton.setOnClickListener(clickListener);
		findViewById(R.id.textView_buy).setOnClickListener(clickListener);
		findViewById(R.id.textView_sell).setOnClickListener(clickListener);
		findViewById(R.id.textView_portfolio).setOnClickListener(clickListener);
		findViewById(R.id.button_close).setOnClickListener(clickListener);
		findViewById(R.id.button_menu).setOnClickListener(clickListener);
		menuList.setOnItemClickListener(clickListener);
		searchResult.setOnItemClickListener(clickListener);
		// Both the image and the active indicator of each main tab go to the presenter. Tablet
		// tabs use their own tag-based listener from setupTabletLayout instead.
		for (TabHolder tab : tabs)
		{
			tab.activeIndicator.setOnClickListener(clickListener);
			tab.button.setOnClickListener(clickListener);
		}

		// passwordMessage is cleared before the alert is shown, so the message appears once and not
		// again when the activity is created later.
		if (StockData.isPasswordExpired && StockData.passwordMessage != null)
		{
			// onCreate already runs on the UI thread, so runOnUiThread runs this block at once
			// rather than queuing it.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String title = StockData.passwordMessage;
					StockData.passwordMessage = null;
					showAlert("Alert", title);
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		// The presenter is copied into a final local for the anonymous class. Because onDestroy
		// runs on the UI thread, initializeData runs at once, before super.onDestroy.
		if (clickListener != null)
		{
			final MainPresenter presenter = clickListener;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					presenter.initializeData();
				}
			});
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		if (clickListener != null)
		{
			clickListener.onPause();
		}

		// Cancelling stops further ticks; clearing the field lets startClock create a new timer on
		// the next resume.
		if (clockTimer != null)
		{
			clockTimer.cancel();
			clockTimer = null;
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if (clickListener != null)
		{
			clickListener.onStop();
		}
		// In portrait startClock does nothing, so clockTimer stays null.
		startClock();
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// The first back press only closes an open search; otherwise it asks whether to exit,
		// using clear = false.
		if (searchInput.hasFocus())
		{
			searchInput.clearFocus();
		}
		else
		{
			showLogoutOrExitDialog(false);
		}
	}

	/**
	 * Takes the change as getLow minus getOpen of StockData.compositeIndex. It colors three labels
	 * yellow at zero, green above and red below, and adds a "+" only when the change is 0 or more.
	 * For example, low 7050.5 and open 7000 give a change of 50.5: green, "+" plus the formatted
	 * 50.5, and a percent from formatPercent(50.5, 7000). Nothing happens unless all three labels
	 * exist.
	 */
	public void updateIhsgHeader()
	{
		if (ihsgValue != null && ihsgChange != null && ihsgChangePercent != null)
		{
			double diff = StockData.compositeIndex.getLow() - StockData.compositeIndex.getOpen();
			String flag = (diff >= 0 ? "+" : "");

			int color = ContextCompat.getColor(this, R.color.kim_view_yellow);
			if (diff > 0)
			{
				color = ContextCompat.getColor(this, R.color.kim_ihsg_green);
			}
			else if (diff < 0)
			{
				color = ContextCompat.getColor(this, R.color.ihsg_red_font);
			}
			ihsgValue.setTextColor(color);
			ihsgChange.setTextColor(color);
			ihsgChangePercent.setTextColor(color);
			ihsgValue.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
					StockData.compositeIndex.getLow()));
			ihsgChange.setText(flag + FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
					diff));
			ihsgChangePercent.setText(flag + FormatUtil.formatPercent(diff,
					StockData.compositeIndex.getOpen()));

			// Landscape only, where setupTabletLayout created the status labels. "H:" shows
			// getClose and "L:" shows getVolume, each colored against getOpen by the same green,
			// red or yellow rule. "F:" and "V:" show getRatio and getChange in the shortened
			// number format.
			if (FormatUtil.isLandscape())
			{
				if (StockData.compositeIndex.getClose() > StockData.compositeIndex.getOpen())
				{
					highStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_ihsg_green));
				}
				else if (StockData.compositeIndex.getClose() < StockData.compositeIndex.getOpen())
				{
					highStatus.setValueColor(ContextCompat.getColor(this, R.color.ihsg_red_font));
				}
				else {
					highStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_view_yellow));
				}
				if (StockData.compositeIndex.getVolume() > StockData.compositeIndex.getOpen())
				{
					lowStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_ihsg_green));
				}
				else if (StockData.compositeIndex.getVolume() < StockData.compositeIndex.getOpen())
				{
					lowStatus.setValueColor(ContextCompat.getColor(this, R.color.ihsg_red_font));
				}
				else {
					lowStatus.setValueColor(ContextCompat.getColor(this, R.color.kim_view_yellow));
				}

				highStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
						StockData.compositeIndex.getClose()));
				lowStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
						StockData.compositeIndex.getVolume()));
				foreignStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND,
						StockData.compositeIndex.getRatio()));
				volumeStatus.setValue(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_TWO_NUMBER_BEHIND,
						StockData.compositeIndex.getChange()));
			}
		}
	}

	/**
	 * Same sign-to-color rule as the composite header, applied to StockData.issiIndex, with no
	 * sign prefix or percent. It does nothing while indexValue is null.
	 */
	public void updateIndexText()
	{
		if (indexValue != null)
		{
			double diff = StockData.issiIndex.getLow() - StockData.issiIndex.getOpen();

			int color = ContextCompat.getColor(this, R.color.kim_view_yellow);
			if (diff > 0)
			{
				color = ContextCompat.getColor(this, R.color.kim_ihsg_green);
			}
			else if (diff < 0)
			{
				color = ContextCompat.getColor(this, R.color.ihsg_red_font);
			}
			indexValue.setTextColor(color);
			indexValue.setText(FormatUtil.formatValue(FeedConfig.NumberSuffixMode.TWO_NUMBER_BEHIND,
					StockData.issiIndex.getLow()));
		}
	}

	/**
	 * autoDismiss is off, so each button callback dismisses the dialog itself. "Yes" calls
	 * ServiceRequests.logout with true before dismissing.
	 */
	public void showLogoutDialog()
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.title(R.string.confirmation);
		builder.content("Do You Want to Logout PIN?");
		builder.onPositive(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction action)
			{
				ServiceRequests.logout(getApplication(), true);
				materialDialog.dismiss();
			}
		});
		builder.onNegative(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction action)
			{
				materialDialog.dismiss();
			}
		});
		builder.positiveText(R.string.yes);
		builder.negativeText(R.string.no);
		builder.autoDismiss(false);
		builder.show();
	}

	/**
	 * Sends one plain-text message holding both store entries through ACTION_SEND, and the system
	 * picks the app that receives it.
	 */
	public void shareApp()
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(
			Intent.EXTRA_TEXT,
			"Check our Application"
				+ String.format("\nAndroid Play Store %s",
					"http://play.google.com/store/apps/details?id=<APP_PACKAGE_ID>")
				+ String.format("\nApple App Store %s",
					"itms://itunes.apple.com/us/app/sample-trading-app/id<APP_STORE_ID>?ls=1&mt=8"));
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	public void toggleSideMenu()
	{
		sideMenu.toggle();
	}

	/**
	 * Landscape-only setup: status labels, date and clock views, and the tablet pager whose pages
	 * come from the "Tablet" sub menu. Each tablet tab is tied to a page index through its view
	 * tag.
	 */
	private void setupTabletLayout()
	{
		volumeStatus = new StatusLabelHolder(findViewById(R.id.status_1));
		foreignStatus = new StatusLabelHolder(findViewById(R.id.status_2));
		highStatus = new StatusLabelHolder(findViewById(R.id.status_3));
		lowStatus = new StatusLabelHolder(findViewById(R.id.status_4));
		foreignStatus.setName("F: ");
		volumeStatus.setName("V: ");
		highStatus.setName("H: ");
		lowStatus.setName("L: ");

		dateText = (TextView) findViewById(R.id.textView_date);
		clockText = (TextView) findViewById(R.id.textView_clock);

		tabletHeader = (TextView) findViewById(R.id.textView_headerTablet);
		final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), MenuHelper.getSubMenuItems("Tablet"));
		tabletPager = (ViewPager) findViewById(R.id.pagerTablet);
		tabletPager.setOffscreenPageLimit(adapter.getCount());
		tabletPager.setAdapter(adapter);
		tabletPager.addOnPageChangeListener(
			new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int i) { }

				@Override
				public void onPageScrolled(int i, float v, int i1) { }

				@Override
				public void onPageSelected(int i) { setTabletHeader(adapter.getPageTitle(i).toString(), i); }
			});

		// Shared by all tablet tabs. The page index is read from the tag set below, and an
		// expanded sub panel is closed first so the chosen tablet page can be seen.
		View.OnClickListener tempListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (isSubPanelExpanded())
				{
					setSubPanelVisible(false);
				}
				int i = (int) view.getTag();
				tabletPager.setCurrentItem(i);
			}
		};

		// Needs no more than five tablet items, since tabletTabs holds five holders and get(i)
		// would throw beyond that.
		List<TabPage> items = MenuHelper.getSubMenuItems("Tablet");
		TabHolder temp;
		int margin = (int) FormatUtil.dpToPx(this, -15);
		for (int i = 0; i < items.size(); i++)
		{
			temp = tabletTabs.get(i);
			temp.icon.setImageResource(items.get(i).getTabId());
			temp.button.setTag(i);
			temp.activeIndicator.setTag(i);
			temp.button.setOnClickListener(tempListener);
			temp.activeIndicator.setOnClickListener(tempListener);
			// As in updateTabs, every tab except the last gets a -15 dp right margin, so with five
			// items tabs 0 to 3 overlap their right neighbour.
			if (i < items.size() - 1)
			{
				LinearLayout.LayoutParams activeParams = (LinearLayout.LayoutParams)
					temp.button.getLayoutParams();
				activeParams.rightMargin = margin;
				temp.button.setLayoutParams(activeParams);
				temp.container.setLayoutParams(activeParams);
			}
		}
		// The first tab and its header are set directly, since no page change is reported for the
		// initial page.
		setTabletHeader("RUNNING", 0);
	}

	/**
	 * Landscape only: a Timer fires with no initial delay and then every 1000 ms. Each tick is
	 * moved to the UI thread, because the date and clock views may only be changed there.
	 */
	private void startClock()
	{
		if (FormatUtil.isLandscape())
		{
			clockTimer = new Timer();
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(
						new Runnable()
						{
							@Override
							public void run()
							{
								// One format call yields both parts joined by "#", so the date and
								// the time always come from the same instant; splitting on "#"
								// gives the date at [0] and the time at [1].
								String[] dateSplit = DateFormat.format("dd MMM yyyy#kk:mm:ss",
										System.currentTimeMillis()).toString().split("#");
								dateText.setText(dateSplit[0]);
								clockText.setText(dateSplit[1]);
							}
						});
				}
			};
			clockTimer.scheduleAtFixedRate(task, 0, 1000);
		}
	}

	/**
	 * True only while the sub panel is expanded and sub page 1 is the current page.
	 */
	public boolean isChartPageVisible()
	{
		return (isSubPanelExpanded() && subPager.getCurrentItem() == 1);
	}

	/**
	 * The panel counts as expanded whenever the relevant pager is moved away from 0 vertically,
	 * including partway through a slide in either direction. In landscape the tablet pager moves;
	 * in portrait the main pager does.
	 */
	public boolean isSubPanelExpanded()
	{
		return (FormatUtil.isLandscape() ? (tabletPager.getTranslationY() != 0) :
			(mainPager.getTranslationY() != 0));
	}

	public void reloadChart()
	{
		chartView.reload();
		FormatUtil.log(MainActivity.class.getSimpleName(), "Refresh Chart");
	}

	/**
	 * When unfocusing, the keyboard is hidden while the field still has focus. setKeyboardVisible
	 * takes the window token from getCurrentFocus and skips hiding when that is null.
	 */
	public void setSearchFocused(boolean isFocused)
	{
		if (isFocused)
		{
			searchInput.requestFocus();
		}
		else
		{
			setKeyboardVisible(null, false);
			searchInput.clearFocus();
		}
	}

	/**
	 * Opening moves the pager up by its full height, for example translationY -800 for a pager 800
	 * px tall, which reveals the sub panel; closing moves it back to 0. Each direction acts only
	 * if the panel is currently in the other state, and clearing any old animator listener keeps
	 * earlier callbacks from firing.
	 */
	public void setSubPanelVisible(boolean isShown)
	{
		if (isShown && !isSubPanelExpanded())
		{
			if (FormatUtil.isLandscape())
			{
				tabletPager.animate().setListener(null)
					.translationY(-(tabletPager.getHeight())).start();
			}
			else
			{
				mainPager.animate().setListener(null)
					.translationY(-(mainPager.getHeight())).start();
			}
			// Lights the buy, portfolio or sell indicator that matches the sub page now showing.
			selectIndicator(subPager.getCurrentItem());
		}
		else if (!isShown && isSubPanelExpanded())
		{
			if (FormatUtil.isLandscape())
			{
				tabletPager.animate().setListener(null).translationY(0).start();
			}
			else
			{
				mainPager.animate().setListener(null).translationY(0).start();
			}
			// -1 matches no case, so all three indicators stay hidden.
			selectIndicator(-1);
		}
	}

	/**
	 * All three indicators are hidden first, then at most one is shown. Any index outside 0 to 2
	 * leaves all of them hidden.
	 */
	public void selectIndicator(int index)
	{
		buyIndicator.setVisibility(View.INVISIBLE);
		portfolioIndicator.setVisibility(View.INVISIBLE);
		sellIndicator.setVisibility(View.INVISIBLE);
		switch (index)
		{
			case 0:
				buyIndicator.setVisibility(View.VISIBLE); break;
			case 1:
				portfolioIndicator.setVisibility(View.VISIBLE); break;
			case 2:
				sellIndicator.setVisibility(View.VISIBLE); break;
		}
	}

	/**
	 * True only when the Portfolio category is active and its first page is showing.
	 */
	public boolean isPortfolioFirstPage()
	{
		return currentCategory.equals("Portfolio")
				&& mainPager.getCurrentItem() == 0;
	}

	/**
	 * The index must lie in 0 to 3, because tabs has four entries.
	 */
	public void highlightTab(int index)
	{
		for (TabHolder temp : tabs)
		{
			temp.activeIndicator.setVisibility(View.GONE);
		}
		tabs.get(index).activeIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the given page of the sub panel, or a warning when there is no trading account.
	 *
	 * @param index Sub page index: 0 buy, 1 portfolio, 2 sell
	 * @param stockCode Stock Code to be Prefilled in the Order Page
	 * @param lastPrice Price to be Prefilled in the Order Page
	 */
	public void showTradeOrder(int index, String stockCode, long lastPrice)
	{
		// A non-empty accounts list is treated as having a trading account. Page 1 is the portfolio,
		// not a BuySellFragment, so it gets no prefill.
		if (StockData.accounts.size() > 0)
		{
			setSubPanelVisible(true);
			subPager.setCurrentItem(index);
			if (index != 1)
			{
				BuySellFragment fragment = (BuySellFragment) ((PageFragmentAdapter) subPager.getAdapter())
					.getItem(index);
				fragment.setOrderPrefill(stockCode, lastPrice);
			}
		}
		else
		{
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
			builder.title(R.string.warning);
			builder.content("You Have No Trading Account");
			builder.positiveText(R.string.ok);
			builder.show();
		}
	}

	/**
	 * "Logout PIN", "Logout" and "Tell Friend" run actions and keep the current pages. Any other
	 * name loads that category's pages from MenuHelper and may first request data for it.
	 */
	public void navigateTo(String item)
	{
		switch (item)
		{
			case "Logout PIN":
				showLogoutDialog(); break;
			case "Logout":
				showLogoutOrExitDialog(true); break;
			case "Tell Friend":
				shareApp(); break;
			default:
			{
				List<TabPage> items = MenuHelper.getSubMenuItems(item);
				switch (item)
				{
					case "Market":
						if (FormatUtil.isLandscape())
						{
							TabPage temp2 = items.get(0);
							temp2.setFragment(RunningTradeFragment.newInstance());
						} break;
					case "Stock":
						// The chart is requested only when priceHistory is empty or its first
						// entry is not the selected stock.
						if (StockData.priceHistory.isEmpty() ||
								!StockData.priceHistory.get(0).getName()
										.equals(StockData.selectedStock.getSecurityCode()))
						{
							ServiceRequests.requestChart(getApplicationContext());
						}
						break;
					case "Corp. Action":
						ServiceRequests.requestCorporateActions(getApplicationContext()); break;
					default:
						break;
				}
				// An empty page list leaves the pager, tabs and page as they are. Otherwise the
				// adapter's items are replaced, the tabs redrawn and page 0 selected through
				// setMainPage, which also resets the header and chart flags.
				if (items.size() > 0)
				{
					pagerAdapter.setItems(items);
					updateTabs(items);
					highlightTab(0);
					setMainPage(0);
				}
			}
		}
	}

	/**
	 * The index must be within tabletTabs, which holds five entries in landscape and none in
	 * portrait.
	 */
	public void highlightTabletTab(int index)
	{
		for (TabHolder temp : tabletTabs)
		{
			temp.activeIndicator.setVisibility(View.GONE);
		}
		tabletTabs.get(index).activeIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * StockData.showHeaders is true only for Market page 1. Market page 2 turns on the broker
	 * quote feed once and sets StockData.showCharts, so later visits do not send the request
	 * again. In portrait, changing page also closes an expanded sub panel.
	 */
	public void setMainPage(int index)
	{
		if (currentCategory.equals("Market") && index == 1)
		{
			StockData.showHeaders = true;
		}
		else
		{
			StockData.showHeaders = false;
		}
		if (!StockData.showCharts && currentCategory.equals("Market") && index == 2)
		{
			ServiceRequests.setBrokerQuote(this, true);
			StockData.showCharts = true;
		}
		mainPager.setCurrentItem(index);
		if (isSubPanelExpanded() && !FormatUtil.isLandscape())
		{
			setSubPanelVisible(false);
		}
	}

	/**
	 * Needs a non-null code and a non-null StockData.selectedStock. If the code differs,
	 * selectedStock is replaced with the RG-category match from FormatUtil.findStock, and pages of
	 * the current category are told through a local CHANGE_STOCK broadcast. Finally the screen
	 * switches to Stock unless the Company category is active.
	 */
	public void setActiveStock(String stockCode)
	{
		if (!stockCode.equals(StockData.selectedStock.getSecurityCode()))
		{
			Position2 previous = StockData.selectedStock;
			StockData.selectedStock = FormatUtil.findStock(stockCode, FeedConfig.ReportCategory.RG);
			if (currentCategory.equals("Stock"))
			{
				Intent stockIntent = new Intent("id.co.belviria.postmaterial.action_stock");
				stockIntent.addCategory("id.co.belviria.postmaterial.category_broadcast");
				stockIntent.putExtra(FeedConfig.MessageField.HEADER.toString(),
						FeedConfig.EventType.CHANGE_STOCK);
				LocalBroadcastManager.getInstance(this).sendBroadcast(stockIntent);

				// Order book calls pass false with the previous code and true with the new one;
				// the trade book call passes false with the previous code.
				ServiceRequests.setOrderBook(this, false, previous.getSecurityCode(),
						FeedConfig.MenuItemType.COMPLETE_BOOK);
				ServiceRequests.setOrderBook(this, true, StockData.selectedStock.getSecurityCode(),
						FeedConfig.MenuItemType.COMPLETE_BOOK);
				ServiceRequests.setTradeBook(this, false, previous.getSecurityCode(),
						FeedConfig.MenuItemType.COMPLETE_BOOK);

				// A chart is requested only when StockData.priceHistory is empty or its first
				// entry's name differs from the new code, so returning to the same stock reuses
				// the loaded history.
				if (StockData.priceHistory.isEmpty() ||
						!StockData.priceHistory.get(0).getName()
								.equals(StockData.selectedStock.getSecurityCode()))
				{
					ServiceRequests.requestChart(getApplicationContext());
				}
			}
			else if (currentCategory.equals("Company"))
			{
				Intent intent = new Intent("id.co.belviria.postmaterial.action_company");
				intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
				intent.putExtra(FeedConfig.MessageField.HEADER.toString(),
						FeedConfig.EventType.CHANGE_STOCK);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		}
		if (!currentCategory.equals("Company"))
		{
			setCategory("Stock");
		}
	}

	/**
	 * Does nothing when the category is already current. navigateTo runs first, so the subtitle is
	 * read from page 0 of the adapter's new items. Action names such as "Logout" never become the
	 * current category.
	 */
	public void setCategory(String category)
	{
		if (!currentCategory.equals(category))
		{
			navigateTo(category);

			String title = pagerAdapter.getPageTitle(0).toString();
			if (!category.equals("Logout") && !category.equals("Logout PIN") &&
				!category.equals("Tell Friend"))
			{
				currentCategory = category;
				setHeader(category, title);
			}
		}
	}

	/**
	 * Showing needs the view that will receive input. Hiding uses the window token of whichever
	 * view has focus and does nothing when no view has focus.
	 */
	public void setKeyboardVisible(View currentView, boolean isShown)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isShown)
		{
			inputMethodManager.showSoftInput(currentView, 0);
		}
		else if (getCurrentFocus() != null)
		{
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Showing slides the activity content left by the chart container's width over 500 ms and
	 * loads the chart with caching turned off. The query carries the selected code and the web
	 * view's current size, for example "?stockId=ABCD&width=720&height=400". StockData.chartLink
	 * is used when set; otherwise the fallback address comes from FeedConfig.local.
	 */
	public void showChart(boolean isShown)
	{
		if (chartView != null && StockData.selectedStock != null)
		{
			if (isShown)
			{
				activityContent.animate().setListener(null)
					.translationX(-(chartContainer.getWidth())).setDuration(500).start();

				chartView.getSettings().setAppCacheEnabled(false);
				chartView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				if (StockData.chartLink != null)
				{
					chartView.loadUrl(StockData.chartLink
							+ "?stockId=" + StockData.selectedStock.getSecurityCode()
							+ "&width=" + chartView.getWidth() + "&height=" + chartView.getHeight());
				}
				else
				{
					chartView.loadUrl(FeedConfig.local("http://chart.example:8080/chartIQ/stx-phone.html")
							+ "?stockId=" + StockData.selectedStock.getSecurityCode()
							+ "&width=" + chartView.getWidth() + "&height=" + chartView.getHeight());
				}
			}
			else
			{
				activityContent.animate().setListener(null).translationX(0).setDuration(500).start();
			}
		}
		else
		{
			FormatUtil.log("MainActivity", "WebView Chart is Null = " + (chartView == null)
				+ " AND Active Stock Code is Null = " + (StockData.selectedStock == null));
		}
	}

	/**
	 * Shares the dialog field with the data feed error dialog. A new alert is dropped while either
	 * one is showing, and none is shown once the activity is finishing.
	 */
	public void showAlert(String title, String message)
	{
		if (dialog == null || !dialog.isShowing())
		{
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
			builder.title(title);
			builder.positiveText(R.string.ok);
			builder.content(message);
			dialog = builder.build();
			if (!isFinishing())
			{
				dialog.show();
			}
		}
	}

	/**
	 * With a positive StockData.reconnectDelaySeconds, no dialog is shown: each error stores a new
	 * timestamp and schedules a reconnect after the delay. The reconnect runs only if no later
	 * error replaced the timestamp; for example, errors at 0 s and 2 s with a 5 s delay give one
	 * reconnect at 7 s, because the task from the first error finds a newer date. With no delay, a
	 * "Retry" dialog re-registers the receiver when tapped.
	 */
	public void showDataFeedError(String errorMessage)
	{
		if (StockData.reconnectDelaySeconds > 0)
		{
			if (!isFinishing())
			{
				StockData.lastUpdated = new Date();
				final Date date = StockData.lastUpdated;
				try
				{
					// Reconnect after the delay unless a newer error has replaced this one
					dateExecutor.schedule(new Runnable()
					{
						@Override
						public void run()
						{
							Date tempDate = StockData.lastUpdated;
							try
							{
								if (tempDate != null)
								{
									if (date.equals(tempDate))
									{
										clickListener.registerReceiver();
									}
								}
							}
							catch (Exception ex) { }
						}
					}, StockData.reconnectDelaySeconds, TimeUnit.SECONDS);
				}
				catch (Exception ex) { }
			}
		}
		else
		{
			if (dialog == null || !dialog.isShowing())
			{
				MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
				builder.title("Data Feed Error!");
				builder.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction action) {
						clickListener.registerReceiver();
					}
				});
				builder.positiveText("Retry");
				builder.content(errorMessage);
				dialog = builder.build();
				if (!isFinishing())
				{
					dialog.show();
				}
			}
		}
	}

	/**
	 * The text comes entirely from the presenter's PIN account lookup for the given order list
	 * type.
	 */
	public String getHeaderText(FeedConfig.OrderListType orderListType)
	{
		return clickListener.getPinAccount(orderListType);
	}

	/**
	 * Lights the matching tablet tab and then sets the tablet header text; the index must lie
	 * within tabletTabs.
	 */
	public void setTabletHeader(String headerText, int pageTag)
	{
		highlightTabletTab(pageTag);
		tabletHeader.setText(headerText);
	}

	/**
	 * Every main tab is first hidden with a zero margin, then one tab is shown per item. Each
	 * shown tab except the last gets tabMargin, and button and container receive the same
	 * LayoutParams instance. With three items, tabs 0 and 1 overlap their neighbours, tab 2 keeps
	 * margin 0 and tab 3 stays hidden. More than four items makes tabs.get throw, and that
	 * exception is caught for each extra item.
	 */
	public void updateTabs(List<TabPage> items)
	{
		LinearLayout.LayoutParams params;
		TabHolder tempTab;
		for (int i = 0; i < tabs.size(); i++)
		{
			tempTab = tabs.get(i);
			tempTab.activeIndicator.setVisibility(View.GONE);
			tempTab.button.setVisibility(View.GONE);
			tempTab.icon.setVisibility(View.GONE);
			tempTab.container.setVisibility(View.GONE);
			params = (LinearLayout.LayoutParams)tempTab.button.getLayoutParams();
			params.rightMargin = 0;
			tempTab.button.setLayoutParams(params);
			tempTab.container.setLayoutParams(params);
		}
		for (int i = 0; i < items.size(); i++)
		{
			try
			{
				tempTab = tabs.get(i);
				tempTab.button.setVisibility(View.VISIBLE);
				tempTab.icon.setVisibility(View.VISIBLE);
				tempTab.icon.setImageResource(items.get(i).getTabId());
				tempTab.container.setVisibility(View.VISIBLE);
				if (i < items.size() - 1)
				{
					params = (LinearLayout.LayoutParams) tempTab.button.getLayoutParams();
					params.rightMargin = tabMargin;
					tempTab.button.setLayoutParams(params);
					tempTab.container.setLayoutParams(params);
				}
			}
			catch (Exception ex) {
				showNotice("Notice", "Error Creating Tab");
			}
		}
	}

	/**
	 * Sets the category title and the page subtitle shown in the toolbar.
	 */
	public void setHeader(String headerText, String subHeaderText)
	{
		header.setText(headerText);
		subHeader.setText(subHeaderText);
	}

	/**
	 * Sends a local SHOW_MESSAGE broadcast carrying the title and message under the FeedConfig
	 * field names. A null context sends nothing, and any exception while sending is swallowed.
	 */
	public static void sendMessageBroadcast(Context context, String title, String message)
	{
		if (context != null)
		{
			try
			{
				Intent intent = new Intent("id.co.belviria.postmaterial.action_main");
				intent.addCategory("id.co.belviria.postmaterial.category_broadcast");
				intent.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SHOW_MESSAGE);
				intent.putExtra(FeedConfig.MessageField.MESSAGE.toString(), message);
				intent.putExtra(FeedConfig.MessageField.TITLE.toString(), title);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			catch (Exception ex) { }
		}
	}

	/**
	 * clear = true asks to log out and false asks to exit; "Yes" finishes the activity in both
	 * cases. The result code, 0 for logout and 1 for exit, is set as soon as the dialog opens,
	 * before the user answers.
	 */
	public void showLogoutOrExitDialog(final boolean clear)
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.title(R.string.confirmation);
		builder.content(clear ? R.string.logout_confirmation : R.string.exit_confirmation);
		builder.onPositive(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction action)
			{
				materialDialog.dismiss();
				finish();
			}
		});
		builder.onNegative(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction action)
			{
				materialDialog.dismiss();
			}
		});
		builder.positiveText(R.string.yes);
		builder.negativeText(R.string.no);
		builder.autoDismiss(false);
		builder.show();
		setResult(clear ? 0 : 1);
	}

	public static void showNotice(String title, String message)
	{
	}

	/**
	 * Views making up one tab slot: the active indicator shown only on the selected tab, the
	 * clickable image, the container that shares the image's layout params, and the icon set from
	 * TabPage.getTabId.
	 */
	private class TabHolder
	{
		View activeIndicator;
		View button;
		View container;
		ImageView icon;
	}
}
