// Stand-in for the broker's transaction server (the JSON "mercury" API the app posts to, its feed selector,
// contact.json and the side services the app calls by URL: research list, company profile, corporate-action news,
// tax report, stock note, chart page, the data.example "mi2" files). None of them can be had here. Answers are
// built from the shared Market (stubs/standin/data.json plus the live state): sessions with the app's signature
// (MD5 of token + the code's salt constant + callCount, upper-case hex), orders matched in the Market, and so on.
// Listens on 127.0.0.1 only; one handler set serves every port it is given.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Market.Account;
import standin.Market.Reject;

public final class TradingServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Market m;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; });
    private final SecureRandom random = new SecureRandom();

    /** A login session, and the PIN sessions opened under it (one per account). */
    static final class Session { String token, user; long count; boolean closed; final Map<String, Pin> pins = new HashMap<>(); }
    static final class Pin { String token, account; long count; Session login; }
    private final Map<String, Session> sessions = new HashMap<>(), byUser = new HashMap<>();
    private final Map<String, Pin> pins = new HashMap<>();

    record Reply(int code, String type, String body) { }

    public TradingServer(Market market, int... ports) throws IOException {
        m = market;
        for (int port : ports) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
            servers.add(s);
        }
    }

    public int port(int i) { return servers.get(i).getAddress().getPort(); }

    public void close() { for (HttpServer s : servers) s.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply r;
        try {
            synchronized (m) { r = route(x.getRequestURI().getPath(), x.getRequestURI().getRawQuery(), body); }
        } catch (Reject e) {
            JsonObject o = new JsonObject();
            if (e.code > 0) o.addProperty("errorCode", e.code);
            if (e.getMessage() != null) o.addProperty("message", e.getMessage());
            r = new Reply(e.code == 5 || e.code == -401 ? 401 : 400, "application/json", o.toString());
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("message", "Bad request: " + e);
            r = new Reply(400, "application/json", o.toString());
        }
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", r.type + "; charset=utf-8");
        x.sendResponseHeaders(r.code, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    private static Reply ok(JsonElement e) { return new Reply(200, "application/json", e.toString()); }
    private static Reply html(int code, String s) { return new Reply(code, "text/html", s); }
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }
    private static String str(JsonObject r, String k) { return r != null && r.has(k) && !r.get(k).isJsonNull() ? r.get(k).getAsString() : null; }
    private static long num(JsonObject r, String k) { return r != null && r.has(k) ? r.get(k).getAsLong() : 0; }

    private Reply route(String path, String query, String body) throws Reject {
        JsonObject r = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : null;
        if (path.startsWith("/mercury/webresources/")) return api(path.substring(22), r, body.trim());
        if (path.equals("/mercury/contact.json")) return ok(obj("contact", m.data.contact));
        if (path.equals("/feed/wr/getFeed"))   // the app keeps the feed it chose unless this names another (a digit 1-5)
            return new Reply(200, "text/plain", m.data.feedChoice.isEmpty() ? "ERR:the stand-in has one feed, keep the chosen one" : m.data.feedChoice);
        if (path.equals("/api/v1/news/acList")) return ok(obj("result", m.data.research));
        if (path.startsWith("/api/v1/news/corpact/")) return ok(corpActNews(path.substring(21)));
        if (path.startsWith("/companyprofile/")) return profile(path.substring(16));
        if (path.equals("/api/v1/TaxReport")) return taxReport(r);
        if (path.equals("/chartIQ/stx-phone.html")) return chartPage(params(query, ""));
        if (path.startsWith("/mi2/compProfile/")) return profilePage(path.substring(17).replace(".html", ""));
        if (path.equals("/mi3/researchTab.html")) return researchPage(null);
        if (path.startsWith("/research/")) return researchPage(path.substring(1));
        if (path.equals("/mi2/mobSetting/corpact.json")) return ok(corpActByType());
        if (path.equals("/mi2/mobSetting/resources.json")) return ok(m.data.resources);
        if (path.equals("/mi2/delayedData")) return delayedData();
        return new Reply(404, "application/json", obj("message", "No such path " + path).toString());
    }

    private static Map<String, String> params(String query, String body) {
        Map<String, String> p = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = part.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    // ------------------------------------------------------------------ sessions and signatures
    private Session session(JsonObject r) throws Reject {
        Session s = sessions.get(str(r, "token"));
        if (s == null || s.closed) throw new Reject(-401, "Session ended, please login again");
        return s;
    }
    /** Checks signature = MD5(token + salt + callCount) and that callCount does not go back; remembers it. */
    private static long verify(String token, JsonObject r, long last) throws Reject {
        String sig = str(r, "signature");
        long count = num(r, "callCount");
        if (sig == null || !sig.equals(Market.sign(token, count))) throw new Reject(5, "Invalid request signature");
        if (count < last) throw new Reject(5, "Request count out of date");
        return count;
    }
    private Session signed(JsonObject r) throws Reject { Session s = session(r); s.count = verify(s.token, r, s.count); return s; }
    /** The account of a signed account call: its PIN session, or the login session with accountNonPin. */
    private Account account(JsonObject r) throws Reject {
        String id = str(r, "brokerAccountId"), token = str(r, "token");
        Pin p = pins.get(token);
        if (p != null) {
            if (p.login.closed) throw new Reject(-401, "Session ended, please login again");
            if (id != null && !id.equals(p.account)) throw new Reject(5, "Token does not belong to account " + id);
            p.count = verify(p.token, r, p.count);
            return m.accounts.get(p.account);
        }
        Session s = sessions.get(token);
        String nonPin = str(r, "accountNonPin");
        if (s != null && !s.closed && nonPin != null) {
            s.count = verify(s.token, r, s.count);
            return own(s, nonPin);
        }
        throw new Reject(5, "Please enter the PIN of account " + (id == null ? "" : id));
    }
    private Account own(Session s, String id) throws Reject {
        Account a = m.accounts.get(id);
        if (a == null || !a.user.equals(s.user)) throw new Reject(2, "Account " + id + " not found");
        return a;
    }
    private String newToken() { byte[] b = new byte[16]; random.nextBytes(b); return Market.md5(Arrays.toString(b) + System.nanoTime()); }

    // ------------------------------------------------------------------ the JSON API
    /** The app's Account.setType reads a one-letter code (anything unknown is "Regular"). */
    private static final Map<String, String> TYPE_CODES = Map.of("Regular", "R", "Margin", "M", "Syariah", "S", "Regular Syariah", "K", "Day Trade", "O");
    private Reply api(String name, JsonObject r, String raw) throws Reject {
        switch (name) {
            case "Login": {
                Market.User u = m.users.get(String.valueOf(str(r, "userId")).toUpperCase());
                if (u == null || !u.passHash.equals(str(r, "password"))) return ok(obj("message", "Invalid User ID or Password"));
                Session old = byUser.get(u.id);
                if (old != null) old.closed = true; // a second login closes the first (its CekLogin then gets 501)
                Session s = new Session();
                s.token = newToken(); s.user = u.id;
                sessions.put(s.token, s); byUser.put(u.id, s);
                JsonObject o = obj("message", "Login Success", "token", s.token);
                if (u.passwordExpired) { o.addProperty("passStatus", "expired"); o.addProperty("passMessage", u.passwordMessage); }
                if (u.chartLink != null) o.addProperty("chartLink", u.chartLink);
                return ok(o);
            }
            case "GetAccList": {
                Session s = signed(r);
                JsonArray data = new JsonArray(), fee = new JsonArray();
                for (Account a : m.accounts.values()) {
                    if (!a.user.equals(s.user)) continue;
                    data.add(obj("brokerAccountId", a.id, "customerType", TYPE_CODES.get(a.type), "customerName", a.name, "email", a.email));
                    fee.add(obj("custid", a.id, "oltfeebuy", a.feeBuy, "oltfeesell", a.feeSell));
                }
                return ok(obj("data", data, "feeinfo", fee));
            }
            case "CekLogin": {
                Session s = sessions.get(str(r, "token"));
                if (s == null || s.closed) return new Reply(501, "application/json", obj("message", "Closed From Server").toString());
                return ok(obj("message", "Session active"));
            }
            case "Logout": {
                Session s = signed(r);
                s.closed = true;
                byUser.remove(s.user);
                for (Pin p : s.pins.values()) pins.remove(p.token);
                return ok(obj("message", "Logout Success"));
            }
            case "appSetting": session(r); return ok(obj("info", m.data.appSetting));
            case "getDayTradeStocks": {
                session(r);
                List<String> l = new ArrayList<>();
                for (Market.Stock st : m.stocks.values()) if (st.dayTrade) l.add(st.code);
                return ok(obj("stocks", l));
            }
            case "DelayedComposite": {
                Market.Index x = m.index("COMPOSITE");
                long[] t = m.indexTotals(x);
                return ok(obj("prev", x.prev, "high", x.high, "low", x.low, "last", x.last, "freq", t[2],
                        "trade", t[1], // traded value in rupiah (meaning picked)
                        "update", Market.now("yyyy-MM-dd HH:mm:ss")));
            }
            case "LoginPin": {
                Session s = signed(r);
                Account a = m.accounts.get(String.valueOf(str(r, "brokerAccountId")));
                if (a == null || !a.user.equals(s.user)) return ok(obj("message", "Account not found"));
                if (!a.pinHash.equals(str(r, "pin"))) return ok(obj("message", "Wrong PIN"));
                Pin old = s.pins.get(a.id);
                if (old != null) pins.remove(old.token);
                Pin p = new Pin();
                p.token = newToken(); p.account = a.id; p.login = s;
                s.pins.put(a.id, p); pins.put(p.token, p);
                return ok(obj("message", "Login PIN Success", "token", p.token));
            }
            case "ChPass": {
                Session s = signed(r);
                Market.User u = m.users.get(s.user);
                if (!u.passHash.equals(str(r, "oldPassword"))) throw new Reject(0, "Old password does not match");
                String n = str(r, "newPassword");
                if (n == null || n.equals(u.passHash)) throw new Reject(0, "The new password must differ from the old one");
                u.passHash = n; u.passwordExpired = false;
                return ok(obj("message", "Password changed"));
            }
            case "ChangePin": {
                Session s = signed(r);
                Account a = own(s, String.valueOf(str(r, "brokerAccountId")));
                if (!a.pinHash.equals(str(r, "oldPin"))) throw new Reject(0, "Old PIN does not match");
                String n = str(r, "newPin");
                if (n == null || n.equals(a.pinHash)) throw new Reject(0, "The new PIN must differ from the old one");
                a.pinHash = n;
                return ok(obj("message", "PIN changed"));
            }
            case "StockLimitBuy": case "StockLimitSell": {
                Account a = account(r);
                String stock = String.valueOf(str(r, "stockId"));
                if (!m.stocks.containsKey(stock)) throw new Reject(2, "Stock " + stock + " not found");
                return name.endsWith("Buy")
                        ? ok(obj("stockCode", stock, "buyLimit", Math.round(Math.floor(m.buyLimit(a))), "buyFee", a.feeBuy, "buyCash", Math.round(Math.floor(m.buyCash(a))), "sellFee", a.feeSell))
                        : ok(obj("stockCode", stock, "stockLimit", Math.max(0, m.sellable(a, stock)), "sellFee", a.feeSell));
            }
            case "Order": {
                Account a = account(r);
                Market.Order o = m.placeOrder(a, String.valueOf(str(r, "stockCode")), r.has("boardCode") ? str(r, "boardCode") : "RG",
                        (int) num(r, "command"), num(r, "price"), num(r, "volume"), (int) num(r, "expiry"), "ref " + str(r, "refId"));
                return ok(obj("message", "Order accepted", "orderId", o.orderId, "jsxId", String.valueOf(o.jsxId)));
            }
            case "Amend": {
                Account a = account(r);
                Market.Order o = m.amend(a, str(r, "orderId"), str(r, "jsxId"), num(r, "price"), num(r, "volume"), (int) num(r, "expiry"));
                return ok(obj("message", "Amend accepted", "orderId", o.orderId, "jsxId", String.valueOf(o.jsxId)));
            }
            case "Withdraw": {
                Account a = account(r);
                m.withdraw(a, str(r, "orderId"), str(r, "jsxId"));
                return ok(obj("message", "Withdraw accepted"));
            }
            case "GetOrder": {
                Account a = account(r);
                JsonArray data = new JsonArray();
                for (Market.Order o : a.orders) data.add(order(a, o));
                return ok(obj("data", data));
            }
            case "TradeList": {
                Account a = account(r);
                JsonArray data = new JsonArray();
                for (Market.Fill f : a.fills)
                    data.add(obj("tradeId", f.trade.id, "tradeTime", f.trade.time, "stockCode", f.trade.stock, "donePrice", f.trade.price,
                            "doneVolume", f.trade.lots * m.stocks.get(f.trade.stock).lot, "bs", f.bs, "tradeFee", Math.round(f.fee)));
                return ok(obj("data", data));
            }
            case "StockBalance": {
                Account a = account(r);
                JsonArray data = new JsonArray();
                int id = 0;
                for (Market.Holding h : a.pos.values()) {
                    long last = m.lastOrPrev(h.stock);
                    data.add(obj("id", ++id, "stockCode", h.stock, "volume", h.shares, "availVolume", Math.max(0, m.sellable(a, h.stock)),
                            "average", Math.round(h.average * 100) / 100.0, "lastPrice", last, "gainLoss", Math.round((last - h.average) * h.shares)));
                }
                return ok(obj("data", data));
            }
            case "CashBalance": return ok(cashBalance(account(r)));
            case "CondOrder": { Account a = account(r); m.addCond(a, r); return ok(obj("message", "Conditional order saved")); }
            case "CondOrderActive": {
                Account a = account(r);
                m.setCondActive(a, String.valueOf(str(r, "id")), (int) num(r, "active"));
                return ok(obj("message", "Conditional order updated"));
            }
            case "CondOrderList": {
                Account a = account(r);
                JsonArray data = new JsonArray();
                for (Market.Cond c : a.conds) {
                    JsonObject o = obj("id", c.id, "createdTime", c.created, "updateTime", c.updated, "stockCode", c.stock, "boardCode", c.board,
                            "volume", c.volume, "price", c.price, "bs", c.bs, "condition", c.condition, "priceCondition", c.condPrice,
                            "volCondition", c.condVolume, "refId", c.refId, "status", c.status, "active", c.active);
                    if (c.executed != null) o.addProperty("executedTime", c.executed);
                    if (c.at != null) o.addProperty("timeCondition", Market.fmt(c.at, "yyyy-MM-dd HH:mm:ss"));
                    data.add(o);
                }
                return ok(obj("data", data));
            }
            case "BankAccount": {
                Account a = account(r);
                return ok(obj("data", a.banks));
            }
            case "GetWdCashAvail": return ok(obj("data", fundData(cashAccount(r))));
            case "CashWithdraw":
                try { return cashWithdraw(r, raw); } // a refusal also says status -1, which the withdrawal screen reads
                catch (Reject e) { return new Reply(e.code == 5 || e.code == -401 ? 401 : 400, "application/json", obj("status", -1, "message", e.getMessage()).toString()); }
            case "GetStockList": case "SaveStockList": {
                Market.User u = m.users.get(session(r).user);
                String ws = String.valueOf(str(r, "workSpace"));
                if (name.startsWith("Save")) u.workspaces.put(ws, str(r, "stockList") == null ? "" : str(r, "stockList"));
                return ok(obj("workSpace", ws, "stockList", u.workspaces.getOrDefault(ws, "")));
            }
            case "stocknote": {
                session(r);
                Market.Stock st = m.stocks.get(String.valueOf(str(r, "stockId")));
                if (st == null) throw new Reject(2, "Stock not found");
                return ok(obj("data", obj("mainBoard", st.board.equals("main"), "devBoard", st.board.equals("development"), "aclBoard", st.board.equals("acceleration"),
                        "sector", st.sector, "preOp", st.preOp, "shortSell", st.shortSell, "marginable", st.marginable, "notes", st.notes)));
            }
            case "FinRep": return ok(finRep(r));
            case "Notice": return notice(r);
            case "RegisterNotice": {
                Session s = session(r);
                m.users.get(s.user).firebaseId = str(r, "firebaseId");
                return ok(obj("message", "Device registered"));
            }
            default: return new Reply(404, "application/json", obj("message", "Unknown service " + name).toString());
        }
    }

    private JsonObject order(Account a, Market.Order o) {
        int lot = m.stocks.get(o.stock).lot;
        double rate = o.side == 0 ? a.feeBuy : a.feeSell, gross = (double) o.price * o.lots * lot;
        JsonObject j = obj("oTime", o.time, "jsxId", o.status == 0 ? "" : String.valueOf(o.jsxId), "stockCode", o.stock, "bs", o.side, "price", o.price,
                "oVolume", o.lots, "rVolume", o.status == 1 ? o.left() : 0, "tVolume", o.matched, "marketCode", o.board, "orderStatus", o.status,
                "inputUser", a.user, "tradeNetAmount", Math.round(o.side == 0 ? o.amount + o.fee : o.amount - o.fee),
                "expireFlag", String.valueOf(o.expiry), "orderNetAmount", Math.round(o.side == 0 ? gross * (1 + rate) : gross * (1 - rate)),
                "orderFee", Math.round(o.status == 2 || o.matched > 0 ? o.fee : gross * rate), "orderId", o.orderId);
        if (!o.note.isEmpty()) j.addProperty("rejectNote", o.note);
        return j;
    }

    /** Cash, limit and points of an account; cashFlow is the projected balance on each of the next business days. */
    private JsonObject cashBalance(Account a) {
        double stockValue = m.stockValue(a), projected = m.cashProjected(a), loan = Math.max(0, -projected);
        long issued = (long) (a.tradedValue / 1_000_000); // loyalty points: one per million rupiah traded today (rule picked)
        JsonObject row = obj("name", a.name, "oltTl", Math.round(Math.floor(m.buyLimit(a))),
                "currentRatio", loan == 0 ? 100.0 : Math.round((stockValue - loan) / stockValue * 10000) / 100.0,
                "currentCash", Math.round(a.cash), "cashT3", Math.round(projected), "todayTransaction", Math.round(a.todayNet),
                "sumStockValue", Math.round(stockValue), "points", issued);
        JsonArray points = new JsonArray(), flow = new JsonArray();
        long[] p = {a.pointsOpening, issued, a.pointsRedeemed, a.pointsOpening + issued - a.pointsRedeemed}; // opening, issued, redeemed, balance
        for (int i = 0; i < 4; i++) points.add(obj("seq", i + 1, "value", p[i]));
        for (int d = 0; d <= 5; d++) // today's trades settle on T+2
            flow.add(obj("due", d, "date", Market.fmt(Market.businessDay(d), "yyyyMMdd"), "amount", Math.round(d < 2 ? a.cash : projected)));
        return obj("data", List.of(row), "marginPoint", points, "cashFlow", flow);
    }

    // ------------------------------------------------------------------ fund withdrawal
    /** GetWdCashAvail carries token "notoken" and the PIN session's signature; the user's login must be live. */
    private Account cashAccount(JsonObject r) throws Reject {
        String id = String.valueOf(str(r, "brokerAccountId") != null ? str(r, "brokerAccountId") : str(r, "accountNonPin"));
        Account a = m.accounts.get(id);
        Session s = a == null ? null : byUser.get(a.user);
        if (s == null || s.closed || !a.user.equals(String.valueOf(str(r, "userId")).toUpperCase())) throw new Reject(-401, "Session ended, please login again");
        Pin p = s.pins.get(a.id);
        if (str(r, "signature") != null) verify(p != null ? p.token : s.token, r, 0);
        return a;
    }
    private JsonObject fundData(Account a) {
        JsonObject d = new JsonObject();
        d.add("entries", entries(a));
        JsonArray recs = new JsonArray();
        for (int t = 1; t <= 3; t++) recs.add(obj("taxType", t, "date", Market.fmt(Market.businessDay(t), "yyyy-MM-dd")));
        d.add("records", recs);
        return d;
    }
    private JsonArray entries(Account a) {
        JsonArray l = new JsonArray();
        for (Market.Withdrawal w : a.withdrawals)
            l.add(obj("transferDate", w.payDate, "amount", w.amount, "bankAccount", w.bankAccount, "bankName", w.bankName,
                    "description", "Withdrawal " + w.refId + " (" + w.status + ")"));
        return l;
    }
    /** The form request (JSON) adds a withdrawal; a bare reference id asks for the one already made. */
    private Reply cashWithdraw(JsonObject r, String raw) throws Reject {
        if (r == null) {
            for (Account a : m.accounts.values())
                for (Market.Withdrawal w : a.withdrawals)
                    if (w.refId.equals(raw)) return ok(obj("status", 0, "message", "Withdrawal " + raw + " " + w.status, "entries", entries(a)));
            return ok(obj("status", -1, "message", "Withdrawal " + raw + " not found"));
        }
        Account a;
        if (pins.containsKey(str(r, "token")) || str(r, "accountNonPin") != null) a = account(r);
        else { Session s = signed(r); a = own(s, String.valueOf(str(r, "brokerAccountId") != null ? str(r, "brokerAccountId") : str(r, "accountId"))); } // the screen's form: login token + brokerAccountId, PIN in the body
        if (!a.pinHash.equals(str(r, "pin"))) throw new Reject(5, "Wrong PIN");
        double amount;
        try { amount = Double.parseDouble(String.valueOf(str(r, "amount"))); } catch (NumberFormatException e) { throw new Reject(0, "Invalid amount"); }
        if (amount <= 0) throw new Reject(0, "Invalid amount");
        if (amount > m.buyCash(a)) throw new Reject(0, "Amount exceeds the cash available: " + Math.round(m.buyCash(a)));
        Market.Bank bank = null;
        for (Market.Bank b : a.banks) if (b.account.equals(str(r, "bankAccount"))) bank = b;
        if (bank == null) throw new Reject(0, "Bank account " + str(r, "bankAccount") + " is not registered");
        Market.Withdrawal w = new Market.Withdrawal();
        w.refId = str(r, "refId") != null ? str(r, "refId") : a.id + "-" + Market.now("yyyyMMddHHmmss");
        w.account = a.id; w.amount = amount; w.bankAccount = bank.account; w.bankName = bank.bankName;
        w.requestDate = str(r, "requestDate") != null ? str(r, "requestDate") : Market.now("yyyy-MM-dd");
        w.payDate = str(r, "payDate") != null ? str(r, "payDate") : w.requestDate;
        a.withdrawals.add(w);
        return ok(obj("status", 0, "message", "Withdrawal " + w.refId + " requested", "entries", entries(a)));
    }

    // ------------------------------------------------------------------ notices (price alerts)
    private Reply notice(JsonObject r) throws Reject {
        Session s = sessions.get(str(r, "token"));
        if (s == null || s.closed) s = byUser.get(String.valueOf(str(r, "userId")).toUpperCase());
        if (s == null || s.closed) throw new Reject(-401, "Session ended, please login again");
        String user = s.user, code = String.valueOf(str(r, "code"));
        JsonObject payload = r.has("payload") ? r.getAsJsonObject("payload") : new JsonObject();
        List<Market.Notice> list = m.notices.computeIfAbsent(user, k -> new ArrayList<>());
        switch (code) {
            case "LIST": {
                JsonArray l = new JsonArray();
                for (Market.Notice n : list) l.add(obj("code", n.type, "stockid", n.stock, "price", n.price, "sent", n.sent, "noticeid", n.id));
                return ok(obj("response", obj("code", "LIST", "notices", l)));
            }
            case "ADD": {
                Market.Notice n = m.addNotice(user, str(r, "noticeType"), String.valueOf(str(r, "stockId")), num(r, "price"));
                return ok(obj("response", obj("code", "ADD", "noticeid", n.id)));
            }
            case "DELETE": {
                String id = str(r, "noticeId");
                list.removeIf(n -> n.id.equals(id));
                return ok(obj("response", obj("code", "DELETE")));
            }
            case "CUSTOM": case "QUERY": {
                String req = String.valueOf(str(payload, "request"));
                Set<String> ids = new HashSet<>();
                if (payload.has("notices")) payload.getAsJsonArray("notices").forEach(e -> ids.add(e.getAsString()));
                if (req.equals("DELETE")) list.removeIf(n -> ids.contains(n.id));
                else if (req.equals("RESEND")) m.rearm(user, ids);
                else if (req.equals("INBOX"))
                    return ok(obj("response", obj("code", "INBOX", "inbox", GSON.toJson(m.inbox.getOrDefault(user, List.of())))));
                else throw new Reject(0, "Unknown notice request " + req);
                return ok(obj("response", obj("code", req)));
            }
            default: throw new Reject(0, "Unknown notice code " + code);
        }
    }

    // ------------------------------------------------------------------ finance figures
    private JsonObject finRep(JsonObject r) {
        boolean last = r.has("lastQuater") && r.get("lastQuater").getAsBoolean();
        long year = num(r, "year"), quarter = num(r, "quarter");
        JsonArray data = new JsonArray();
        if (r.has("stocks"))
            for (JsonElement e : r.getAsJsonArray("stocks")) {
                Market.Stock s = m.stocks.get(e.getAsString());
                if (s == null || s.reports.isEmpty()) continue;
                List<Market.Report> pick = new ArrayList<>();
                if (last) pick.add(Collections.max(s.reports, Comparator.comparingInt(x -> x.year * 100 + x.period)));
                else for (Market.Report p : s.reports) if ((year == 0 || p.year == year) && (quarter == 0 || p.period == quarter)) pick.add(p);
                for (Market.Report p : pick) data.add(figures(s, p));
            }
        return obj("requestTicket", str(r, "requestTicket"), "data", data);
    }
    private static double r2(double v) { return Double.isFinite(v) ? Math.round(v * 100) / 100.0 : 0; }
    private static double mn(double v) { return r2(v / 1e6); }
    /** One period's figures; the ratios are worked out from the reported amounts and the live price. Amounts and shares
     *  go out in millions, as the app reads them (StockQuote's *Scaled getters and calculateDividend multiply by 1,000,000). */
    private JsonObject figures(Market.Stock s, Market.Report p) {
        long price = m.lastOrPrev(s.code);
        double equity = p.asset - p.liability, annual = 12.0 / p.period, eps = p.netProfit / s.shares;
        JsonObject o = obj("STOCK_CODE", s.code, "LAST_PRICE", price, "YEAR", p.year, "PERIOD", p.period, "MARKET_CAP", mn((double) price * s.shares),
                "ROA", r2(p.netProfit * annual / p.asset * 100), "ROE", r2(p.netProfit * annual / equity * 100), "OUT_SHARE", mn(s.shares),
                "BOOK_VALUE", r2(equity / s.shares), "EPS_ANNUALIZED", r2(eps * annual), "EPS", r2(eps), "DER", r2(p.liability / equity),
                "TOTAL_ASSET", mn(p.asset), "TOTAL_EQUITY", mn(equity), "TOTAL_LIABILITY", mn(p.liability), "REVENUE", mn(p.revenue), "GROSS_PROFIT", mn(p.grossProfit),
                "NET_PROFIT", mn(p.netProfit), "NET_INT_INC", mn(p.netInterest), "NET_REV_AFT_PROV", mn(p.afterProvision), "OPERATING_PROFIT", mn(p.operatingProfit),
                "PRETAX_INC", mn(p.pretax), "isFinance", s.isFinance ? 1 : 0, "DATE", p.date);
        if (p.revenue != 0) {
            o.addProperty("GROSS_MARGIN", r2(p.grossProfit / p.revenue * 100));
            o.addProperty("OPER_MARGIN", r2(p.operatingProfit / p.revenue * 100));
            o.addProperty("NPM", r2(p.netProfit / p.revenue * 100));
        }
        if (s.isFinance) o.addProperty("NET_INT_MARGIN", r2(p.netInterest * annual / p.asset * 100));
        return o;
    }

    // ------------------------------------------------------------------ side services
    private static final Map<String, String> ACTION_NAMES = Map.of("dividend", "Dividend", "split", "Stock Split", "right", "Right Issue", "warrant", "Warrant");
    /** Corporate actions of one stock: actionType plus the dates and terms of the data file (keys as in corpact.json). */
    private JsonArray corpActNews(String code) {
        JsonArray l = new JsonArray();
        for (JsonElement e : m.data.corpActions) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            if (!a.get("code").getAsString().equals(code)) continue;
            a.addProperty("actionType", ACTION_NAMES.get(a.remove("type").getAsString()));
            a.add("date", a.has("cumdate") ? a.get("cumdate") : a.get("tradingstart")); // the one date CorporateAction reads
            l.add(a);
        }
        return l;
    }
    private JsonObject corpActByType() {
        JsonObject o = new JsonObject();
        for (String t : new String[]{"right", "split", "dividend", "warrant"}) o.add(t, new JsonArray());
        for (JsonElement e : m.data.corpActions) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            o.getAsJsonArray(a.remove("type").getAsString()).add(a);
        }
        return o;
    }
    /** Company profile (the keys CompanyProfileFragment reads), from the stock's data. */
    private Reply profile(String code) {
        Market.Stock s = m.stocks.get(code);
        if (s == null) return new Reply(404, "application/json", obj("message", "No profile for " + code).toString());
        JsonObject p = s.profile, d = obj("sector", s.sector, "subSector", s.subSector);
        for (String k : new String[]{"mainBusiness", "listingDate", "administrator", "address", "phone", "email", "website"}) d.add(k, p.get(k));
        JsonArray dir = new JsonArray(), com = new JsonArray(), sh = new JsonArray();
        p.getAsJsonArray("directors").forEach(e -> dir.add(obj("name", e.getAsJsonArray().get(0), "position", e.getAsJsonArray().get(1), "affiliated", e.getAsJsonArray().get(2))));
        p.getAsJsonArray("commissioners").forEach(e -> com.add(obj("name", e.getAsJsonArray().get(0), "position", e.getAsJsonArray().get(1), "independent", e.getAsJsonArray().get(2))));
        p.getAsJsonArray("shareholders").forEach(e -> { JsonArray a = e.getAsJsonArray();
            sh.add(obj("name", a.get(0), "category", a.get(1), "shares", a.get(2), "percentage", a.get(3), "controller", a.get(4))); });
        return ok(obj("companyDetails", List.of(d), "directors", dir, "commissioners", com, "shareholders", sh));
    }
    private static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"); }
    private Reply profilePage(String code) {
        Market.Stock s = m.stocks.get(code);
        if (s == null) return html(404, "<html><body>No profile for " + esc(code) + "</body></html>");
        StringBuilder b = new StringBuilder("<html><body><h3>" + esc(s.code) + " - " + esc(s.name) + "</h3><table>");
        b.append("<tr><td>Sector</td><td>").append(esc(s.sector)).append(" / ").append(esc(s.subSector)).append("</td></tr>");
        for (String k : new String[]{"mainBusiness", "listingDate", "administrator", "address", "phone", "email", "website"})
            b.append("<tr><td>").append(k).append("</td><td>").append(esc(s.profile.get(k).getAsString())).append("</td></tr>");
        return html(200, b.append("</table></body></html>").toString());
    }
    private Reply researchPage(String file) {
        StringBuilder b = new StringBuilder("<html><body>");
        for (JsonElement e : m.data.research) {
            JsonObject a = e.getAsJsonObject();
            if (file != null && !a.get("filename").getAsString().equals(file)) continue;
            b.append("<h3>").append(esc(a.get("title").getAsString())).append("</h3><p>").append(esc(a.get("article_date").getAsString()))
                    .append("</p><p>").append(esc(a.get("notes").getAsString())).append("</p>");
        }
        return html(b.length() > 12 ? 200 : 404, b.append("</body></html>").toString());
    }
    /** The chart page the chart WebView loads: the stock's daily closes and today's last as an SVG line. */
    private Reply chartPage(Map<String, String> q) {
        Market.Stock s = m.stocks.get(q.getOrDefault("stockId", ""));
        if (s == null) return html(404, "<html><body>No chart for " + esc(q.get("stockId")) + "</body></html>");
        int w = 320, h = 200;
        try { w = Math.max(100, Integer.parseInt(q.get("width"))); h = Math.max(80, Integer.parseInt(q.get("height"))); } catch (RuntimeException ignored) { }
        List<Long> closes = new ArrayList<>();
        for (long[] bar : s.bars) closes.add(bar[3]);
        closes.add(m.lastOrPrev(s.code));
        long hi = Collections.max(closes), lo = Collections.min(closes);
        StringBuilder pts = new StringBuilder();
        for (int i = 0; i < closes.size(); i++)
            pts.append(10 + i * (w - 20) / Math.max(1, closes.size() - 1)).append(',')
               .append(hi == lo ? h / 2 : 10 + (hi - closes.get(i)) * (h - 40) / (hi - lo)).append(' ');
        return html(200, "<html><body style='margin:0;background:#000;color:#fff'><div>" + esc(s.code) + " " + closes.get(closes.size() - 1)
                + "</div><svg width='" + w + "' height='" + (h - 20) + "'><polyline fill='none' stroke='#0f0' stroke-width='2' points='" + pts + "'/></svg></body></html>");
    }
    /** The delayed composite-index record of the data.example "mi2" service: 11 entries, in the order JsonParser.parseIhsgDelayed reads. */
    private Reply delayedData() {
        Market.Index x = m.index("COMPOSITE");
        long[] t = m.indexTotals(x);
        JsonArray a = new JsonArray();
        for (Object v : new Object[]{x.name, x.prev, x.prev, x.high, x.low, x.last, r2(x.last - x.prev), t[1], t[2], t[0], Market.now("yyyy-MM-dd HH:mm:ss")})
            a.add(GSON.toJsonTree(v)); // code, prev, open (no index open is kept: prev), high, low, last, change, value, trades, volume, time
        return ok(obj("data", a));
    }
    private Reply taxReport(JsonObject r) {
        String type = str(r, "orderType");
        if (type == null || !m.data.taxForms.has(type)) return new Reply(400, "application/json", obj("msg", "Unknown report type " + type).toString());
        JsonObject req = obj("orderType", type, "account", str(r, "account"), "year", num(r, "year"), "time", Market.now("yyyy-MM-dd HH:mm:ss"));
        m.taxRequests.add(req);
        return ok(obj("msg", "Your " + m.data.taxForms.get(type).getAsString() + " request is registered as TR" + m.taxRequests.size()
                + "; it will be sent to the e-mail address of your account."));
    }
}
