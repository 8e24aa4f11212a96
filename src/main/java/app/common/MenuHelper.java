/*
 * Supplies fixed UI definitions: the main menu, the tab pages of each menu, table column headers,
 * market-index rows, two layout animators and order-rejection text lookup. Each list method builds
 * a new ArrayList on every call, so a caller can change a returned list without affecting later
 * calls. getSubMenuItems and the STOCK_LIST branch of getColumnHeaders read shared state in Auth
 * and StockData when called, so their results follow login and account data at that moment.
 * getRejectMessage handles a few sharia-account codes itself and passes every other code to
 * getOrderErrorMessage.
 */
package app.common;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import app.keyindicator.TradeBookFragment;
import app.model.Holding;
import app.model.MenuItem;
import app.model.Profile;
import app.model.Summary;
import app.model.TabPage;
import app.order.conditional.OrderListFragment;
import app.order.conditional.TradeFragment;
import app.stock.board.StockBoardFragment;

import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no fields, so it keeps no state between calls.
 */
public class MenuHelper {
    /**
     * Returns 15 entries in display order. The first 13 pass -1 where the two logout entries pass
     * a drawable id. Most labels double as keys of getSubMenuItems, such as "Orders". "Chart",
     * "Tell Friend", "Logout PIN" and "Logout" match no case there, so they yield an empty tab
     * list.
     */
    public static List<MenuItem> getMainMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem("Market", -1));
        menuItems.add(new MenuItem("Stock", -1));
        menuItems.add(new MenuItem("Highlights", -1));
        menuItems.add(new MenuItem("Chart", -1));
        menuItems.add(new MenuItem("Company", -1));
        menuItems.add(new MenuItem("Research", -1));
        menuItems.add(new MenuItem("Corp. Action", -1));
        menuItems.add(new MenuItem("Orders", -1));
        menuItems.add(new MenuItem("Portfolio", -1));
        menuItems.add(new MenuItem("Account", -1));
        menuItems.add(new MenuItem("Customer Care", -1));
        menuItems.add(new MenuItem("Tell Friend", -1));
        menuItems.add(new MenuItem("About", -1));
        menuItems.add(new MenuItem("Logout PIN", R.drawable.icons_logout_pin));
        menuItems.add(new MenuItem("Logout", R.drawable.icons_sign_out));

        return menuItems;
    }

    /**
     * Matches menu against fixed labels with a case-sensitive String switch. An unmatched label
     * returns an empty list, while a null label throws NullPointerException from the switch. Most
     * tabs carry only an icon. Only the "Tablet" and "Orders" branches attach fragments, and they
     * create new fragment instances on every call.
     */
    public static List<TabPage> getSubMenuItems(String menu) {
        List<TabPage> innerMenuList = new ArrayList<>();
        switch (menu) {
            // "Tablet" is not among the getMainMenuItems labels, so only a caller that passes it
            // directly reaches this branch. Of its five tabs, only the second and third get
            // fragments.
            case "Tablet":
                innerMenuList.add(new TabPage(R.drawable.icons_running_on));
                // tp is reused for the third tab after the second has been added. Adding before
                // reassigning keeps the two tabs as separate objects in the list.
                TabPage tp = new TabPage(R.drawable.icons_personal_quote_on);
                tp.setFragment(new StockBoardFragment());
                innerMenuList.add(tp);
                tp = new TabPage(R.drawable.icons_complete_book_on);
                tp.setFragment(TradeBookFragment.newInstance());
                innerMenuList.add(tp);
                innerMenuList.add(new TabPage(R.drawable.icons_orders_on));
                innerMenuList.add(new TabPage(R.drawable.icons_trades_on));
                break;
            case "Highlights":
                innerMenuList.add(new TabPage(R.drawable.icons_stock_watch_on));
                innerMenuList.add(new TabPage(R.drawable.icons_indices_on));
                innerMenuList.add(new TabPage(R.drawable.icons_regional_index_on));
                innerMenuList.add(new TabPage(R.drawable.icons_currencies_on));
                break;
            case "Stock":
                innerMenuList.add(new TabPage(R.drawable.icons_overview_on));
                innerMenuList.add(new TabPage(R.drawable.icons_complete_book_on));
                innerMenuList.add(new TabPage(R.drawable.icons_summary_on));
                innerMenuList.add(new TabPage(R.drawable.icons_charts_on));
                break;
            case "Research":
                innerMenuList.add(new TabPage(R.mipmap.ic_panin_news_on));
                innerMenuList.add(new TabPage(R.mipmap.ic_dailytechnical_on));
                innerMenuList.add(new TabPage(R.mipmap.ic_tradingidea_on));
                break;
            case "Corp. Action":
                innerMenuList.add(new TabPage(R.drawable.icons_deviden_on));
                innerMenuList.add(new TabPage(R.drawable.icons_warrant_on));
                innerMenuList.add(new TabPage(R.drawable.icons_right_issue_on));
                innerMenuList.add(new TabPage(R.drawable.icons_stock_split_on));
                break;
            case "Market":
                innerMenuList.add(new TabPage(R.drawable.icons_running_on));
                innerMenuList.add(new TabPage(R.drawable.icons_stock_quote_on));
                innerMenuList.add(new TabPage(R.drawable.icons_broker_quote_on));
                innerMenuList.add(new TabPage(R.drawable.icons_broker_activity_on));
                break;
            case "Customer Care":
                innerMenuList.add(new TabPage(R.drawable.icons_call_on));
                innerMenuList.add(new TabPage(R.drawable.icons_email_on));
                innerMenuList.add(new TabPage(R.drawable.icons_address_on));
                break;
            // Login state is read once for each of the two fragment tabs, and the flag passed to
            // newInstance is simply that state. The last two of the four tabs get no fragment.
            case "Orders":
                TabPage tab = new TabPage(R.drawable.icons_orders_on);
                if (Auth.isLoggedIn()) {
                    tab.setFragment(OrderListFragment.newInstance(true));
                } else {
                    tab.setFragment(OrderListFragment.newInstance(false));
                }
                innerMenuList.add(tab);
                tab = new TabPage(R.drawable.icons_trades_on);
                if (Auth.isLoggedIn()) {
                    tab.setFragment(TradeFragment.newInstance(true));
                } else {
                    tab.setFragment(TradeFragment.newInstance(false));
                }
                innerMenuList.add(tab);
                innerMenuList.add(new TabPage(R.drawable.icons_order_tracking_on));
                innerMenuList.add(new TabPage(R.drawable.icons_conditional_order_on));
                break;
            case "Account":
                innerMenuList.add(new TabPage(R.drawable.icons_fund_withdrawal_on));
                innerMenuList.add(new TabPage(R.drawable.icons_change_password_on));
                innerMenuList.add(new TabPage(R.drawable.icons_change_pin_on));
                break;
            case "Company":
                innerMenuList.add(new TabPage(R.drawable.icons_profile_on));
                innerMenuList.add(new TabPage(R.drawable.icons_financial_on));
                innerMenuList.add(new TabPage(R.drawable.icons_compare_on));
                break;
            // The tab count ranges from 3 to 5. If logged in with 2 accounts and
            // StockData.isAvailable() true, the tabs are single, personal quote, combined, notice
            // and tax (5). If logged out with it false, they are single, personal quote and tax
            // (3). The tax tab's index therefore moves between 2 and 4.
            case "Portfolio":
                innerMenuList.add(new TabPage(R.drawable.icons_single_portfolio_on));
                innerMenuList.add(new TabPage(R.drawable.icons_personal_quote_on));
                // The account check sits inside the login check, so StockData.accounts is read
                // only when logged in. It needs more than one account: a size of 1 adds nothing.
                if (Auth.isLoggedIn()) {
                    if (StockData.accounts.size() > 1) {
                        innerMenuList.add(new TabPage(R.drawable.icons_combined_portfolio_on));
                    }
                }
                // Independent of login: the notice tab depends only on StockData.isAvailable().
                if (StockData.isAvailable()) {
                    innerMenuList.add(new TabPage(R.drawable.icons_notice_on));
                }
                // Added unconditionally after both optional tabs, so it is always the last
                // Portfolio tab.
                innerMenuList.add(new TabPage(R.drawable.ic_tax_rep));
                break;
            case "About":
                innerMenuList.add(new TabPage(R.drawable.icons_rups_on));
                innerMenuList.add(new TabPage(R.drawable.icons_disclaimer_on));
                // The last tab exists only while StockData.hasSyariahAccount is set, so the About list has
                // either 2 or 3 tabs.
                if (StockData.hasSyariahAccount)
                    innerMenuList.add(new TabPage(R.drawable.icons_sharia_on));
                break;
        }
        return innerMenuList;
    }

    /**
     * Each Profile gets a full label followed by a shorter header text, and each type adds its
     * entries in a fixed order. Every listed case returns its own list. The trailing null is
     * reached only for a type with no case here, and a null type throws NullPointerException from
     * the switch.
     */
    public static List<Profile> getColumnHeaders(FeedConfig.ViewType type) {
        List<Profile> list = new ArrayList<>();
        switch (type) {
            case BROKER:
                // BROKER gives 10 columns: buy and sell frequency, volume and value, then nett and
                // total volume and value.
                list.add(new Profile("Buy Frequency", "B.Freq"));
                list.add(new Profile("Buy Volume", "B.Vol"));
                list.add(new Profile("Buy Value", "B.Val"));
                list.add(new Profile("Sell Frequency", "S.Freq"));
                list.add(new Profile("Sell Volume", "S.Vol"));
                list.add(new Profile("Sell Value", "S.Val"));
                list.add(new Profile("Nett Volume", "N.Vol"));
                list.add(new Profile("Nett Value", "N.Val"));
                list.add(new Profile("Total Volume", "T.Vol"));
                list.add(new Profile("Total Value", "T.Val"));
                return list;
            // COMBINED_PORTFOLIO and PORTFOLIO share labels but in a different order, and
            // PORTFOLIO has 15 columns against 10. Code that matches columns by position must use
            // the list for its own type.
            case COMBINED_PORTFOLIO:
                list.add(new Profile("Last", "Last"));
                list.add(new Profile("Change", "Change"));
                list.add(new Profile("Change(%)", "Change(%)"));
                list.add(new Profile("Average", "Average"));
                list.add(new Profile("Vol(Shares)", "Vol(Shares)"));
                list.add(new Profile("Vol(Lot)", "Vol(Lot)"));
                list.add(new Profile("Stock Value", "Stock Value"));
                list.add(new Profile("G/L", "G/L"));
                list.add(new Profile("G/L(%)", "G/L(%)"));
                list.add(new Profile("G/L Price", "G/L Price"));
                return list;
            case DIVIDEND:
                // DIVIDEND has 7 columns, ending with the four dates from cum date to distribution
                // date.
                list.add(new Profile("Status", "Status"));
                list.add(new Profile("Per Share", "Per Share"));
                list.add(new Profile("Payment Type", "Pay Type"));
                list.add(new Profile("Cum Date", "Cum Date"));
                list.add(new Profile("Exercise Date", "Ex. Date"));
                list.add(new Profile("Recording Date", "Rec. Date"));
                list.add(new Profile("Distribution Date", "Dist. Date"));
                return list;
            // INDICES and STOCK begin with the same seven columns. STOCK then inserts six
            // foreign-trade columns before Volume, Value and Frequency, which gives 16 columns
            // against 10.
            case INDICES:
                list.add(new Profile("Last Price", "Last"));
                list.add(new Profile("Price Change", "Chg"));
                list.add(new Profile("Percent Change", "Chg (%)"));
                list.add(new Profile("Previous Price", "Prev"));
                list.add(new Profile("Open", "Open"));
                list.add(new Profile("High", "High"));
                list.add(new Profile("Low", "Low"));
                list.add(new Profile("Volume", "Vol"));
                list.add(new Profile("Value", "Val"));
                list.add(new Profile("Frequency", "Freq"));
                return list;
            case ORDER_LIST:
                // ORDER_LIST gives 8 columns, from time to status.
                list.add(new Profile("Time", "Time"));
                list.add(new Profile("IDX No", "IDX No"));
                list.add(new Profile("Price", "Price"));
                list.add(new Profile("Volume", "Vol"));
                list.add(new Profile("Balance", "Balance"));
                list.add(new Profile("Trade", "Trade"));
                list.add(new Profile("Market", "Market"));
                list.add(new Profile("Status", "Status"));
                return list;
            case PORTFOLIO:
                list.add(new Profile("Average", "Average"));
                list.add(new Profile("Last", "Last"));
                list.add(new Profile("Change", "Change"));
                list.add(new Profile("Change(%)", "Change(%)"));
                list.add(new Profile("High", "High"));
                list.add(new Profile("Low", "Low"));
                list.add(new Profile("Previous", "Previous"));
                list.add(new Profile("Vol(Lot)", "Vol(Lot)"));
                list.add(new Profile("Vol(Shares)", "Vol(Shares)"));
                list.add(new Profile("Stock Value", "Stock Value"));
                list.add(new Profile("SValue(K)", "SValue(K)"));
                list.add(new Profile("SValue(M)", "SValue(M)"));
                list.add(new Profile("G/L Price", "G/L Price"));
                list.add(new Profile("G/L", "G/L"));
                list.add(new Profile("G/L(%)", "G/L(%)"));
                return list;
            // RIGHT and SPLIT share Ratio and the first three dates. RIGHT adds exercise price and
            // the trading window, giving 7 columns. SPLIT adds the distribution date, giving 5.
            case RIGHT:
                list.add(new Profile("Ratio", "Ratio"));
                list.add(new Profile("Cum Date", "Cum Date"));
                list.add(new Profile("Exercise Date", "Ex. Date"));
                list.add(new Profile("Recording Date", "Rec. Date"));
                list.add(new Profile("Exercise Price", "Ex. Price"));
                list.add(new Profile("Trading Start", "Trade Start"));
                list.add(new Profile("Trading End", "Trade End"));
                return list;
            case SPLIT:
                list.add(new Profile("Ratio", "Ratio"));
                list.add(new Profile("Cum Date", "Cum Date"));
                list.add(new Profile("Exercise Date", "Ex. Date"));
                list.add(new Profile("Recording Date", "Rec. Date"));
                list.add(new Profile("Distribution Date", "Dist. Date"));
                return list;
            case STOCK:
                list.add(new Profile("Last Price", "Last"));
                list.add(new Profile("Price Change", "Chg"));
                list.add(new Profile("Percent Change", "Chg (%)"));
                list.add(new Profile("Previous Price", "Prev"));
                list.add(new Profile("Open", "Open"));
                list.add(new Profile("High", "High"));
                list.add(new Profile("Low", "Low"));
                list.add(new Profile("Foreign Buy", "F.Buy"));
                list.add(new Profile("Foreign Sell", "F.Sell"));
                list.add(new Profile("Foreign Net", "F.Net"));
                list.add(new Profile("Foreign Volume Buy", "F.Vol.Buy"));
                list.add(new Profile("Foreign Volume Sell", "F.Vol.Sell"));
                list.add(new Profile("Foreign Volume Net", "F.Vol.Net"));
                list.add(new Profile("Volume", "Vol"));
                list.add(new Profile("Value", "Val"));
                list.add(new Profile("Frequency", "Freq"));
                return list;
            // SUMMARY has 17 columns: seven domestic, seven foreign and three totals. The domestic
            // and foreign groups each end with a nett value but have no nett volume column.
            case SUMMARY:
                list.add(new Profile("Domestic Buy Frequency", "D.BFreq"));
                list.add(new Profile("Domestic Buy Volume", "D.BVol"));
                list.add(new Profile("Domestic Buy Value", "D.BVal"));
                list.add(new Profile("Domestic Sell Frequency", "D.SFreq"));
                list.add(new Profile("Domestic Sell Volume", "D.SVol"));
                list.add(new Profile("Domestic Sell Value", "D.SVal"));
                list.add(new Profile("Domestic Nett Value", "D.NVal"));
                list.add(new Profile("Foreign Buy Frequency", "F.BFreq"));
                list.add(new Profile("Foreign Buy Volume", "F.BVol"));
                list.add(new Profile("Foreign Buy Value", "F.BVal"));
                list.add(new Profile("Foreign Sell Frequency", "F.SFreq"));
                list.add(new Profile("Foreign Sell Volume", "F.SVol"));
                list.add(new Profile("Foreign Sell Value", "F.SVal"));
                list.add(new Profile("Foreign Nett Value", "F.NVal"));
                list.add(new Profile("Total Buy Value", "Tot.Buy"));
                list.add(new Profile("Total Sell Value", "Tot.Sell"));
                list.add(new Profile("Total Nett Value", "Tot.Net"));
                return list;
            case WARRANT:
                // WARRANT gives 5 columns: exercise price, then the trading and exercise start and
                // end dates.
                list.add(new Profile("Exercise Price", "Ex. Price"));
                list.add(new Profile("Trading Start", "Trade Start"));
                list.add(new Profile("Trading End", "Trade End"));
                list.add(new Profile("Exercise Start", "Ex. Start"));
                list.add(new Profile("Exercise End", "Ex. End"));
                return list;
            case STOCK_LIST:
                // Built live from StockData.stockScores, so the result reflects the list at call time.
                // An empty stock list gives an empty header list, not null. For example, code
                // "AAA" with name "Alpha" gives "AAA : Alpha", with "AAA" as the short label.
                for (int i = 0; i < StockData.stockScores.size(); i++) {
                    Holding temp = StockData.stockScores.get(i);
                    list.add(new Profile(temp.getCode() + " : " + temp.getName(), temp.getCode()));
                }
                return list;
        }

        return null;
    }

    /**
     * Builds a fixed list of 29 entries in two groups. Each group opens with an entry that passes
     * -1 where the others pass a flag drawable. The Asia group has 14 entries after its opener,
     * and the US and Euro group has 13, counting the no-argument entry. Positions are fixed, so
     * inserting an entry shifts every later index.
     */
    public static List<Summary> getMarketIndices() {
        List<Summary> list = new ArrayList<>();
        //Asia
        list.add(new Summary("ASIA", -1));
        // Futures entries reuse their market's flag, so one flag can appear on several rows, as
        // HSI and HSI.FUT do here.
        list.add(new Summary("HSI", R.drawable.flag_hongkong));
        list.add(new Summary("HSI.FUT", R.drawable.flag_hongkong));
        list.add(new Summary("N225", R.drawable.flag_japan));
        list.add(new Summary("NKY.FUT", R.drawable.flag_japan));
        list.add(new Summary("STI", R.drawable.flag_singapore));
        list.add(new Summary("PSE", R.drawable.flag_philippines));
        list.add(new Summary("KOSPI", R.drawable.flag_south_korea));
        list.add(new Summary("KOSPI200", R.drawable.flag_south_korea));
        list.add(new Summary("TWSE", R.drawable.flag_taiwan));
        list.add(new Summary("SZCI", R.drawable.flag_china));
        list.add(new Summary("AORD", R.drawable.flag_australia));
        list.add(new Summary("BSE30", R.drawable.flag_india));
        list.add(new Summary("BSET", R.drawable.flag_india));
        list.add(new Summary("KLSE", R.drawable.flag_malaysia));

        //US & Euro
        list.add(new Summary("USA & EURO", -1));
        list.add(new Summary("DJIA", R.drawable.flag_usa));
        list.add(new Summary("DJ.FUT", R.drawable.flag_usa));
        list.add(new Summary("NDXI", R.drawable.flag_usa));
        list.add(new Summary("NDXI.FUT", R.drawable.flag_usa));
        list.add(new Summary("SPX", R.drawable.flag_usa));
        list.add(new Summary("SPX.FUT", R.drawable.flag_usa));
        list.add(new Summary("GDAXI", R.drawable.flag_germany));
        list.add(new Summary("FTSE", R.drawable.flag_england));
        list.add(new Summary("IIT", R.drawable.flag_england));
        // Built with the no-argument constructor and given no code or drawable here. It sits
        // between IIT and CAC40 at index 25 of the returned list: 0 is ASIA, 1 to 14 are the Asia
        // entries, 15 is USA & EURO, and 16 to 24 run from DJIA to IIT.
        list.add(new Summary());
        list.add(new Summary("CAC40", R.drawable.flag_france));
        list.add(new Summary("STOXXE", R.drawable.flag_euro));
        list.add(new Summary("ATX", R.drawable.flag_austria));
        return list;
    }

    /**
     * Returns the animator without starting it, so the caller must call start(). On each frame the
     * listener writes the interpolated int into the view's width and sets the layout params back
     * on the view, which requests a new layout. For example, animateWidth(0, 300, v) grows the
     * width from 0 to 300 pixels once started.
     */
    public static ValueAnimator animateWidth(int startWidth, int endWidth, final View view) {
        ValueAnimator alphaAnimator = ValueAnimator.ofInt(startWidth, endWidth);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // getAnimatedValue yields an Integer here because the animator was built with
                // ofInt.
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // The listener changes the existing params object in place, so any other layout
                // values the view already has stay as they are.
                layoutParams.width = val;
                view.setLayoutParams(layoutParams);
            }
        });
        return alphaAnimator;
    }

    /**
     * Uses the same mechanism as animateWidth but applies it to height. For example,
     * animateHeight(200, 0, v) collapses the view from 200 to 0 pixels once started. The animator
     * keeps a reference to view for as long as the listener is attached.
     */
    public static ValueAnimator animateHeight(int startHeight, int endHeight, final View view) {
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = val;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Sharia-account codes are checked first. Codes 8 and 10099 give the short-selling text, 9099
     * gives the margin text and 28099 gives the fatwa text, and all of them ignore msg. Any other
     * code, such as 9 or 28, goes to getOrderErrorMessage together with msg. On this path, plain 8
     * never reaches getOrderErrorMessage's own case 8.
     */
    public static String getRejectMessage(int code, String msg) {
        // Only the 28099 branch returns this text; the other sharia branches return their own
        // literals.
        String fatwaText = "Order anda ditolak karena saham tersebut tidak termasuk dalam efek yang sesuai dengan prinsip syariah.\n(Fatwa DSN No 80/DSN/MUI/III/2011, ketentuan khusus butir 1.d.)";
        switch (code) {
            case 8:
            case 10099:
                String ms = "Rekening Syariah tidak dapat melakukan transaksi short selling (penjualan melebihi jumlah lot yang dimiliki";
                return ms;
            case 9099:
                String ml = "Rekening Syariah tidak dapat melakukan transaksi margin (pembelian melebihi dana tunai yang dimiliki / tidak bisa berhutang)";
                return ml;
            case 28099:
                return fatwaText;
            default:
                // Passes msg through unchanged, so whether it overrides the default text is
                // decided entirely by getOrderErrorMessage.
                return getOrderErrorMessage(code, msg);
        }
    }

    /**
     * Maps order error and status codes to fixed English text. For 8, 9, 10, 28 and any unlisted
     * code, a non-null msg is returned as it is in place of the default. The other listed codes
     * return fixed text and ignore msg. For example, (9, null) gives "Not Enough Trading Limit",
     * (9, "X") gives "X", and (5, "X") gives "Password / Pin Not Match".
     */
    public static String getOrderErrorMessage(int code, String msg) {
        switch (code) {
            case 1:
                return "DB Error";
            case 2:
                return "Record Not Found";
            case 5:
                return "Password / Pin Not Match";
            case 7:
                return "Error Executing Query";
            case 8:
                if (msg == null)
                    return "Not Enough Volume";
                else
                    return msg;
            case 9:
                if (msg == null)
                    return "Not Enough Trading Limit";
                else
                    return msg;
            case 10:
                if (msg == null)
                    return "No Shares";
                else
                    return msg;
            case 11:
                // Codes 11 to 15 return order-state labels rather than error text, and they ignore
                // msg like the other fixed codes.
                return "Rejected Order";
            case 12:
                return "Amending Order";
            case 13:
                return "Withdrawing Order";
            case 14:
                return "Withdrawn Order";
            case 15:
                return "Matched Order";
            case 22:
                return "Account Suspended";
            case 23:
                return "Margin Account Can Only Trade Marginable Stock";
            case 24:
                return "Password Expired";
            case 25:
                return "Invalid Volume";
            case 28:
                if (msg == null)
                    return "Sharia Account Can Only Trade Sharia Stock";
                else
                    return msg;
            // 65535 returns the refresh prompt even when msg is set. The default branch prefers
            // msg, so an unlisted code such as 3 gives this prompt only when msg is null.
            case 65535:
                return "Please refresh and check your order list!";
            default:
                if (msg == null)
                    return "Please refresh and check your order list!";
                else
                    return msg;
        }
    }


}
