/*
 * Tests that log into the app, work its trading screens by clicking views and typing into fields,
 * and then check two things: what the screens show, and what the market object holds afterwards.
 * The market and its accounts and orders are read through Host's reflective call and field
 * helpers, so the expected figures come from the market state at run time rather than fixed
 * numbers. Private helpers find fragments, pick an account with its PIN, enter stock codes and
 * read list rows as space-joined text. Waits use host.await with a timeout, and host.run lets the
 * UI catch up after a panel opens or a tap is made.
 */
package id.co.belviria.postmaterial;

import static org.junit.Assert.*;
import static id.co.belviria.postmaterial.Host.account;
import static id.co.belviria.postmaterial.Host.call;
import static id.co.belviria.postmaterial.Host.click;
import static id.co.belviria.postmaterial.Host.field;
import static id.co.belviria.postmaterial.Host.market;
import static id.co.belviria.postmaterial.Host.num;
import static id.co.belviria.postmaterial.Host.text;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.common.StockData;
import app.order.conditional.ConditionalOrderFragment;
import app.order.conditional.OrderListFragment;
import app.order.conditional.OrderTrackingFragment;
import app.order.conditional.TradeFragment;
import app.trading.buysell.BuySellFragment;

/**
 * Trading jobs from the launcher activity against the stand-ins: buy/sell, order list (amend, withdraw), trade list,
 * order tracking and conditional orders. Expected figures are read from the stand-in's live market.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingJobsTest {
    /**
     * Each test assigns this from Host.launch() first. Every helper that uses host therefore needs
     * a test that has already logged in.
     */
    private Host host;

    // ------------------------------------------------------------------ buy / sell

    @Test
    public void buyFromHeaderShowsLimitAndBookAndReachesStandIn() {
        // Launches the main activity and logs in. The returned host gives access to the activity,
        // its fragments and its alerts.
        host = Host.launch().loginToMain("DEMO", "demo123");
        host.tapBar(R.id.textView_buy);
        // form(false) lets the UI settle, then returns the buy-mode order form.
        BuySellFragment form = form(false);
        View root = form.getView();
        pick(root, "PM001R");
        enterStock(root, "TLKO");
        Object acct = account("PM001R");
        // A lot is 100 shares. best(stock, 0)[0] is the top price of side 0, the bid side, whose
        // orders are buys.
        long lot = 100, bid = best("TLKO", 0)[0];
        // The first order book row should read: lots at the best bid, bid price, best offer price,
        // lots at the best offer. Index 2 of best() is the lot count.
        assertEquals(num(best("TLKO", 0)[2]) + " " + num(bid) + " " + num(best("TLKO", 1)[0]) + " " + num(best("TLKO", 1)[2]),
                row((ListView) root.findViewById(R.id.listView_orderBook), 0));

        // This counts the account's orders before sending, so the test can prove that exactly one
        // order was added.
        int before = orders(acct).size();
        // Both figures are floored because the summary works from whole amounts.
        double limit = Math.floor((Double) call(market(), "buyLimit", acct)), cash = Math.floor((Double) call(market(), "buyCash", acct));
        // The stock value is the price times 2 lots times 100 shares. For example, a bid of 3,000
        // gives 600,000; with a fee rate of 0.0015 the fee is 900, so the payable is 600,900.
        double fee = (Double) field(acct, "feeBuy"), value = bid * 2 * lot;
        setText(root, R.id.editText_price, String.valueOf(bid));
        setText(root, R.id.editText_volumeLot, "2");
        // The limit lots ignore the fee, but the cash lots first take the fee out of the cash. For
        // example, cash 1,003,000 at fee 0.003 leaves 1,000,000; at a bid of 3,000 a lot costs
        // 300,000, so the result is 3 lots (3.33 floored).
        assertEquals("Max Buy " + num(Math.floor(limit / (bid * lot))) + " Lots (Cash " + num(Math.floor(Math.floor(cash / (fee + 1)) / (bid * lot))) + " Lots)",
                row(root.findViewById(R.id.listView_buySellSummary), 0));
        assertEquals("Payable " + num(value + value * fee), row(root.findViewById(R.id.listView_buySellSummary), 3));

        // Execute only opens the confirmation panel. No order reaches the market until
        // button_conExe is tapped.
        root.findViewById(R.id.button_buySellExecute).performClick();
        assertEquals("Account PM001R | Stock TLKO | Price " + num(bid) + " | Volume (Lot) 2 | Stock Value " + num(value) + " | Trans Fee " + num(value * fee)
                + " | Payable " + num(value + value * fee) + " | Market Regular | Order Valid Day", rows(root.findViewById(R.id.listView_confirmation)));
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Order Sent\nPlease Check Order List!", host.awaitAlert("Success"));
        List<?> placed = orders(acct);
        assertEquals(before + 1, placed.size());
        // The newest order is the last one in the account's list.
        Object o = placed.get(placed.size() - 1);
        // Side 0 is a buy. Status 1 is the status that the order list later shows as OPEN.
        assertEquals("TLKO 0 " + bid + " 2 1", field(o, "stock") + " " + field(o, "side") + " " + field(o, "price") + " " + field(o, "lots") + " " + field(o, "status"));
        // the call counter moved on the account's PIN session (the one the next order is signed with)
        assertEquals(1, StockData.pinSessionsByAccount.get("PM001R").getCallCount());
    }

    @Test
    public void orderFormRefusesIncompleteOrdersAndStandInRefusesPastLimit() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        host.tapBar(R.id.textView_buy);
        BuySellFragment form = form(false);
        View root = form.getView(), execute = root.findViewById(R.id.button_buySellExecute);
        // This counts every order held by the market, not only this account's, so a refused form
        // must leave the total unchanged.
        int sent = ((Map<?, ?>) field(market(), "orders")).size();
        execute.performClick();
        assertEquals("Select Trading Account", host.awaitAlert("Error!"));
        pick(root, "PM001R");
        execute.performClick();
        assertEquals("Select Stock Code", host.awaitAlert("Error!"));
        enterStock(root, "BKSA");
        execute.performClick();
        assertEquals("Input Price", host.awaitAlert("Error!"));
        // The best offer price is used so the price field holds a real book price.
        long price = best("BKSA", 1)[0];
        setText(root, R.id.editText_price, String.valueOf(price));
        execute.performClick();
        assertEquals("Input Volume", host.awaitAlert("Error!"));
        // None of the refusals above opens the confirmation panel.
        assertEquals(View.GONE, root.findViewById(R.id.linearLayout_confirmation).getVisibility());
        assertEquals(sent, ((Map<?, ?>) field(market(), "orders")).size());

        // one lot past what the limit buys: the stand-in refuses it with its reason
        Object acct = account("PM001R");
        // This is the unfloored limit. The refusal message rounds it, while the lot count below
        // floors the quotient.
        double limit = (Double) call(market(), "buyLimit", acct);
        // The lot count is the most lots the limit covers with the buy fee included, plus one. For
        // example, a limit of 10,000,000 at price 5,000 and fee 0.002 costs 501,000 a lot; that
        // covers 19 lots (19.96 floored), so the order asks for 20.
        long lots = (long) Math.floor(limit / (price * 100 * (1 + (Double) field(acct, "feeBuy")))) + 1;
        setText(root, R.id.editText_volumeLot, String.valueOf(lots));
        execute.performClick();
        root.findViewById(R.id.button_conExe).performClick();
        // Math.round is applied to the raw limit, so the message can show a value one above the
        // floored figure used for the summary.
        assertEquals("Not enough trading limit: " + Math.round(limit) + " available", host.awaitAlert("Trading App"));
        Object o = orders(acct).get(orders(acct).size() - 1);
        // The market still records the refused order, with status 0.
        assertEquals("BKSA " + lots + " 0", field(o, "stock") + " " + field(o, "lots") + " " + field(o, "status"));
        // Unlike the accepted buy in the first test, which leaves the call counter at 1, the
        // refused order leaves it at 0.
        assertEquals(0, StockData.pinSessionsByAccount.get("PM001R").getCallCount());
    }

    @Test
    public void sellPrefilledFromAnotherScreenShowsSellableLotsAndReachesStandIn() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        // This is the best offer on BKSA. It is later compared with the prefilled price field and
        // the stored order.
        long price = best("BKSA", 1)[0];
        // The arguments here open the order form in sell mode; form(true) below relies on that.
        host.main.showTradeOrder(2, "BKSA", price); // as the quote board's order book does on a tap
        BuySellFragment form = form(true);
        View root = form.getView();
        // The prefilled stock code shows up asynchronously, so the test waits for it before
        // reading the price field.
        assertTrue(host.await(() -> text(root, R.id.textView_stockCode).equals("BKSA"), 5000));
        assertEquals(String.valueOf(price), text(root, R.id.editText_price));
        pick(root, "PM001R");
        Object acct = account("PM001R");
        // sellable returns shares. The summary shows whole lots, so 250 shares appear as Max Sell
        // 2 Lots through integer division.
        long sellable = (Long) call(market(), "sellable", acct, "BKSA");
        assertTrue(host.await(() -> row(root.findViewById(R.id.listView_buySellSummary), 0).equals("Max Sell " + num(sellable / 100) + " Lots"), 5000));
        setText(root, R.id.editText_volumeLot, "1");
        root.findViewById(R.id.button_buySellExecute).performClick();
        // The confirmation title is the only visible sign that the confirmation is for a sell
        // rather than a buy.
        assertEquals("Sell Confirmation", text(root, R.id.textView_confirmTitle));
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Order Sent\nPlease Check Order List!", host.awaitAlert("Success"));
        Object o = orders(acct).get(orders(acct).size() - 1);
        // Side 1 is a sell, and status 1 means it was accepted as open.
        assertEquals("BKSA 1 " + price + " 1 1", field(o, "stock") + " " + field(o, "side") + " " + field(o, "price") + " " + field(o, "lots") + " " + field(o, "status"));
    }

    @Test
    public void sellFormWithoutPinShowsStockValueAndSellFee() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        long price = best("BKSA", 1)[0];
        host.main.showTradeOrder(2, "BKSA", price);
        View root = form(true).getView();
        assertTrue(host.await(() -> text(root, R.id.textView_stockCode).equals("BKSA"), 5000));
        // The account is picked with a null PIN. The summary must still work out the stock value
        // and fee from the price and lots alone.
        host.pickAccount(root, indexOf("PM001R"), null);
        setText(root, R.id.editText_price, String.valueOf(price));
        setText(root, R.id.editText_volumeLot, "2");
        // The 100.0 makes the value a double. For example, price 5,000 with 2 lots gives
        // 1,000,000, and a sell fee rate of 0.003 then gives a fee of 3,000.
        double value = price * 2 * 100.0, fee = (Double) field(account("PM001R"), "feeSell");
        assertEquals("Stock Value " + num(value), row(root.findViewById(R.id.listView_buySellSummary), 1));
        assertEquals("Trans Fee " + num(value * fee), row(root.findViewById(R.id.listView_buySellSummary), 2));
    }

    // ------------------------------------------------------------------ order list, amend, withdraw

    @Test
    public void orderListShowsStatusesAndAmendsAndWithdrawsAnOpenOrder() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        Object a = account("PM001R");
        long bid = best("BKSA", 0)[0];
        // A buy at the best bid joins the queue rather than trading, so this order stays open.
        Object open = call(market(), "placeOrder", a, "BKSA", "RG", 0, bid, 3L, 0, "another device");
        // A buy at the best offer price is expected to match at once; the MATCH row check below
        // relies on that.
        Object done = call(market(), "placeOrder", a, "TLKO", "RG", 0, best("TLKO", 1)[0], 1L, 0, "another device");
        OrderListFragment screen = orderList("PM001R");
        ListView list = screen.getView().findViewById(R.id.listView_order);
        // After the price, the counts read 3 3 0 for the open order and 1 0 1 for the matched one.
        // The first assertion argument prints every row if the check fails.
        assertTrue(rows(list), row(list, rowOf(list, open)).matches("BKSA B .* " + num(bid) + " 3 3 0 RG OPEN"));
        assertTrue(row(list, rowOf(list, done)).endsWith(" 1 0 1 RG MATCH"));

        // amend: long press selects the open order, the form comes prefilled, the new price and lots are confirmed
        View root = screen.getView();
        // This selects the open order, which enables the amend and withdraw buttons used next.
        longPress(list, rowOf(list, open));
        root.findViewById(R.id.button_amend).performClick();
        // The amend form is prefilled with the order's current price and lots.
        assertEquals(String.valueOf(bid) + " 3", text(root, R.id.editText_amendPrice) + " " + text(root, R.id.editText_amendLot));
        // The bid is read again after the orders above were placed, so the new price is 25 below
        // the current best bid, not necessarily below the bid used earlier.
        long lower = best("BKSA", 0)[0] - 25;
        setText(root, R.id.editText_amendPrice, String.valueOf(lower));
        setText(root, R.id.editText_amendLot, "2");
        root.findViewById(R.id.button_amendSub).performClick();
        // The confirmation shows the old value next to the new one for both price and volume.
        assertEquals("Stock Code BKSA | Action BUY | Price " + num(bid) + " -> " + num(lower) + " | Volume 3 -> 2 Lot(s)",
                rows(root.findViewById(R.id.listView_confirmation)));
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Amend Order Sent! Order List Will be Reloaded Soon!", host.awaitAlert("Complete"));
        Object amended = orders(a).get(orders(a).size() - 1);
        // An amend adds a new order. The original takes status 3 (shown as AMEND), and the newest
        // order carries the new price and lots with status 1.
        assertEquals("3 " + lower + " 2 1", field(open, "status") + " " + field(amended, "price") + " " + field(amended, "lots") + " " + field(amended, "status"));
        // The list only shows the new order after a reload, so the test waits for its row and for
        // loading to end before reading rows.
        assertTrue(host.await(() -> rowOf(list, amended) >= 0 && !screen.isOrderListLoading(), 10000));
        assertTrue(row(list, rowOf(list, open)).endsWith(" AMEND"));
        assertTrue(row(list, rowOf(list, amended)).matches("BKSA B .* " + num(lower) + " 2 2 0 RG OPEN"));

        // withdraw the amended one
        longPress(list, rowOf(list, amended));
        root.findViewById(R.id.button_withdraw).performClick();
        assertEquals("BKSA BUY 2 Lot(s) @ " + num(lower), rows(root.findViewById(R.id.listView_confirmation)));
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Withdraw Order(s) Complete, Order List Will be Reloaded Soon", host.awaitAlert("Withdraw"));
        // Withdrawing sets status 5, which the list shows as WITHDRAWN after its reload.
        assertEquals(5, field(amended, "status"));
        assertTrue(host.await(() -> !screen.isOrderListLoading() && row(list, rowOf(list, amended)).endsWith(" WITHDRAWN"), 10000));
    }

    @Test
    public void amendAndWithdrawAreRefusedOnceTheOrderIsNoLongerOpen() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        Object a = account("PM001R");
        long bid = best("BKSA", 0)[0];
        Object first = call(market(), "placeOrder", a, "BKSA", "RG", 0, bid, 1L, 0, "another device");
        Object second = call(market(), "placeOrder", a, "BKSA", "RG", 0, bid, 2L, 0, "another device");
        OrderListFragment screen = orderList("PM001R");
        View root = screen.getView();
        ListView list = root.findViewById(R.id.listView_order);
        // each is withdrawn from elsewhere while the screen still shows it open
        call(market(), "withdraw", a, field(first, "orderId"), null);
        assertTrue(row(list, rowOf(list, first)).endsWith(" OPEN"));
        longPress(list, rowOf(list, first));
        root.findViewById(R.id.button_withdraw).performClick();
        root.findViewById(R.id.button_conExe).performClick();
        // The failed withdraw triggers a reload, after which the row reflects the market's
        // WITHDRAWN status.
        assertEquals("Withdraw Order Failed!\nWithdrawn Order, Order List Will be Reloaded Soon", host.awaitAlert("Error"));
        assertTrue(host.await(() -> !screen.isOrderListLoading() && row(list, rowOf(list, first)).endsWith(" WITHDRAWN"), 10000));

        call(market(), "withdraw", a, field(second, "orderId"), null);
        // This count proves that a refused amend adds no replacement order.
        int count = orders(a).size();
        longPress(list, rowOf(list, second));
        root.findViewById(R.id.button_amend).performClick();
        // Only the lots are changed; the price stays prefilled.
        setText(root, R.id.editText_amendLot, "1");
        root.findViewById(R.id.button_amendSub).performClick();
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Amend Order Failed!\nWithdrawn Order, Order List Will be Reloaded Soon", host.awaitAlert("Error"));
        assertEquals(count, orders(a).size());
        assertTrue(host.await(() -> !screen.isOrderListLoading() && row(list, rowOf(list, second)).endsWith(" WITHDRAWN"), 10000));
    }

    // ------------------------------------------------------------------ trade list

    @Test
    public void tradeListShowsTheAccountsDoneTrades() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        Object a = account("PM001R");
        // A buy at the best offer and, on the next line, a sell at the best bid each trade at
        // once, so the account gets fills to list.
        call(market(), "placeOrder", a, "TLKO", "RG", 0, best("TLKO", 1)[0], 1L, 0, "another device");
        call(market(), "placeOrder", a, "BKSA", "RG", 1, best("BKSA", 0)[0], 1L, 0, "another device");
        host.openMenu("Orders");
        // Tab 1 of the Orders menu is the trade list.
        TradeFragment screen = (TradeFragment) host.tab(1);
        View root = screen.getView();
        pick(root, "PM001R");
        ListView list = root.findViewById(R.id.listView_trade);
        // This is the account's own list, read once. The wait below compares the row count with
        // its live size.
        List<?> fills = (List<?>) field(a, "fills");
        assertTrue(host.await(() -> list.getAdapter().getCount() == fills.size(), 10000));
        StringBuilder expected = new StringBuilder();
        double buy = 0, sell = 0;
        for (Object f : fills) {
            Object t = field(f, "trade");
            // The fee is rounded to a whole amount before formatting. The value is the price times
            // the lots times 100 shares.
            long price = (Long) field(t, "price"), lots = (Long) field(t, "lots"), fee = Math.round((Double) field(f, "fee"));
            double value = price * lots * 100.0;
            boolean isBuy = (Integer) field(f, "bs") == 0;
            // The buy total adds the fee and the sell total subtracts it, so fees always count
            // against the user.
            if (isBuy) buy += value + fee; else sell += value - fee;
            // Each expected row reads: time, stock, side, price, lots, trade id, value, fee, and
            // net amount. Rows are joined with " | " to match rows().
            expected.append(expected.length() == 0 ? "" : " | ").append(field(t, "time")).append(' ').append(field(t, "stock")).append(isBuy ? " BUY " : " SELL ")
                    .append(num(price)).append(' ').append(lots).append(' ').append(field(t, "id")).append(' ').append(num(value)).append(' ')
                    .append(num(fee)).append(' ').append(num(isBuy ? value + fee : value - fee));
        }
        assertEquals(expected.toString(), rows(list));
        // Only one of the two footers is visible, depending on the layout used, so the totals are
        // read from whichever one is showing.
        View footer = root.findViewById(R.id.linearLayout_narrowFooter).getVisibility() == View.VISIBLE
                ? root.findViewById(R.id.linearLayout_narrowFooter) : root.findViewById(R.id.linearLayout_wideFooter);
        // The net figure is sell minus buy, so it is negative under the Net Buy label. For
        // example, buy 501,500 and sell 499,000 give Net Buy with -2,500.
        assertEquals(num(buy) + " " + num(sell) + (buy > sell ? " Net Buy: " : " Net Sell: ") + num(sell - buy), String.join(" ", Host.texts(footer)));
    }

    // ------------------------------------------------------------------ order tracking

    @Test
    public void orderTrackingShowsTheQueueAheadAndMovesAsOrdersAheadMatch() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        long bid = best("TLKO", 0)[0];
        // Another account queues 3 lots at the same bid first, so the order placed next has lots
        // ahead of it.
        call(market(), "placeOrder", account("PM001M"), "TLKO", "RG", 0, bid, 3L, 0, "another account");
        Object mine = call(market(), "placeOrder", account("PM001R"), "TLKO", "RG", 0, bid, 2L, 0, "another device");
        // The tracking tab only gets its tracking codes from a loaded order list.
        orderList("PM001R"); // the order list hands the tracking codes of the open orders on
        // Tab 2 of the Orders menu is order tracking.
        OrderTrackingFragment screen = (OrderTrackingFragment) host.tab(2);
        ListView queue = screen.getView().findViewById(R.id.listView_orderQueue);
        // The row must match exactly: time, stock, side, price, lots, then the number of lots
        // queued ahead.
        String expected = field(mine, "time") + " TLKO B " + num(bid) + " 2 ";
        // lotsAhead is computed again on every poll, so the check follows the market while the
        // screen catches up.
        assertTrue(rows(queue), host.await(() -> rowOfTrack(queue, expected + num(lotsAhead(mine))) >= 0, 10000));

        // a seller elsewhere takes one lot from the head of the queue
        long before = lotsAhead(mine);
        // A one-lot sell at the bid matches the head of the queue. For example, 3 lots ahead
        // become 2.
        call(market(), "placeOrder", account("PM002S"), "TLKO", "RG", 1, bid, 1L, 0, "another investor");
        assertTrue(rows(queue), host.await(() -> rowOfTrack(queue, expected + num(before - 1)) >= 0, 10000));
    }

    // ------------------------------------------------------------------ conditional orders

    @Test
    public void conditionalOrderIsListedAndPlacesItsOrderOnlyWhileActiveAndItsConditionHolds() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        ConditionalOrderFragment screen = conditionalOrders("PM001R");
        View root = screen.getView();
        ListView list = root.findViewById(R.id.listView_conditionalOrder);
        Object a = account("PM001R");
        // p is the best TLKO offer. It is used both as the order price and as the trigger price.
        long p = best("TLKO", 1)[0];
        // The last done price must start below p, or the condition LAST DONE >= p would hold at
        // once and the order would be placed before the test checks it.
        if (last("TLKO") >= p) // another investor sells at the bid, so the last done is below the offer again
            call(market(), "placeOrder", account("PM002S"), "TLKO", "RG", 1, best("TLKO", 0)[0], 1L, 0, "another investor");
        assertTrue(last("TLKO") < p);

        // buy 1 lot at p once LAST DONE >= p
        fillConditional(root, true, "TLKO", p, 1);
        // editText_double1 holds the condition price.
        setText(root, R.id.editText_double1, String.valueOf(p));
        root.findViewById(R.id.button_executeOrder).performClick();
        assertEquals("Account PM001R | Stock TLKO | Price " + num(p) + " | Volume (Lot) 1 | | CONDITION | Price LAST DONE >= " + num(p) + " | Volume NONE",
                rows(root.findViewById(R.id.listView_confirmation)));
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Submit Conditional Order Complete, Order List Will be Reloaded Soon", host.awaitAlert("Success"));
        List<?> conds = (List<?>) field(a, "conds");
        Object cond = conds.get(conds.size() - 1);
        // These are the stored fields: condition code, condition price, order price, volume, side
        // 0 (a buy) and active 1.
        assertEquals("0000 " + p + " " + p + " 1 0 1", field(cond, "condition") + " " + field(cond, "condPrice") + " " + field(cond, "price") + " "
                + field(cond, "volume") + " " + field(cond, "bs") + " " + field(cond, "active"));
        String shown = "TLKO BUY " + num(p) + " 1 ";
        assertTrue(rows(list), host.await(() -> rowStarting(list, shown) >= 0, 10000));
        // The Active column, set in the column preferences, ends the row, so Yes here means the
        // order is active.
        assertTrue(row(list, rowStarting(list, shown)).endsWith(" Yes"));

        // deactivated, it shows so; then the market reaches its price
        condAction(root, list, rowStarting(list, shown), R.id.button_deactivate);
        assertEquals("Order(s) Activation/Deactivation Complete, Order List Will be Reloaded Soon", host.awaitAlert("Success"));
        // The market object itself records the deactivation, not just the screen.
        assertEquals(0, field(cond, "active"));
        assertTrue(host.await(() -> rowStarting(list, shown) >= 0 && row(list, rowStarting(list, shown)).endsWith(" No"), 10000));
        // A buy at p against the best offer trades, so the last done reaches p while the
        // conditional order is inactive.
        call(market(), "placeOrder", account("PM002S"), "TLKO", "RG", 0, p, 1L, 0, "another investor");

        // activated, it places its order at once
        condAction(root, list, rowStarting(list, shown), R.id.button_activate);
        assertEquals("Order(s) Activation/Deactivation Complete, Order List Will be Reloaded Soon", host.awaitAlert("Success"));
        root.findViewById(R.id.imageView_refresh).performClick();
        assertTrue(host.await(() -> !screen.isActionVisible() && rowStarting(list, shown) >= 0 && row(list, rowStarting(list, shown)).endsWith(" No"), 10000));
        longPress(list, rowStarting(list, shown));
        // A long press fills the confirmation list with the order's details. Its fourth " |
        // "-separated item is the status.
        assertEquals("Order Executed", rows(root.findViewById(R.id.listView_confirmation)).split(" \\| ")[3].replace("Status ", ""));
    }

    @Test
    public void conditionalOrderFormChecksVolumeAndTimeConditionsAndDeletion() {
        host = Host.launch().loginToMain("DEMO", "demo123");
        ConditionalOrderFragment screen = conditionalOrders("PM001R");
        View root = screen.getView(), execute = root.findViewById(R.id.button_executeOrder);
        List<?> conds = (List<?>) field(account("PM001R"), "conds");
        int before = conds.size();
        // The form is opened in price/volume mode with nothing filled, so the first refusal is
        // about the stock code.
        root.findViewById(R.id.imageView_add).performClick();
        root.findViewById(R.id.button_priceVol).performClick();
        execute.performClick();
        assertEquals("Please Select Stock Code!", host.awaitAlert("Error!"));
        root.findViewById(R.id.button_cancel).performClick();
        // The alert opens the stock code panel. It has to close before fillConditional taps the
        // stock field.
        host.run(300); // the code panel the alert opened closes before the user taps the stock field
        // Passing 0 for price and lots leaves those fields empty, which produces the next refusal.
        fillConditional(root, true, "BKSA", 0, 0);
        execute.performClick();
        assertEquals("Please Input Price!", host.awaitAlert("Error!"));
        setText(root, R.id.editText_price, "9000");
        execute.performClick();
        assertEquals("Please Input Volume!", host.awaitAlert("Error!"));
        setText(root, R.id.editText_volumeLot, "2");
        execute.performClick();
        assertEquals("Please Input Price Condition!", host.awaitAlert("Error!"));
        setText(root, R.id.editText_double1, "99000");
        ((android.widget.Spinner) root.findViewById(R.id.spinner_condition2)).setSelection(2); // BEST OFFER
        ((android.widget.Spinner) root.findViewById(R.id.spinner_symbol2)).setSelection(1);    // <=
        execute.performClick();
        assertEquals("Please Input Volume Condition!", host.awaitAlert("Error!"));
        assertEquals(View.GONE, root.findViewById(R.id.linearLayout_confirmation).getVisibility());
        // None of the refusals stored a conditional order.
        assertEquals(before, conds.size());

        // last done at least 99,000 while the best offer holds at most 100 lots
        setText(root, R.id.editText_double2, "100");
        execute.performClick();
        assertTrue(rows(root.findViewById(R.id.listView_confirmation)).endsWith("| CONDITION | Price LAST DONE >= 99,000 | Volume BEST OFFER <= 100"));
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Submit Conditional Order Complete, Order List Will be Reloaded Soon", host.awaitAlert("Success"));
        Object byVolume = conds.get(conds.size() - 1);
        // These are the stored condition code, price condition and volume condition.
        assertEquals("000111 99000 100", field(byVolume, "condition") + " " + field(byVolume, "condPrice") + " " + field(byVolume, "condVolume"));

        // a time condition: the last day offered, 23:59
        fillConditional(root, false, "BKSA", 8975, 3);
        android.widget.Spinner date = root.findViewById(R.id.spinner_dateCondition);
        // The last entry in the date spinner is the latest day the form offers.
        date.setSelection(date.getCount() - 1);
        ((android.widget.Spinner) root.findViewById(R.id.spinner_hourCondition)).setSelection(23);
        ((android.widget.Spinner) root.findViewById(R.id.spinner_minuteCondition)).setSelection(59);
        execute.performClick();
        // The shown text of the selected date is read back, so the test does not have to work out
        // which days the spinner holds.
        String day = date.getSelectedItem().toString();
        assertTrue(rows(root.findViewById(R.id.listView_confirmation)).endsWith("| CONDITION | Date " + day + " | Time 23:59"));
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Submit Conditional Order Complete, Order List Will be Reloaded Soon", host.awaitAlert("Success"));
        Object byTime = conds.get(conds.size() - 1);
        // The shown date is parsed with a US-locale day-name pattern and written in the
        // month-day-year form the market stores; the time gains ":00" seconds.
        assertEquals("10 " + java.time.LocalDate.parse(day, java.time.format.DateTimeFormatter.ofPattern("EEEE, dd MMM yyyy", java.util.Locale.US))
                        .format(java.time.format.DateTimeFormatter.ofPattern("MM-dd-yyyy")) + " 23:59:00",
                field(byTime, "condition") + " " + field(byTime, "placeTime"));

        // both deleted at once
        ListView list = root.findViewById(R.id.listView_conditionalOrder);
        // Both new orders only appear after the list reloads, hence the wait for both rows.
        assertTrue(rows(list), host.await(() -> rowStarting(list, "BKSA BUY 9,000 2 ") >= 0 && rowStarting(list, "BKSA BUY 8,975 3 ") >= 0, 10000));
        // The long press starts a selection with one order, and the plain click below adds the
        // second, so a single delete covers both.
        longPress(list, rowStarting(list, "BKSA BUY 9,000 2 "));
        click(list, rowStarting(list, "BKSA BUY 8,975 3 "));
        root.findViewById(R.id.button_delete).performClick();
        root.findViewById(R.id.button_conExe).performClick();
        assertEquals("Order(s) Deletion Complete, Order List Will be Reloaded Soon", host.awaitAlert("Success"));
        // Both deletions bring the count back to where it started.
        assertEquals(before, conds.size());
        assertTrue(host.await(() -> !screen.isActionVisible() && rowStarting(list, "BKSA BUY ") < 0, 10000));
    }

    // ------------------------------------------------------------------ helpers: screens

    private BuySellFragment form(boolean sell) {
        // The form fragment may attach over the next frames, so the UI is allowed to settle before
        // the search.
        host.run(200);
        // There can be more than one order form; the first one whose mode matches is returned.
        for (BuySellFragment f : host.fragments(BuySellFragment.class)) if (f.isSellMode() == sell) return f;
        throw new AssertionError("no order form");
    }

    private void enterStock(View root, String code) {
        // A tap on the code field opens the stock code panel.
        root.findViewById(R.id.textView_stockCode).performClick();
        host.run(300); // the panel opens over the next frames before the user types
        setText(root, R.id.editText_stockCode, code);
        // Cancel closes the panel and keeps the typed code; the order book loading after this
        // confirms the code was taken.
        root.findViewById(R.id.button_cancel).performClick();
        assertTrue("no order book", host.await(() -> ((ListView) root.findViewById(R.id.listView_orderBook)).getAdapter().getCount() > 0, 10000));
        // Extra frames let the screen settle after the book loads, so later reads see the finished
        // state.
        host.run(300);
    }

    /** Orders, tab 1: picks the account with its PIN and waits for its orders. */
    private OrderListFragment orderList(String account) {
        host.openMenu("Orders");
        // Tab 0 of the Orders menu is the order list.
        OrderListFragment screen = (OrderListFragment) host.tab(0);
        pick(screen.getView(), account);
        // Order rows should only be read after loading ends.
        assertTrue(host.await(() -> !screen.isOrderListLoading(), 10000));
        return screen;
    }

    /** The account header of a form or an Orders screen: picks the account with its PIN. */
    private void pick(View root, String account) {
        // Picks the account at its position in StockData.accounts and enters PIN 123456.
        host.pickAccount(root, indexOf(account), "123456");
        // The header only shows "ACCOUNT (" once the account is taken, so that text marks success.
        assertTrue("account " + account + " not selected", host.await(() -> text(root, R.id.textView_accountId).startsWith(account + " ("), 10000));
    }

    /** The row of a list that shows this stand-in order's exchange number, or -1. */
    private static int rowOf(ListView list, Object order) {
        // Padding both the row and the id with spaces matches whole words only, so id 12 does not
        // match a row that contains 123.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ((" " + row(list, i) + " ").contains(" " + field(order, "jsxId") + " ")) return i;
        return -1;
    }

    /** Orders, tab 4, with the columns a user picked in its settings: picks the account with its PIN. */
    private ConditionalOrderFragment conditionalOrders(String account) {
        // The columns are saved with commit before the screen opens, so it already shows the
        // Active column that the row checks rely on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.main).edit().putString("CONDORDER.COLS", "B/S,Price,Volume,Active").commit();
        host.openMenu("Orders");
        ConditionalOrderFragment screen = (ConditionalOrderFragment) host.tab(3);
        pick(screen.getView(), account);
        // A hidden action bar means the screen has finished its load.
        assertTrue(host.await(() -> !screen.isActionVisible(), 10000));
        return screen;
    }

    /** Opens the conditional order form in price/volume or date/time mode and fills stock, price and lots (0 leaves a field empty). */
    private void fillConditional(View root, boolean priceVolume, String stock, long price, long lots) {
        // Add is tapped only if the form is not already showing.
        if (root.findViewById(R.id.view_formConditional).getVisibility() != View.VISIBLE) root.findViewById(R.id.imageView_add).performClick();
        root.findViewById(priceVolume ? R.id.button_priceVol : R.id.button_dateTime).performClick();
        // The stock field is looked up inside the conditional form, so the click reaches that
        // form's field even if root holds other views with this id.
        root.findViewById(R.id.view_formConditional).findViewById(R.id.textView_stockCode).performClick();
        host.run(300);
        setText(root, R.id.editText_stockCode, stock);
        root.findViewById(R.id.button_cancel).performClick();
        // An empty string clears the field, so 0 can trigger an "Input" refusal.
        setText(root, R.id.editText_price, price == 0 ? "" : String.valueOf(price));
        setText(root, R.id.editText_volumeLot, lots == 0 ? "" : String.valueOf(lots));
    }

    /** Long-presses a conditional order to select it, taps the action and confirms it. */
    private void condAction(View root, ListView list, int row, int action) {
        longPress(list, row);
        root.findViewById(action).performClick();
        root.findViewById(R.id.button_conExe).performClick();
    }

    private static int rowStarting(ListView list, String text) {
        // Returns the first row that starts with the text, or -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i).startsWith(text)) return i;
        return -1;
    }

    private static int rowOfTrack(ListView list, String text) {
        // Unlike rowStarting, the whole row must match, so a stale lots-ahead count does not count
        // as found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i).equals(text)) return i;
        return -1;
    }

    private void longPress(ListView list, int position) {
        // The long-press listener is called directly, with a freshly built row view and the
        // position passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        // A short run lets the selection and the buttons it shows update.
        host.run(100);
    }

    private static int indexOf(String account) {
        // Positions follow StockData.accounts, the same order pickAccount uses. A missing account
        // fails the test.
        for (int i = 0; i < StockData.accounts.size(); i++) if (StockData.accounts.get(i).getAccountNumber().equals(account)) return i;
        throw new AssertionError("no account " + account);
    }

    /**
     * Replaces the field's whole text, so no earlier input is kept.
     */
    private static void setText(View root, int id, String s) { ((EditText) root.findViewById(id)).setText(s); }

    /** The texts of one row of a list, joined by spaces. */
    private static String row(View list, int i) { return Host.rows(list, " ").get(i).trim().replaceAll(" +", " "); }

    /** Every row of a list, joined by " | ". */
    private static String rows(View list) { return String.join(" | ", Host.rows(list, " ")).replaceAll(" +", " "); }

    // ------------------------------------------------------------------ helpers: the stand-in's state

    private static List<?> orders(Object account) { return (List<?>) field(account, "orders"); }

    /** Lots still queued before this order at its price (the stand-in's price-time queue). */
    private static long lotsAhead(Object order) {
        // Sums the lots still left on open orders (status 1) with the same track key and a lower
        // jsxId, meaning orders queued earlier.
        long lots = 0;
        // Locking the market object keeps this read from interleaving with other code that locks
        // the same object.
        synchronized (market()) {
            for (Object o : (List<?>) ((Map<?, ?>) field(market(), "tracks")).get(call(order, "track")))
                if ((Integer) field(o, "status") == 1 && (Long) field(o, "jsxId") < (Long) field(order, "jsxId")) lots += (Long) call(o, "left");
        }
        return lots;
    }

    /**
     * Returns the last done price from the stock's regular-board quote.
     */
    private static long last(String stock) { return (Long) field(call(market(), "quote", stock, "RG"), "last"); }

    /** The best level of one side of a stock's regular board: {price, orders, lots}. */
    private static long[] best(String stock, int side) {
        // Returns the level map for one side: 0 for bids, 1 for offers.
        Map<?, ?> levels = (Map<?, ?>) call(market(), "levels", stock, "RG", side);
        // The first entry is taken as the best level, so the map's iteration order must put the
        // best price first. An empty side throws.
        Map.Entry<?, ?> e = levels.entrySet().iterator().next();
        long[] l = (long[]) e.getValue();
        // The map key is the price; the value array holds the order count and the lot count, in
        // that order.
        return new long[]{(Long) e.getKey(), l[0], l[1]};
    }
}
