// Stand-in for the broker's raw TCP market-data feed (the server PostDataFeed connects to; none can be had here).
// Speaks the app's framing: from the app a 1-byte length, the command byte and its rest (flag 1 subscribes, 0
// unsubscribes); to the app a 2-byte big-endian length and a payload whose first byte is its type, strings as a
// 2-byte length and bytes, numbers big-endian. Each layout below follows PacketDecoder field by field. Rows come
// from the shared Market; every Market change is pushed to the sockets subscribed to it. Listens on 127.0.0.1 only.
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonArray;

public final class FeedServer {
    private final Market m;
    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private static final String[] BOARD_BY_ID = {"", "RG", "NG", "TN"}; // the 1|2|3 byte after a code (inferred)

    public FeedServer(Market market, int port) throws IOException {
        m = market;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        m.listen(this::publish);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try { Socket s = server.accept(); Client c = new Client(s); clients.add(c); c.start(); }
                catch (IOException e) { if (server.isClosed()) return; }
            }
        }, "standin-feed-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public void close() throws IOException { server.close(); for (Client c : clients) c.close(); }

    /** One connected app: what it subscribed to, and a writer thread so a slow reader never blocks the market. */
    final class Client {
        final Socket s;
        final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        volatile boolean running, allQuotes, brokerQuote, indices, closed;
        final Set<String> single = ConcurrentHashMap.newKeySet(), book = ConcurrentHashMap.newKeySet(), tradeBook = ConcurrentHashMap.newKeySet(),
                summary = ConcurrentHashMap.newKeySet(), activity = ConcurrentHashMap.newKeySet(), tracks = ConcurrentHashMap.newKeySet();

        Client(Socket s) { this.s = s; }

        void start() {
            Thread w = new Thread(() -> {
                try (OutputStream o = new BufferedOutputStream(s.getOutputStream())) {
                    while (!closed) {
                        byte[] p = out.take();
                        o.write(p.length >> 8); o.write(p.length); o.write(p);
                        if (out.isEmpty()) o.flush();
                    }
                } catch (IOException | InterruptedException e) { close(); }
            }, "standin-feed-write");
            w.setDaemon(true);
            w.start();
            Thread r = new Thread(() -> {
                try (DataInputStream in = new DataInputStream(s.getInputStream())) {
                    for (int len; (len = in.read()) >= 0; ) {
                        byte[] b = new byte[len];
                        in.readFully(b);
                        if (len > 0) synchronized (m) { command(this, b); }
                    }
                } catch (IOException e) { /* the app closed the socket */ }
                close();
            }, "standin-feed-read");
            r.setDaemon(true);
            r.start();
        }

        void send(byte[] payload) { if (!closed) out.add(payload); }

        void close() {
            closed = true;
            clients.remove(this);
            out.add(new byte[0]);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    // ------------------------------------------------------------------ commands from the app (BinaryCommandEncoder)
    private void command(Client c, byte[] b) {
        int cmd = b[0] & 0xff;
        boolean on = b.length < 2 || b[1] == 1;
        String arg = null;
        int board = 1;
        if (b.length >= 4) {
            int n = ByteBuffer.wrap(b, 2, 2).getShort() & 0xffff;
            arg = new String(b, 4, Math.min(n, b.length - 4), StandardCharsets.ISO_8859_1);
            if (b.length > 4 + n) board = b[4 + n];
        }
        String boardName = board >= 1 && board <= 3 ? BOARD_BY_ID[board] : "RG";
        switch (cmd) {
            case 0: break; // the ping every 30 s: answered by nothing
            case 1: for (Market.Index x : m.data.indices) c.send(index(x)); break; // status on: the current index records
            case 33: c.send(index(m.index("COMPOSITE"))); break;
            case 34:
                for (Market.Stock s : m.stocks.values()) c.send(stockMaster(s));
                c.send(new byte[]{100});
                break;
            case 7:
                for (Map.Entry<String, Object[]> e : m.brokers.entrySet()) c.send(brokerMaster(e.getKey(), e.getValue()));
                c.send(new byte[]{106});
                break;
            case 6:
                if (on && !c.running) for (Market.Trade t : m.tape.subList(Math.max(0, m.tape.size() - 20), m.tape.size())) c.send(runningTrade(t));
                c.running = on;
                break;
            case 9:
                if (arg == null) {
                    c.allQuotes = on;
                    if (on) for (Market.Stock s : m.stocks.values()) for (String bd : Market.BOARDS) c.send(quote(s.code, bd));
                } else if (m.stocks.containsKey(arg)) {
                    if (on) { c.single.add(arg + "|" + boardName); c.send(quote(arg, boardName)); } else c.single.remove(arg + "|" + boardName);
                }
                break;
            case 8:
                c.brokerQuote = on;
                if (on) for (String br : m.brokers.keySet())
                    for (String bd : Market.BOARDS)
                        if (bd.equals("RG") || m.brokerQuote.containsKey(br + "|" + bd)) c.send(brokerQuote(br, bd));
                break;
            case 13:
                if (on) { for (JsonArray r : iter(m.data.regional)) c.send(regional(r)); c.send(new byte[]{102}); }
                break;
            case 14:
                if (on) for (JsonArray r : iter(m.data.currencies)) c.send(currency(r));
                break;
            case 15:
                c.indices = on;
                if (on) for (Market.Index x : m.data.indices) c.send(index(x));
                break;
            case 39:
                if (arg == null) break;
                if (on) { c.activity.add(arg); for (String k : m.activity.keySet()) if (k.startsWith(arg + "|")) c.send(activity(k, 20)); }
                else c.activity.remove(arg);
                break;
            case 37:
                if (arg == null) break;
                if (on) { c.summary.add(arg); for (String k : m.activity.keySet()) if (k.endsWith("|" + arg)) c.send(activity(k, 18)); }
                else c.summary.remove(arg);
                break;
            case 41:
                if (arg == null) break;
                if (on) { c.tracks.add(arg); for (Market.Order o : m.tracks.getOrDefault(arg, List.of())) c.send(track(arg, o)); }
                else c.tracks.remove(arg);
                break;
            case 18:
                if (arg == null || !m.stocks.containsKey(arg)) break;
                if (!on) { c.book.remove(arg + "|" + boardName); break; }
                c.book.add(arg + "|" + boardName);
                for (int side = 0; side < 2; side++) {
                    int rank = 0;
                    for (Map.Entry<Long, long[]> e : m.levels(arg, boardName, side).entrySet()) c.send(level(arg, boardName, side, e.getKey(), e.getValue(), ++rank));
                }
                if (boardName.equals("RG")) // queue entries name no board: only the regular board's are sent
                    for (int side = 0; side < 2; side++)
                        for (Market.Order o : m.side(arg + "|RG", side)) c.send(queue(side == 0 ? "B" : "O", o, o.left()));
                break;
            case 19:
                if (arg == null) break;
                if (!on) { c.tradeBook.remove(arg + "|" + boardName); break; }
                c.tradeBook.add(arg + "|" + boardName);
                for (Map.Entry<Long, long[]> e : m.tradeBook.getOrDefault(arg + "|" + boardName, new TreeMap<>()).descendingMap().entrySet())
                    c.send(tradeBookRow(arg, boardName, e.getKey(), e.getValue()));
                break;
            case 2: // [n][2][5] s request: the chart request names the stock (the first known code in it)
                if (arg == null) break;
                String code = "";
                for (String tok : arg.split("[^A-Za-z0-9-]+")) if (code.isEmpty() && m.stocks.containsKey(tok.toUpperCase())) code = tok.toUpperCase();
                if (!code.isEmpty()) for (byte[] p : chart(m.stocks.get(code))) c.send(p);
                c.send(new P(101).s(code).done());
                break;
            default: break;
        }
    }

    private static Iterable<JsonArray> iter(JsonArray a) {
        List<JsonArray> l = new ArrayList<>();
        if (a != null) a.forEach(e -> l.add(e.getAsJsonArray()));
        return l;
    }

    // ------------------------------------------------------------------ pushes after a Market change (called under the Market lock)
    private void publish(Market.Change ch) {
        for (Client c : clients) {
            for (String k : ch.quotes) if (c.allQuotes || c.single.contains(k)) { String[] p = k.split("\\|"); c.send(quote(p[0], p[1])); }
            for (String k : ch.levels) {
                String[] p = k.split("\\|");
                if (!c.book.contains(p[0] + "|" + p[1])) continue;
                int side = Integer.parseInt(p[2]), rank = 0;
                long price = Long.parseLong(p[3]);
                long[] lv = null;
                for (Map.Entry<Long, long[]> e : m.levels(p[0], p[1], side).entrySet()) { rank++; if (e.getKey() == price) { lv = e.getValue(); break; } }
                c.send(level(p[0], p[1], side, price, lv == null ? new long[2] : lv, lv == null ? 0 : rank));
            }
            for (Object[] q : ch.queue) {
                Market.Order o = (Market.Order) q[1];
                if (o.board.equals("RG") && c.book.contains(o.stock + "|RG")) c.send(queue((String) q[0], o, (Long) q[2]));
            }
            for (String k : ch.tradeBook) {
                String[] p = k.split("\\|");
                if (c.tradeBook.contains(p[0] + "|" + p[1])) c.send(tradeBookRow(p[0], p[1], Long.parseLong(p[2]), m.tradeBook.get(p[0] + "|" + p[1]).get(Long.parseLong(p[2]))));
            }
            if (c.running) for (Market.Trade t : ch.trades) c.send(runningTrade(t));
            if (c.brokerQuote) for (String k : ch.brokerQuotes) { String[] p = k.split("\\|"); c.send(brokerQuote(p[0], p[1])); }
            for (String k : ch.activity) {
                String[] p = k.split("\\|");
                if (c.activity.contains(p[0])) c.send(activity(k, 20));
                if (c.summary.contains(p[1])) c.send(activity(k, 18));
            }
            for (String k : ch.tracks) if (c.tracks.contains(k)) for (Market.Order o : m.tracks.getOrDefault(k, List.of())) c.send(track(k, o));
            if (c.indices && ch.indices) for (Market.Index x : m.data.indices) c.send(index(x));
        }
    }

    // ------------------------------------------------------------------ packet layouts (PacketDecoder is the reference)
    /** Payload writer: type byte, then strings as i16 length + bytes and big-endian numbers. */
    static final class P {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        private final DataOutputStream d = new DataOutputStream(b);
        P(int type) { b.write(type); }
        P s(String v) { byte[] x = (v == null ? "" : v).getBytes(StandardCharsets.ISO_8859_1); try { d.writeShort(x.length); d.write(x); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        P i(long v) { try { d.writeInt((int) v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        P h(int v) { try { d.writeShort(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        P l(long v) { try { d.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        P d(double v) { try { d.writeDouble(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        P b(int v) { b.write(v); return this; }
        byte[] done() { return b.toByteArray(); }
    }

    /** Type 0 (parseFlaggedRecord), regular board only: the app makes the NG/TN twins itself. */
    private byte[] stockMaster(Market.Stock s) {
        return new P(0).s(s.code).s("RG").s(s.name)
                .i(s.maxLots)        // ordSize: largest order in lots (meaning picked)
                .h(s.status)         // extraCode: 0 normal, other values a trading status (meaning picked)
                .s(s.sector)
                .b(s.sharia ? 0 : 1) // flag A, 0 = set: the app keeps it as "tradable" and lists the code with the sharia codes
                .b(0)                // flag B, 0 = set: order tracking allowed
                .h(s.lot)            // the app's lot size (Holding.lotSize, FormatUtil.getRating)
                .l(s.shares)         // sync: listed shares (meaning picked)
                .s(s.remark).done(); // message: the exchange's notation for the stock
    }

    /** Type 6 (parseAndRegisterEntry). */
    private byte[] brokerMaster(String code, Object[] b) {
        int type = (Integer) b[1];
        return new P(6).s(code)
                .s(type == 1 ? "Foreign" : type == 2 ? "State-owned" : "Local") // detail, not read by the app
                .s((String) b[0])  // name
                .i(type).done();   // count: broker type, 1 foreign, 2 state-owned, 0 local (OrderBookView colours 1 and 2; meaning picked)
    }

    /** Type 8 (parseLargeRecord): 2 strings, then 5 int, 2 long, 1 int, 6 long, 1 int, 1 long, 1 int, 8 long. */
    private byte[] quote(String code, String board) {
        Market.Stock s = m.stocks.get(code);
        Market.Quote q = m.quote(code, board);
        long[] band = Market.band(s.prev);
        long bid = m.bestPrice(code, board, 0), ask = m.bestPrice(code, board, 1), bidLots = 0, askLots = 0;
        for (long[] v : m.levels(code, board, 0).values()) bidLots += v[1];
        for (long[] v : m.levels(code, board, 1).values()) askLots += v[1];
        long change = q.last == 0 ? 0 : q.last - q.prev;
        return new P(8).s(code).s(board)
                .i(q.high).i(q.low).i(q.prev).i(q.open).i(q.last) // High, Low, Prev, Open, Last (QuoteRowView2)
                .l(q.volume).l(q.value)                           // Vol (shares), Val (rupiah)
                .i(q.freq)                                        // Freq
                .l(q.fBuyVal)                                     // grossValue: foreign buy value
                .l(q.fBuyVol)                                     // netValue: foreign buy volume (shares; QuoteRowView2 F.Vol.Buy)
                .l(q.prev)                                        // closingPrice: previous close, the reference price
                .l(q.fBuyVol)                                     // closingQuantity: foreign buy volume (shares)
                .l(q.fSellVol)                                    // closingValue: foreign sell volume (shares)
                .l(q.fSellVal)                                    // closingAmount: foreign sell value (QuoteRowView2 F.Sell)
                .i(bid)                                           // lastQuantity: best bid price
                .l(m.bestLots(code, board, 1))                    // tradeValue: best offer lots
                .i(ask)                                           // closingLot: best offer price
                .l(q.volume == 0 ? 0 : q.value / q.volume)        // avgPrice: average traded price
                .l(band[0])                                       // marketPrice: upper auto-rejection limit
                .l(band[1])                                       // marketValue: lower auto-rejection limit
                .l(q.value - q.fBuyVal)                           // realizedGain: domestic buy value (OverviewFragment's pie)
                .l(q.prev == 0 ? 0 : change * 10000 / q.prev)     // unrealizedGain: change in hundredths of a percent
                .l(q.value - q.fSellVal)                          // commision: domestic sell value (OverviewFragment's pie)
                .l(askLots)                                       // levy: total offer lots
                .l(s.shares).done();                              // tax: listed shares
        // (the meanings after Freq are picked here: the app's setters for them are not written yet)
    }

    /** Type 11 (parseTypedRecord): one price level; orders 0 and lots 0 remove it. */
    private byte[] level(String code, String board, int side, long price, long[] lv, int rank) {
        return new P(11).s(code).s(board).s(side == 0 ? "OB" : "OO").i(price).i(lv[0]).l(lv[1]) // price, orders, lots
                .i(rank).done(); // last int: the level's place from the best when sent (1 = best, 0 = gone; meaning picked)
    }

    /** Type 19 (parseSimpleRecord): one queued order; "B" bid or "O" offer adds it, "C" takes it out by key. */
    private byte[] queue(String type, Market.Order o, long lots) {
        return new P(19).s(type).s(o.broker).s(o.stock) // swc = the order's broker (OrderBookView shows getBroker)
                .i(o.price).l(lots)                     // rank = price, then lots left
                .l(o.jsxId).done();                     // key: the exchange order number
    }

    /** Type 12 (parseSmallRecord): done lots and trades at one price. */
    private byte[] tradeBookRow(String code, String board, long price, long[] v) {
        return new P(12).s(code).s(board).i(price).l(v[0]).i((int) v[1]).done();
    }

    /** Type 5 (parseDetailRecord), one running trade. */
    private byte[] runningTrade(Market.Trade t) {
        return new P(5).s(t.time)        // first string: trade time HH:mm:ss
                .s(t.stock).s(t.board)   // stock (the app filters sharia rows on this one), board
                .i(t.price).l(t.lots)    // price, lots (QuoteRowView draws this long in its Lot column)
                .i(t.prev)               // previous close (for change and %)
                .s(t.buy.broker).s(t.buy.investor)    // buyer broker, D/F
                .s(t.sell.broker).s(t.sell.investor)  // seller broker, D/F
                .s(t.id)                 // trade number
                .i(t.lots).done();       // lots again (not drawn; field meanings follow QuoteRowView's columns)
    }

    /** Type 7 (applyEntryUpdate), one broker on one board. */
    private byte[] brokerQuote(String broker, String board) {
        long[] v = m.brokerQuote.getOrDefault(broker + "|" + board, new long[6]);
        return new P(7).s(broker).s(board).i(v[0]).l(v[1]).l(v[2]) // buy trades, buy value, buy volume (shares)
                .i(v[3]).l(v[4]).l(v[5]).done();                    // sell trades, sell value, sell volume (shares)
    }

    /** Type 20 (parseRecordUpdate: stock, 12 longs, broker) or 18 (parseRecordUpdateAlt: broker, 12 longs, stock). */
    private byte[] activity(String key, int type) {
        String[] p = key.split("\\|");
        P w = new P(type).s(type == 20 ? p[1] : p[0]);
        for (long v : m.activity.get(key)) w.l(v); // domestic buy val/vol/freq, sell val/vol/freq, then foreign the same
        return w.s(type == 20 ? p[0] : p[1]).done();
    }

    /** Type 22 (applyNestedEntryUpdate): one order at a tracked stock.board.side.price. */
    private byte[] track(String key, Market.Order o) {
        String state = o.status == 1 ? "Q" : o.status == 2 ? "D" : "C"; // queued, done (fully matched), cancelled (withdrawn/amended)
        long lot = m.stocks.get(o.stock).lot;
        return new P(22).s(key).l(o.jsxId).s(o.time).s(state)
                .i(o.lots * lot).i(o.matched * lot).done(); // order shares, matched shares (the app divides by the lot size)
    }

    /** Type 9 (parseMetricsRecord). */
    private byte[] index(Market.Index x) {
        long[] t = m.indexTotals(x);
        return new P(9).s(x.name)
                .d(x.prev).d(x.prev) // previous close, open (no index open is kept: prev)
                .d(x.last).d(x.high).d(x.low)
                .i(t[2])     // frequency (trades)
                .l(t[0])     // volume (shares)
                .l(t[1]).done(); // value (rupiah)
    }

    /** Type 2 (parsePriceRecord): data row [name, last, prev, high, low, region]. The app keeps the first number as the
     *  previous close and the fifth as the last (RegionalIndexAdapter: change = fifth - first). */
    private static byte[] regional(JsonArray r) {
        double last = r.get(1).getAsDouble(), prev = r.get(2).getAsDouble();
        return new P(2).s(r.get(0).getAsString()).d(prev).d(r.get(3).getAsDouble()).d(r.get(4).getAsDouble())
                .d(last - prev)                                      // change (skipped by the app)
                .d(last)                                             // last (the app keeps it)
                .d(prev == 0 ? 0 : (last - prev) * 100 / prev)       // change % (skipped)
                .s(r.get(5).getAsString()).done();                   // note: region; "Commodity" rows are dropped by the app
    }

    /** Type 3 (parseDatedRecord): data row [pair, open, prev, last, base currency]. */
    private static byte[] currency(JsonArray r) {
        return new P(3).s(r.get(0).getAsString()).d(r.get(1).getAsDouble()).d(r.get(2).getAsDouble()) // open, previous (skipped by the app)
                .d(r.get(3).getAsDouble()).s(r.get(4).getAsString()).s(Market.now("yyyy-MM-dd HH:mm:ss")).done();
    }

    /** Type 1 records (parseCounterRecord): one per day, the data file's bars on the days before today, then today's if traded. */
    private List<byte[]> chart(Market.Stock s) {
        List<byte[]> out = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        List<String> days = new ArrayList<>();
        while (days.size() < s.bars.size()) {
            c.add(Calendar.DAY_OF_MONTH, -1);
            int d = c.get(Calendar.DAY_OF_WEEK);
            if (d != Calendar.SATURDAY && d != Calendar.SUNDAY) days.add(0, Market.fmt(c.getTime(), "yyyy-MM-dd"));
        }
        for (int i = 0; i < s.bars.size(); i++) out.add(bar(s.code, days.get(i), s.bars.get(i)));
        Market.Quote q = m.quote(s.code, "RG");
        if (q.open > 0) out.add(bar(s.code, Market.now("yyyy-MM-dd"), new long[]{q.open, q.high, q.low, q.last, q.volume}));
        return out;
    }
    /** bar = {open, high, low, close, volume}; sent as high, low, open, close (the app keeps the 4th int as the close). */
    private static byte[] bar(String code, String day, long[] bar) {
        return new P(1).s(code).s(day + " 00:00:00").i(bar[1]).i(bar[2]).i(bar[0]).i(bar[3]).l(bar[4]).done();
    }
}
