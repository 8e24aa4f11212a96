// Stand-in for the broker's trading back end and the exchange behind its market-data feed (neither can be had
// here). Holds what stubs/standin/data.json describes (users, accounts, stocks, brokers, resting orders) and the
// live state built from it: order books matched by price and time, trades, quotes, trade books, broker figures,
// indices, cash and holdings, conditional orders and price alerts. TradingServer (HTTP) and FeedServer (TCP) share
// one instance; every change is handed to the listeners as a Change so the feed pushes it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Market {
    public static final String DEFAULT_DATA = "stubs/standin/data.json";
    /** The app's own salt constant (FormatUtil.signRequest); used as is, nothing decoded. */
    static final String SALT = "SIGNING_SALT_PLACEHOLDER";
    static final String[] BOARDS = {"RG", "NG", "TN"};

    // ---- shapes of the data file (Gson fills them by field name) ----
    static final class User { String id, password, name, passwordMessage = "", chartLink; boolean passwordExpired;
        Map<String, String> workspaces = new LinkedHashMap<>(); transient String passHash, firebaseId; }
    static final class Bank { String account, underName, bankName, branch, bankAccType; int isDefault; }
    static final class Holding { String stock; long shares; double average; }
    static final class Account { String id, user, type, name, email, pin, investor = "D"; double cash, marginLimit, feeBuy, feeSell;
        long pointsOpening, pointsRedeemed; boolean suspended; List<Bank> banks = new ArrayList<>(); List<Holding> holdings = new ArrayList<>();
        transient String pinHash; transient double todayNet, tradedValue; transient Map<String, Holding> pos;
        transient List<Order> orders; transient List<Fill> fills; transient List<Cond> conds; transient List<Withdrawal> withdrawals;
        boolean sharia() { return type.contains("Syariah"); }
        boolean margin() { return type.equals("Margin") || type.equals("Day Trade"); } }
    static final class Report { int year, period; String date; double asset, liability, revenue, grossProfit, operatingProfit, pretax, netProfit, netInterest, afterProvision; }
    static final class Stock { String code, name, sector, subSector = "", board = "main", remark = ""; int lot = 100, status; long prev, shares, maxLots = 50000;
        boolean sharia, marginable, shortSell, preOp, dayTrade, isFinance; List<String> notes = new ArrayList<>(); List<long[]> bars = new ArrayList<>();
        List<Report> reports = new ArrayList<>(); JsonObject profile = new JsonObject(); }
    static final class Index { String name; double prev; JsonElement members; transient Set<String> codes; transient double high, low, last; }
    static final class Data { JsonObject broker; String feedChoice = ""; List<User> users; List<Account> accounts; List<Stock> stocks; List<JsonArray> brokers, book;
        List<Index> indices; JsonArray regional, currencies, contact, research, corpActions; JsonObject appSetting, taxForms, resources; }

    // ---- live state ----
    static final class Quote { long prev, open, high, low, last, volume, value, fBuyVal, fBuyVol, fSellVal, fSellVol; int freq; }
    static final class Order { String orderId, broker, investor, stock, board, time, note = "", source = ""; long jsxId, price, lots, matched, epoch;
        int side, status, expiry; Account acct; double amount, fee;
        long left() { return lots - matched; }
        String track() { return stock + "." + board + "." + (side == 0 ? "B" : "O") + "." + price; } }
    static final class Trade { String id, time, stock, board; long epoch, price, lots, prev; Order buy, sell; }
    static final class Fill { Trade trade; int bs; double fee; }
    static final class Cond { int id, bs, active = 1; String stock, board, condition, placeTime, status = "Not Executed", refId = "", created, executed, updated;
        long price, volume, condPrice, condVolume; Date at; Account acct; }
    static final class Withdrawal { String refId, account, requestDate, payDate, bankAccount, bankName, status = "Requested"; double amount; }
    static final class Notice { String id, user, type, stock; long price; boolean sent; }
    /** Rejection of a request: the code MenuHelper.getOrderErrorMessage knows, and a message. */
    static final class Reject extends Exception { final int code; Reject(int code, String msg) { super(msg); this.code = code; } }

    /** What one operation changed, for the feed: keys are "stock|board", "stock|board|side|price", "broker|board", "broker|stock". */
    static final class Change {
        final Set<String> quotes = new LinkedHashSet<>(), levels = new LinkedHashSet<>(), tradeBook = new LinkedHashSet<>(),
                brokerQuotes = new LinkedHashSet<>(), activity = new LinkedHashSet<>(), tracks = new LinkedHashSet<>();
        final List<Object[]> queue = new ArrayList<>(); // {"B"|"O"|"C", Order, lots at that moment}
        final List<Trade> trades = new ArrayList<>();
        boolean indices;
        boolean isEmpty() { return quotes.isEmpty() && levels.isEmpty() && queue.isEmpty() && trades.isEmpty() && tracks.isEmpty() && !indices; }
    }

    final Data data;
    final String brokerCode;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Stock> stocks = new TreeMap<>();
    final Map<String, Object[]> brokers = new LinkedHashMap<>(); // code -> {name, type}
    final Map<String, Quote> quotes = new HashMap<>();
    final Map<String, List<Order>> bids = new HashMap<>(), offers = new HashMap<>(), tracks = new HashMap<>();
    final Map<String, TreeMap<Long, long[]>> tradeBook = new HashMap<>(); // price -> {lots, freq}
    final Map<String, long[]> brokerQuote = new TreeMap<>(); // broker|board -> buyFreq, buyVal, buyVol, sellFreq, sellVal, sellVol
    final Map<String, long[]> activity = new TreeMap<>(); // broker|stock -> the 12 figures of feed types 18/20
    final Map<String, Order> orders = new HashMap<>();
    final List<Trade> tape = new ArrayList<>();
    final Map<String, List<Notice>> notices = new HashMap<>();
    final Map<String, List<JsonObject>> inbox = new HashMap<>();
    final List<JsonObject> taxRequests = new ArrayList<>();
    final List<Consumer<Change>> listeners = new CopyOnWriteArrayList<>();
    private final Timer timer;
    private long seq;
    private int condSeq, noticeSeq;

    public Market(Path dataFile) throws IOException {
        data = new Gson().fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), Data.class);
        brokerCode = data.broker.get("code").getAsString();
        for (User u : data.users) { u.passHash = md5(u.password); users.put(u.id.toUpperCase(), u); }
        for (Stock s : data.stocks) {
            stocks.put(s.code, s);
            for (String b : BOARDS) { Quote q = new Quote(); q.prev = s.prev; quotes.put(s.code + "|" + b, q); }
        }
        for (JsonArray b : data.brokers) brokers.put(b.get(0).getAsString(), new Object[]{b.get(1).getAsString(), b.get(2).getAsInt()});
        for (Account a : data.accounts) {
            a.pinHash = md5(a.pin); a.pos = new TreeMap<>(); a.orders = new ArrayList<>(); a.fills = new ArrayList<>(); a.conds = new ArrayList<>(); a.withdrawals = new ArrayList<>();
            for (Holding h : a.holdings) a.pos.put(h.stock, h);
            accounts.put(a.id, a);
        }
        for (Index x : data.indices) {
            x.codes = new LinkedHashSet<>();
            for (Stock s : stocks.values())
                if (x.members.isJsonArray() ? x.members.toString().contains("\"" + s.code + "\"") : x.members.getAsString().equals("*") || s.sharia) x.codes.add(s.code);
            x.high = x.low = x.last = x.prev;
        }
        // The resting orders of the other market members go in through the same matching, so crossing rows trade.
        Change ch = new Change();
        for (JsonArray r : data.book) {
            Order o = newOrder(null, r.get(0).getAsString(), r.size() > 6 ? r.get(6).getAsString() : "RG", r.get(1).getAsString().equals("B") ? 0 : 1,
                    r.get(2).getAsLong(), r.get(3).getAsLong(), 0);
            o.broker = r.get(4).getAsString(); o.investor = r.get(5).getAsString();
            match(o, ch);
        }
        recomputeIndices(ch);
        timer = new Timer("standin-conditions", true);
        timer.schedule(new TimerTask() { public void run() { synchronized (Market.this) { fire(new Change()); } } }, 1000, 1000);
    }

    // ---------------------------------------------------------------- helpers
    static String md5(String s) {
        try { return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    static String sign(String token, long count) { return md5(token + SALT + count); }
    static String fmt(Date d, String pattern) { return new SimpleDateFormat(pattern, Locale.US).format(d); }
    static String now(String pattern) { return fmt(new Date(), pattern); }
    /** The n-th business day from today (Saturday and Sunday skipped). */
    static Date businessDay(int n) {
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < n || c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY; ) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) i++;
        }
        return c.getTime();
    }
    /** Price fraction of the exchange for a price. */
    static long tick(long p) { return p < 200 ? 1 : p < 500 ? 2 : p < 2000 ? 5 : p < 5000 ? 10 : 25; }
    /** Auto-rejection limits around the previous close: {upper, lower}. */
    static long[] band(long prev) {
        double pct = prev <= 200 ? 0.35 : prev <= 5000 ? 0.25 : 0.20;
        long up = (long) Math.floor(prev * (1 + pct)), lo = (long) Math.ceil(prev * (1 - pct));
        up -= up % tick(up);
        if (lo % tick(lo) != 0) lo += tick(lo) - lo % tick(lo);
        return new long[]{up, Math.max(50, lo)};
    }
    Quote quote(String stock, String board) { return quotes.get(stock + "|" + board); }
    List<Order> side(String key, int side) { return (side == 0 ? bids : offers).computeIfAbsent(key, k -> new ArrayList<>()); }
    /** Price levels of one side, best first: price -> {orders, lots}. */
    LinkedHashMap<Long, long[]> levels(String stock, String board, int side) {
        LinkedHashMap<Long, long[]> m = new LinkedHashMap<>();
        for (Order o : side(stock + "|" + board, side)) { long[] l = m.computeIfAbsent(o.price, k -> new long[2]); l[0]++; l[1] += o.left(); }
        return m;
    }
    long bestPrice(String stock, String board, int side) { List<Order> l = side(stock + "|" + board, side); return l.isEmpty() ? 0 : l.get(0).price; }
    long bestLots(String stock, String board, int side) { long[] l = levels(stock, board, side).get(bestPrice(stock, board, side)); return l == null ? 0 : l[1]; }
    long lastOrPrev(String stock) { Quote q = quote(stock, "RG"); return q.last > 0 ? q.last : q.prev; }

    // ---------------------------------------------------------------- orders and matching
    private Order newOrder(Account a, String stock, String board, int side, long price, long lots, int expiry) {
        Order o = new Order();
        long n = ++seq;
        o.orderId = String.valueOf(100000 + n); o.jsxId = 2000000 + n; o.acct = a; o.stock = stock; o.board = board; o.side = side;
        o.price = price; o.lots = lots; o.expiry = expiry; o.epoch = System.currentTimeMillis(); o.time = now("HH:mm:ss");
        if (a != null) { o.broker = brokerCode; o.investor = a.investor; a.orders.add(o); }
        orders.put(o.orderId, o);
        return o;
    }

    /** Price-time matching of an incoming order against the other side; what is left rests in the book. */
    private void match(Order o, Change ch) {
        String key = o.stock + "|" + o.board;
        List<Order> opp = side(key, 1 - o.side);
        while (o.left() > 0 && !opp.isEmpty()) {
            Order top = opp.get(0);
            if (o.side == 0 ? top.price > o.price : top.price < o.price) break;
            long q = Math.min(o.left(), top.left());
            trade(o.side == 0 ? o : top, o.side == 0 ? top : o, top.price, q, ch);
            ch.queue.add(new Object[]{"C", top, 0L});
            if (top.left() == 0) { opp.remove(0); top.status = 2; }
            else ch.queue.add(new Object[]{top.side == 0 ? "B" : "O", top, top.left()}); // re-listed with what is left
            ch.levels.add(key + "|" + top.side + "|" + top.price);
            ch.tracks.add(top.track());
        }
        o.status = o.left() == 0 ? 2 : 1;
        if (o.left() > 0) {
            List<Order> own = side(key, o.side);
            int i = 0;
            while (i < own.size() && (o.side == 0 ? own.get(i).price >= o.price : own.get(i).price <= o.price)) i++;
            own.add(i, o);
            ch.queue.add(new Object[]{o.side == 0 ? "B" : "O", o, o.left()});
            ch.levels.add(key + "|" + o.side + "|" + o.price);
        }
        tracks.computeIfAbsent(o.track(), k -> new ArrayList<>()).add(o);
        ch.tracks.add(o.track());
        ch.quotes.add(key);
    }

    private void trade(Order buy, Order sell, long price, long lots, Change ch) {
        Stock s = stocks.get(buy.stock);
        long shares = lots * s.lot, amount = price * shares;
        Trade t = new Trade();
        t.id = String.valueOf(5000000 + tape.size() + 1); t.epoch = System.currentTimeMillis(); t.time = now("HH:mm:ss");
        t.stock = buy.stock; t.board = buy.board; t.price = price; t.lots = lots; t.buy = buy; t.sell = sell;
        Quote q = quote(t.stock, t.board);
        t.prev = q.prev;
        if (q.open == 0) q.open = price;
        q.high = Math.max(q.high, price); q.low = q.low == 0 ? price : Math.min(q.low, price); q.last = price;
        q.volume += shares; q.value += amount; q.freq++;
        if (buy.investor.equals("F")) { q.fBuyVal += amount; q.fBuyVol += shares; }
        if (sell.investor.equals("F")) { q.fSellVal += amount; q.fSellVol += shares; }
        long[] tb = tradeBook.computeIfAbsent(t.stock + "|" + t.board, k -> new TreeMap<>()).computeIfAbsent(price, k -> new long[2]);
        tb[0] += lots; tb[1]++;
        long[] bq = brokerQuote.computeIfAbsent(buy.broker + "|" + t.board, k -> new long[6]);
        bq[0]++; bq[1] += amount; bq[2] += shares;
        long[] sq = brokerQuote.computeIfAbsent(sell.broker + "|" + t.board, k -> new long[6]);
        sq[3]++; sq[4] += amount; sq[5] += shares;
        long[] ba = activity.computeIfAbsent(buy.broker + "|" + t.stock, k -> new long[12]);
        int off = buy.investor.equals("F") ? 6 : 0;
        ba[off] += amount; ba[off + 1] += shares; ba[off + 2]++;
        long[] sa = activity.computeIfAbsent(sell.broker + "|" + t.stock, k -> new long[12]);
        off = sell.investor.equals("F") ? 9 : 3;
        sa[off] += amount; sa[off + 1] += shares; sa[off + 2]++;
        for (Order o : new Order[]{buy, sell}) {
            o.matched += lots; o.amount += amount;
            Account a = o.acct;
            if (a == null) continue;
            double feeRate = o.side == 0 ? a.feeBuy : a.feeSell, fee = amount * feeRate;
            o.fee += fee; a.tradedValue += amount;
            Holding h = a.pos.computeIfAbsent(t.stock, k -> { Holding n = new Holding(); n.stock = k; return n; });
            if (o.side == 0) {
                a.todayNet -= amount + fee;
                h.average = (h.average * h.shares + amount) / (h.shares + shares); h.shares += shares;
            } else {
                a.todayNet += amount - fee;
                h.shares -= shares;
                if (h.shares <= 0) a.pos.remove(t.stock);
            }
            Fill f = new Fill(); f.trade = t; f.bs = o.side; f.fee = fee; a.fills.add(f);
        }
        tape.add(t);
        ch.trades.add(t);
        ch.tradeBook.add(t.stock + "|" + t.board + "|" + price);
        ch.brokerQuotes.add(buy.broker + "|" + t.board); ch.brokerQuotes.add(sell.broker + "|" + t.board);
        ch.activity.add(buy.broker + "|" + t.stock); ch.activity.add(sell.broker + "|" + t.stock);
        ch.tracks.add(buy.track()); ch.tracks.add(sell.track());
    }

    /** Removes an open order from its book (withdraw, amend). */
    private void unlist(Order o, int status, Change ch) {
        String key = o.stock + "|" + o.board;
        side(key, o.side).remove(o);
        o.status = status;
        ch.queue.add(new Object[]{"C", o, 0L});
        ch.levels.add(key + "|" + o.side + "|" + o.price);
        ch.tracks.add(o.track()); ch.quotes.add(key);
    }

    // ---------------------------------------------------------------- limits and checks
    double cashProjected(Account a) {
        double w = 0;
        for (Withdrawal x : a.withdrawals) if (!x.status.equals("Rejected")) w += x.amount;
        return a.cash + a.todayNet - w;
    }
    double openBuyCost(Account a) {
        double c = 0;
        for (Order o : a.orders) if (o.status == 1 && o.side == 0) c += o.left() * stocks.get(o.stock).lot * o.price * (1 + a.feeBuy);
        return c;
    }
    double buyCash(Account a) { return Math.max(0, cashProjected(a) - openBuyCost(a)); }
    double buyLimit(Account a) { return Math.max(0, cashProjected(a) + (a.margin() ? a.marginLimit : 0) - openBuyCost(a)); }
    /** Shares of a stock that can still be offered: holding less the open sell orders. */
    long sellable(Account a, String stock) {
        Holding h = a.pos.get(stock);
        long n = h == null ? 0 : h.shares;
        for (Order o : a.orders) if (o.status == 1 && o.side == 1 && o.stock.equals(stock)) n -= o.left() * stocks.get(stock).lot;
        return n;
    }
    double stockValue(Account a) { double v = 0; for (Holding h : a.pos.values()) v += h.shares * lastOrPrev(h.stock); return v; }

    /**
     * Nothing here looks at the clock, so orders are accepted and matched at any hour, unlike an
     * exchange, which matches only during its trading sessions.
     */
    private void check(Account a, Stock s, String board, int side, long price, long lots, Order replacing) throws Reject {
        if (a.suspended) throw new Reject(22, "Account suspended");
        if (users.get(a.user).passwordExpired) throw new Reject(24, "Password expired, change it first");
        if (!board.equals("RG") && !board.equals("TN")) throw new Reject(11, "Board " + board + " takes no orders");
        if (lots <= 0 || lots > s.maxLots) throw new Reject(25, "Volume must be 1 to " + s.maxLots + " lots");
        long[] b = band(s.prev);
        if (price <= 0 || price % tick(price) != 0) throw new Reject(11, "Price fraction for " + price + " is " + tick(Math.max(price, 1)));
        if (price > b[0] || price < b[1]) throw new Reject(11, "Price outside " + b[1] + " - " + b[0]);
        if (a.sharia() && !s.sharia) throw new Reject(28, null);
        if (a.type.equals("Margin") && side == 0 && !s.marginable) throw new Reject(23, null);
        if (side == 0) {
            double room = buyLimit(a) + (replacing != null && replacing.side == 0 ? replacing.left() * s.lot * replacing.price * (1 + a.feeBuy) : 0);
            if (price * lots * s.lot * (1 + a.feeBuy) > room)
                throw new Reject(9, "Not enough trading limit: " + Math.round(room) + " available");
        } else {
            long have = sellable(a, s.code) + (replacing != null && replacing.side == 1 ? replacing.left() * s.lot : 0);
            Holding h = a.pos.get(s.code);
            if (h == null || h.shares <= 0) throw new Reject(10, null);
            if (have < lots * s.lot) throw new Reject(8, "Not enough volume: " + have / s.lot + " lots available");
        }
    }

    private Order rejected(Account a, String stock, String board, int side, long price, long lots, int expiry, Reject r) {
        Order o = newOrder(a, stock, board, side, price, Math.max(lots, 0), expiry);
        o.status = 0; o.note = MenuText.of(r);
        return o;
    }

    /** A new order of an account; the rejections keep the order in the list with status 0. */
    synchronized Order placeOrder(Account a, String stock, String board, int side, long price, long lots, int expiry, String source) throws Reject {
        Stock s = stocks.get(stock);
        if (s == null) throw new Reject(2, "Stock " + stock + " not found");
        try { check(a, s, board, side, price, lots, null); }
        catch (Reject r) { rejected(a, stock, board, side, price, lots, expiry, r); throw r; }
        Order o = newOrder(a, stock, board, side, price, lots, expiry);
        o.source = source;
        Change ch = new Change();
        match(o, ch);
        fire(ch);
        return o;
    }

    private static Reject notOpen(Order o) {
        switch (o.status) {
            case 0: return new Reject(11, null);
            case 2: return new Reject(15, null);
            case 3: return new Reject(12, null);
            case 4: return new Reject(13, null);
            default: return new Reject(14, null);
        }
    }
    Order findOrder(Account a, String orderId, String jsxId) throws Reject {
        Order o = orderId == null ? null : orders.get(orderId);
        if (o == null && jsxId != null) for (Order x : a.orders) if (String.valueOf(x.jsxId).equals(jsxId)) o = x;
        if (o == null || o.acct != a) throw new Reject(2, "Order not found");
        return o;
    }

    /** Amend: the open order is closed as amended (status 3) and a new one with the new price and lots takes its place. */
    synchronized Order amend(Account a, String orderId, String jsxId, long price, long lots, int expiry) throws Reject {
        Order old = findOrder(a, orderId, jsxId);
        if (old.status != 1) throw notOpen(old);
        check(a, stocks.get(old.stock), old.board, old.side, price, lots, old);
        Change ch = new Change();
        unlist(old, 3, ch);
        Order o = newOrder(a, old.stock, old.board, old.side, price, lots, expiry);
        o.source = "AMEND " + old.orderId;
        match(o, ch);
        fire(ch);
        return o;
    }

    synchronized void withdraw(Account a, String orderId, String jsxId) throws Reject {
        Order o = findOrder(a, orderId, jsxId);
        if (o.status != 1) throw notOpen(o);
        Change ch = new Change();
        unlist(o, 5, ch);
        fire(ch);
    }

    // ---------------------------------------------------------------- conditional orders, alerts, indices
    synchronized Cond addCond(Account a, JsonObject r) throws Reject {
        String stock = r.has("stockCode") ? r.get("stockCode").getAsString() : "";
        if (!stocks.containsKey(stock)) throw new Reject(2, "Stock " + stock + " not found");
        Cond c = new Cond();
        c.id = ++condSeq; c.acct = a; c.stock = stock; c.board = r.has("boardCode") ? r.get("boardCode").getAsString() : "RG";
        c.condition = r.has("condition") ? r.get("condition").getAsString() : "";
        c.placeTime = r.has("placeTime") ? r.get("placeTime").getAsString() : "";
        c.bs = r.get("bs").getAsInt(); c.price = r.get("price").getAsLong(); c.volume = r.get("volume").getAsLong();
        c.condPrice = r.get("condPrice").getAsLong(); c.condVolume = r.get("condVolume").getAsLong();
        if (c.volume <= 0) throw new Reject(25, null);
        if (c.price <= 0) throw new Reject(11, "Price must be above 0");
        if (c.condition.startsWith("10")) {
            try { c.at = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).parse(c.placeTime); }
            catch (ParseException e) { throw new Reject(11, "Time condition must be MM-dd-yyyy HH:mm:ss"); }
        } else if (!c.condition.matches("0[012][012](0|1[01][01])")) throw new Reject(11, "Unknown condition " + c.condition);
        c.created = c.updated = now("yyyy-MM-dd HH:mm:ss");
        a.conds.add(c);
        fire(new Change());
        return c;
    }

    synchronized void setCondActive(Account a, String id, int active) throws Reject {
        Cond c = null;
        for (Cond x : a.conds) if (String.valueOf(x.id).equals(id)) c = x;
        if (c == null) throw new Reject(2, "Conditional order not found");
        if (active == 2) { a.conds.remove(c); return; }
        if (!c.status.equals("Not Executed")) throw new Reject(15, null);
        c.active = active == 1 ? 1 : 0; c.updated = now("yyyy-MM-dd HH:mm:ss");
        fire(new Change());
    }

    private boolean holds(Cond c) {
        if (c.at != null) return !c.at.after(new Date());
        long v = c.condition.charAt(1) == '0' ? quote(c.stock, c.board).last : bestPrice(c.stock, c.board, c.condition.charAt(1) == '1' ? 0 : 1);
        if (v == 0 || !cmp(v, c.condition.charAt(2), c.condPrice)) return false;
        if (c.condition.charAt(3) == '1')
            return cmp(bestLots(c.stock, c.board, c.condition.charAt(4) == '0' ? 0 : 1), c.condition.charAt(5), c.condVolume);
        return true;
    }
    private static boolean cmp(long v, char op, long x) { return op == '0' ? v >= x : op == '1' ? v <= x : v == x; }

    /** After a change: fire what now holds (conditional orders place their order, alerts are marked sent), then tell the feed. */
    private void fire(Change ch) {
        for (boolean again = true; again; ) {
            again = false;
            for (Account a : accounts.values())
                for (Cond c : a.conds) {
                    if (c.active != 1 || !c.status.equals("Not Executed") || !holds(c)) continue;
                    c.active = 0; c.executed = c.updated = now("yyyy-MM-dd HH:mm:ss");
                    Stock s = stocks.get(c.stock);
                    try {
                        check(a, s, c.board, c.bs, c.price, c.volume, null);
                        Order o = newOrder(a, c.stock, c.board, c.bs, c.price, c.volume, 0);
                        o.source = "COND " + c.id;
                        match(o, ch);
                        c.status = "Order Executed"; c.refId = o.orderId;
                    } catch (Reject r) {
                        c.status = "Order Rejected: " + MenuText.of(r);
                        c.refId = rejected(a, c.stock, c.board, c.bs, c.price, c.volume, 0, r).orderId;
                    }
                    again = true;
                }
        }
        for (List<Notice> list : notices.values())
            for (Notice n : list) {
                long last = quote(n.stock, "RG").last;
                if (n.sent || last == 0 || !(n.type.equals("LPRICE") ? last <= n.price : last >= n.price)) continue;
                n.sent = true;
                JsonObject m = new JsonObject();
                m.addProperty("title", "Price Alert " + n.stock);
                m.addProperty("message", n.stock + " last " + last + (n.type.equals("LPRICE") ? " <= " : " >= ") + n.price);
                m.addProperty("msgtype", "STOCKPRICE");
                m.addProperty("triggerTime", now("yyyy-MM-dd HH:mm:ss"));
                m.addProperty("fireTime", now("yyyy-MM-dd HH:mm:ss"));
                inbox.computeIfAbsent(n.user, k -> new ArrayList<>()).add(0, m);
            }
        if (!ch.trades.isEmpty()) recomputeIndices(ch);
        if (!ch.isEmpty()) for (Consumer<Change> l : listeners) l.accept(ch);
    }

    /** Each index moves with the capitalisation of its members against their previous closes. */
    private void recomputeIndices(Change ch) {
        ch.indices = true; // called after trades: at least the index volumes moved
        for (Index x : data.indices) {
            double now = 0, base = 0;
            for (String c : x.codes) { Stock s = stocks.get(c); now += (double) lastOrPrev(c) * s.shares; base += (double) s.prev * s.shares; }
            double v = base == 0 ? x.prev : Math.round(x.prev * now / base * 100) / 100.0;
            x.last = v; x.high = Math.max(x.high, v); x.low = Math.min(x.low, v);
        }
    }
    /** Totals of an index's members on the regular board: {volume, value, freq}. */
    long[] indexTotals(Index x) {
        long[] t = new long[3];
        for (String c : x.codes) { Quote q = quote(c, "RG"); t[0] += q.volume; t[1] += q.value; t[2] += q.freq; }
        return t;
    }
    Index index(String name) { for (Index x : data.indices) if (x.name.equals(name)) return x; return null; }

    synchronized Notice addNotice(String user, String type, String stock, long price) throws Reject {
        if (!stocks.containsKey(stock)) throw new Reject(2, "Stock " + stock + " not found");
        Notice n = new Notice();
        n.id = "N" + (++noticeSeq); n.user = user; n.type = type == null ? "HPRICE" : type; n.stock = stock; n.price = price;
        notices.computeIfAbsent(user, k -> new ArrayList<>()).add(n);
        fire(new Change());
        return n;
    }
    synchronized void rearm(String user, Set<String> ids) {
        for (Notice n : notices.getOrDefault(user, List.of())) if (ids.contains(n.id)) n.sent = false;
        fire(new Change());
    }

    /** Stops the clock that fires time conditions. */
    void close() { timer.cancel(); }

    /** Listens to every change (the feed stand-in). */
    void listen(Consumer<Change> l) { listeners.add(l); }

    /** Texts as the app would show them, for rejection notes kept with orders. */
    static final class MenuText {
        static String of(Reject r) {
            if (r.getMessage() != null) return r.getMessage();
            switch (r.code) {
                case 10: return "No Shares";
                case 15: return "Matched Order";
                case 23: return "Margin Account Can Only Trade Marginable Stock";
                case 28: return "Sharia Account Can Only Trade Sharia Stock";
                default: return "Rejected (" + r.code + ")";
            }
        }
    }
}
