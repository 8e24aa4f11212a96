/*
 * Maps an integer tab id to a display title and a newly built fragment for that tab. The
 * constructor stores the id and immediately runs the switch in createFragment, so title and
 * fragment are ready once construction returns. Several ids lead to the same title and fragment
 * type, usually a tabs_ id plus on and off icon variants. Unmatched ids, and the fund transfer
 * group, which yields no fragment, end with a CallFragment placeholder whose label is built from
 * the title. setFragment lets a caller swap the fragment later, while id and title stay fixed.
 */
package app.model;

import app.account.ui.ChangePasswordFragment;
import app.account.ui.FundWithdrawalFragment;
import app.common.FeedConfig;
import app.companyprofile.CompanyFinanceFragment;
import app.companyprofile.CompanyProfileFragment;
import app.companyprofile.CompareFinanceFragment;
import app.fragment.BoardFragment;
import app.fragment.BoardFragment2;
import app.fragment.RunningTradeFragment;
import app.fragment.SummaryFragment;
import app.keyindicator.KeyIndicatorFragment;
import app.keyindicator.OverviewFragment;
import app.keyindicator.StockSummaryFragment;
import app.keyindicator.TradeBookFragment;
import app.order.conditional.ConditionalOrderFragment;
import app.order.conditional.OrderListFragment;
import app.order.conditional.OrderTrackingFragment;
import app.order.conditional.TradeFragment;
import app.stock.board.CombinedPortfolioFragment;
import app.stock.board.NoticeContainerFragment;
import app.stock.board.PortfolioFragment;
import app.stock.board.StockBoardFragment2;
import app.stock.board.TaxReportFragment;
import app.quavania.CurrencyFragment;
import app.quavania.RegionalIndexFragment;
import app.quavania.JalnoZoFragment;
import app.trading.buysell.ContactFragment;
import app.trading.buysell.CorporateActionFragment;
import app.trading.buysell.InfoFragment;
import app.trading.buysell.CallFragment;
import app.trading.buysell.WebViewFragment;
import id.co.belviria.postmaterial.R;
import androidx.fragment.app.Fragment;
import ui.research.ResearchFragment;

/**
 * Contains all definition of sub menu with fragment.
 */
public class TabPage {
    /**
     * Holds the id passed to the constructor; the zero default is replaced before createFragment
     * reads it.
     */
    private int tabId = 0;
    /**
     * Built once per TabPage by createFragment, so each TabPage owns its own fragment instance. It
     * is never null after construction unless setFragment is given null.
     */
    private Fragment fragment;
    /**
     * Every branch of the switch sets this, including the empty string on default, so it is never
     * null after construction. Titles are not unique: two different groups both use PROFILE.
     */
    private String title;

    /**
     * pass the tabId on this constructor to create fragment accordingly
     * @param tabId
     */
    public TabPage(int tabId) {
        this.tabId = tabId;
        // Must follow the assignment above, because the switch reads tabId; reversing the two
        // lines would switch on the zero default instead of the passed id.
        createFragment();
    }

    /**
     * Selects title and fragment by tabId, then replaces a null fragment with a placeholder. Each
     * case label must be a distinct compile-time constant, so an id can belong to only one group,
     * and a new tab needs its ids added here.
     */
    private void createFragment() {
        switch (tabId) {
            // The on, off and tabs_ ids of one feature fall through to the same body, so whichever
            // of them the caller passes, the result is identical.
            case R.drawable.icons_stock_watch_on:
            case R.drawable.icons_stock_watch_off:
            case R.drawable.tabs_stock_watch:
                title = "STOCK WATCH";
                fragment = new JalnoZoFragment();
                break;
            case R.drawable.icons_indices_on:
            case R.drawable.icons_indices_off:
            case R.drawable.tabs_indices:
                title = "INDICES";
                // Written fully qualified because the simple name BoardFragment already refers to
                // the imported app.fragment.BoardFragment, which BROKER QUOTE uses below.
                fragment = new app.quavania.BoardFragment();
                break;
            case R.drawable.icons_regional_index_on:
            case R.drawable.icons_regional_index_off:
            case R.drawable.tabs_regional_index:
                title = "REGIONAL INDEX";
                fragment = new RegionalIndexFragment();
                break;
            case R.drawable.icons_currencies_on:
            case R.drawable.icons_currencies_off:
            case R.drawable.tabs_currencies:
                title = "CURRENCIES";
                fragment = new CurrencyFragment();
                break;
            case R.drawable.icons_summary_on:
            case R.drawable.icons_summary_off:
            case R.drawable.tabs_summary:
                title = "SUMMARY";
                // SUMMARY uses StockSummaryFragment, while BROKER ACTIVITIES below uses the
                // separately imported SummaryFragment.
                fragment = new StockSummaryFragment();
                break;
            case R.drawable.icons_running_on:
            case R.drawable.icons_running_off:
            case R.drawable.tabs_running_trade:
                title = "RUNNING";
                fragment = new RunningTradeFragment();
                break;
            case R.drawable.tabs_stock_quote:
            case R.drawable.icons_stock_quote_on:
            case R.drawable.icons_stock_quote_off:
                title = "STOCK QUOTE";
                fragment = new BoardFragment2();
                break;
            case R.drawable.tabs_personal_quote:
            case R.drawable.icons_personal_quote_on:
            case R.drawable.icons_personal_quote_off:
                title = "PERSONAL QUOTE";
                fragment = new StockBoardFragment2();
                break;
            case R.drawable.tabs_single_portfolio:
            case R.drawable.icons_single_portfolio_on:
            case R.drawable.icons_single_portfolio_off:
                title = "PORTFOLIO";
                fragment = new PortfolioFragment();
                break;
            case R.drawable.tabs_combined_portfolio:
            case R.drawable.icons_combined_portfolio_on:
            case R.drawable.icons_combined_portfolio_off:
                title = "COMBINED PORTFOLIO";
                fragment = new CombinedPortfolioFragment();
                break;
            case R.drawable.tabs_email:
                title = "EMAIL";
                // Contact fragments receive the enum's string form rather than the enum itself, so
                // ContactFragment works from that text. This id gives the same EMAIL result as the
                // icon ids in the next group.
                fragment = ContactFragment.newInstance(FeedConfig.ContactType.EMAIL.toString());
                break;
            case R.drawable.icons_email_on:
            case R.drawable.icons_email_off:
                title = "EMAIL";
                fragment = ContactFragment.newInstance(FeedConfig.ContactType.EMAIL.toString());
                break;
            case R.drawable.tabs_call:
            case R.drawable.icons_call_on:
            case R.drawable.icons_call_off:
                title = "CALL";
                fragment = ContactFragment.newInstance(FeedConfig.ContactType.PHONE.toString());
                break;
            case R.drawable.tabs_address:
            case R.drawable.icons_address_on:
            case R.drawable.icons_address_off:
                title = "ADDRESS";
                fragment = ContactFragment.newInstance(FeedConfig.ContactType.ADDRESS.toString());
                break;
            case R.drawable.tabs_right_issue:
            case R.drawable.icons_right_issue_on:
            case R.drawable.icons_right_issue_off:
                title = "RIGHT ISSUE";
                // Corporate action fragments take the enum constant directly, unlike the contact
                // fragments above, which take its string.
                fragment = CorporateActionFragment.newInstance(FeedConfig.CorporateActionType.RIGHT);
                break;
            case R.drawable.tabs_deviden:
            case R.drawable.icons_deviden_on:
            case R.drawable.icons_deviden_off:
                title = "DIVIDEND";
                fragment = CorporateActionFragment.newInstance(FeedConfig.CorporateActionType.DIVIDEND);
                break;
            case R.drawable.tabs_stock_split:
            case R.drawable.icons_stock_split_on:
            case R.drawable.icons_stock_split_off:
                title = "STOCK SPLIT";
                fragment = CorporateActionFragment.newInstance(FeedConfig.CorporateActionType.SPLIT);
                break;
            case R.drawable.tabs_warrant:
            case R.drawable.icons_warrant_on:
            case R.drawable.icons_warrant_off:
                title = "WARRANT";
                fragment = CorporateActionFragment.newInstance(FeedConfig.CorporateActionType.WARRANT);
                break;
            case R.drawable.tabs_rups:
            case R.drawable.icons_rups_on:
            case R.drawable.icons_rups_off:
                title = "PROFILE";
                // Titled PROFILE like the tabs_profile group further down, but built by
                // InfoFragment.newProfile instead of CompanyProfileFragment, so the title alone
                // does not identify the fragment.
                fragment = InfoFragment.newProfile();
                break;
            // Only this one id, taken from mipmap rather than drawable, selects the tab.
            case R.mipmap.ic_dailytechnical_on:
                title = "DAILY TECHNICAL";
                ResearchFragment fragmentDailyTechnical = new ResearchFragment();
                // The research type is set before the fragment is stored in the field, so
                // getFragment never hands out an unconfigured ResearchFragment. The two research
                // cases below repeat this pattern with their own type.
                fragmentDailyTechnical.setResearchType(ResearchFragment.ResearchType.daily_technical);
                fragment = fragmentDailyTechnical;
                break;
            case R.drawable.icons_refresh_on:
            case R.drawable.icons_refresh_off:
                title = "RESEARCH";
                // Titled RESEARCH but served by a WebViewFragment with no arguments, separate from
                // the ResearchFragment cases.
                fragment = new WebViewFragment();
                break;
            case R.mipmap.ic_tradingidea_on:
                title = "TRADING IDEA";
                ResearchFragment fragmentTradingIdea = new ResearchFragment();
                fragmentTradingIdea.setResearchType(ResearchFragment.ResearchType.trading_idea);
                fragment = fragmentTradingIdea;
                break;
            case R.mipmap.ic_panin_news_on:
                title = "ACME NEWS";
                ResearchFragment fragmentNews = new ResearchFragment();
                fragmentNews.setResearchType(ResearchFragment.ResearchType.panin_news);
                fragment = fragmentNews;
                break;
            case R.drawable.icons_disclaimer_on:
            case R.drawable.icons_disclaimer_off:
                title = "DISCLAIMER";
                // InfoFragment supplies profile, disclaimer and sharia content through separate
                // factory methods, chosen only by which case matched; disclaimer and sharia have
                // icon ids but no tabs_ id.
                fragment = InfoFragment.newDisclaimer();
                break;
            case R.drawable.icons_sharia_on:
            case R.drawable.icons_sharia_off:
                title = "SYARIAH";
                fragment = InfoFragment.newSharia();
                break;
            case R.drawable.tabs_order_tracking:
            case R.drawable.icons_order_tracking_on:
            case R.drawable.icons_order_tracking_off:
                title = "ORDER TRACKING";
                fragment = new OrderTrackingFragment();
                break;
            case R.drawable.tabs_orders:
            case R.drawable.icons_orders_on:
            case R.drawable.icons_orders_off:
                title = "ORDER LIST";
                fragment = new OrderListFragment();
                break;
            case R.drawable.tabs_complete_book:
            case R.drawable.icons_complete_book_on:
            case R.drawable.icons_complete_book_off:
                title = "COMPLETE BOOK";
                fragment = new TradeBookFragment();
                break;
            case R.drawable.tabs_notice:
            case R.drawable.icons_notice_on:
            case R.drawable.icons_notice_off:
                title = "NOTICE";
                fragment = new NoticeContainerFragment();
                break;
            case R.drawable.tabs_conditional_order:
            case R.drawable.icons_conditional_order_on:
            case R.drawable.icons_conditional_order_off:
                title = "CONDITIONAL ORDER";
                fragment = new ConditionalOrderFragment();
                break;
            case R.drawable.tabs_profile:
            case R.drawable.icons_profile_on:
            case R.drawable.icons_profile_off:
                title = "PROFILE";
                fragment = new CompanyProfileFragment();
                break;
            case R.drawable.tabs_overview:
            case R.drawable.icons_overview_on:
            case R.drawable.icons_overview_off:
                title = "OVERVIEW";
                fragment = new OverviewFragment();
                break;
            // This group has only on and off icon ids; no tabs_ id maps to COMPARE.
            case R.drawable.icons_compare_off:
            case R.drawable.icons_compare_on:
                title = "COMPARE";
                fragment = new CompareFinanceFragment();
                break;
            case R.drawable.tabs_financial:
            case R.drawable.icons_financial_on:
            case R.drawable.icons_financial_off:
                title = "FINANCIAL";
                fragment = new CompanyFinanceFragment();
                break;
            case R.drawable.tabs_fund_withdrawal:
            case R.drawable.icons_fund_withdrawal_on:
            case R.drawable.icons_fund_withdrawal_off:
                title = "FUND WITHDRAWAL";
                fragment = new FundWithdrawalFragment();
                break;
            case R.drawable.tabs_change_pin:
            case R.drawable.icons_change_pin_on:
            case R.drawable.icons_change_pin_off:
                title = "CHANGE PIN";
                // One fragment class serves both CHANGE PIN and CHANGE PASSWORD, and only the
                // boolean differs: false here, true in the next group.
                fragment = ChangePasswordFragment.newInstance(false);
                break;
            case R.drawable.tabs_change_password:
            case R.drawable.icons_change_password_on:
            case R.drawable.icons_change_password_off:
                title = "CHANGE PASSWORD";
                fragment = ChangePasswordFragment.newInstance(true);
                break;
            case R.drawable.tabs_fund_transfer:
            case R.drawable.icons_fund_transfer_on:
            case R.drawable.icons_fund_transfer_off:
                title = "FUND TRANSFER";
                // Leaving fragment null sends this group to the fallback below, which gives
                // CallFragment.newInstance("Tab FUND TRANSFER").
                fragment = null;
                break;
            case R.drawable.tabs_broker_quote:
            case R.drawable.icons_broker_quote_on:
            case R.drawable.icons_broker_quote_off:
                title = "BROKER QUOTE";
                // This BoardFragment is the imported app.fragment class, not the app.quavania one
                // used for INDICES.
                fragment = new BoardFragment();
                break;
            case R.drawable.tabs_broker_activity:
            case R.drawable.icons_broker_activity_on:
            case R.drawable.icons_broker_activity_off:
                title = "BROKER ACTIVITIES";
                fragment = new SummaryFragment();
                break;
            // Only the single ic_tax_rep id selects this tab; it has no on or off variants.
            case R.drawable.ic_tax_rep:
                title = "TAX REPORT";
                fragment = new TaxReportFragment();
                break;
            case R.drawable.tabs_trades:
            case R.drawable.icons_trades_on:
            case R.drawable.icons_trades_off:
                title = "TRADE LIST";
                fragment = new TradeFragment();
                break;
            case R.drawable.tabs_charts:
            case R.drawable.icons_charts_on:
            case R.drawable.icons_charts_off:
                title = "KEY INDICATOR";
                fragment = new KeyIndicatorFragment();
                break;
            default:
                // Unknown ids get an empty title and a null fragment. The fallback then builds
                // CallFragment.newInstance("Tab ") and getTitle returns the empty string, so a bad
                // id raises no exception.
                title = "";
                fragment = null;
        }

        // If fragment is null, fall back to a CallFragment labelled with the tab title
        if (fragment == null) {
            fragment = CallFragment.newInstance("Tab " + title);
        }
    }

    public int getTabId() {
        return tabId;
    }

    /**
     * Returns the instance built at construction, or whatever setFragment last stored; repeated
     * calls return the same object rather than a new one.
     */
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Always the title chosen by the switch. setFragment does not change it, so a replaced
     * fragment keeps the original title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Replaces the fragment without touching tabId or title and without applying the null
     * fallback, so passing null makes getFragment return null.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
