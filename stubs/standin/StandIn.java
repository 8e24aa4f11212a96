// Stand-in for the broker's servers (transaction server, side services and market-data feed), none of which can be
// had here: starts TradingServer on two HTTP ports and FeedServer on a TCP port, all on 127.0.0.1, over one Market
// read from stubs/standin/data.json. Runs alone (main) or in-process from tests (start/stop; port 0 = any free port).
package standin;

import java.io.IOException;
import java.nio.file.Path;

public final class StandIn implements AutoCloseable {
    public static final int HTTP_PORT = 8080, API_PORT = 8443, FEED_PORT = 1235;

    public final Market market;
    /** The one start() made last, so tests can read the stand-in's state (orders, limits) to check the app against. */
    public static volatile StandIn current;
    private final TradingServer http;
    private final FeedServer feed;

    private StandIn(Path data, int httpPort, int apiPort, int feedPort) throws IOException {
        market = new Market(data);
        feed = new FeedServer(market, feedPort);
        http = new TradingServer(market, httpPort, apiPort);
        current = this;
    }

    /** Starts everything; the data file path is relative to the working directory (the project root). */
    public static StandIn start(String dataFile, int httpPort, int apiPort, int feedPort) throws IOException {
        return new StandIn(Path.of(dataFile == null ? Market.DEFAULT_DATA : dataFile), httpPort, apiPort, feedPort);
    }

    public static StandIn start(int httpPort, int apiPort, int feedPort) throws IOException { return start(null, httpPort, apiPort, feedPort); }

    public int httpPort() { return http.port(0); }
    public int apiPort() { return http.port(1); }
    public int feedPort() { return feed.port(); }

    public void stop() {
        http.close();
        try { feed.close(); } catch (IOException ignored) { }
        market.close();
    }

    @Override public void close() { stop(); }

    /** java -cp ... standin.StandIn [httpPort apiPort feedPort [dataFile]] */
    public static void main(String[] args) throws IOException, InterruptedException {
        int h = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT, a = args.length > 1 ? Integer.parseInt(args[1]) : API_PORT,
                f = args.length > 2 ? Integer.parseInt(args[2]) : FEED_PORT;
        StandIn s = start(args.length > 3 ? args[3] : null, h, a, f);
        System.out.println("stand-in servers on 127.0.0.1: http " + s.httpPort() + ", api " + s.apiPort() + ", feed " + s.feedPort());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join(); // the server threads are daemons
    }
}
