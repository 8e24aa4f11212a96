// Stand-in for the broker's servers (transaction server, side services and market-data feed), none of which can be
// had here: starts TradingServer on two HTTP ports and FeedServer on a TCP port, all on 127.0.0.1, over one Market
// read from stubs/standin/data.json. Runs alone (main) or in-process from tests (start/stop; port 0 = any free port).
package standin;

import java.io.IOException;
import java.nio.file.Path;

public final class StandIn implements AutoCloseable {
    /** The code's own ports: its base URL's 8080, the JSON API's 8443, the feed's 1235, and http's 80 for the side-service URLs that name none. */
    public static final int HTTP_PORT = 8080, API_PORT = 8443, FEED_PORT = 1235, WEB_PORT = 80;

    public final Market market;
    private final TradingServer http;
    private final FeedServer feed;

    private StandIn(Path data, int httpPort, int apiPort, int feedPort, int webPort) throws IOException {
        market = new Market(data);
        feed = new FeedServer(market, feedPort);
        http = new TradingServer(market, httpPort, apiPort, webPort);
    }

    /** Starts everything; the data file path is relative to the working directory (the project root). */
    public static StandIn start(String dataFile, int httpPort, int apiPort, int feedPort, int webPort) throws IOException {
        return new StandIn(Path.of(dataFile == null ? Market.DEFAULT_DATA : dataFile), httpPort, apiPort, feedPort, webPort);
    }

    public static StandIn start(int httpPort, int apiPort, int feedPort, int webPort) throws IOException { return start(null, httpPort, apiPort, feedPort, webPort); }

    public int httpPort() { return http.port(0); }
    public int apiPort() { return http.port(1); }
    public int webPort() { return http.port(2); }
    public int feedPort() { return feed.port(); }

    public void stop() {
        http.close();
        try { feed.close(); } catch (IOException ignored) { }
        market.close();
    }

    @Override public void close() { stop(); }

    /** java -cp ... standin.StandIn [httpPort apiPort feedPort webPort [dataFile]] */
    public static void main(String[] args) throws IOException, InterruptedException {
        int h = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT, a = args.length > 1 ? Integer.parseInt(args[1]) : API_PORT,
                f = args.length > 2 ? Integer.parseInt(args[2]) : FEED_PORT, w = args.length > 3 ? Integer.parseInt(args[3]) : WEB_PORT;
        StandIn s = start(args.length > 4 ? args[4] : null, h, a, f, w);
        System.out.println("stand-in servers on 127.0.0.1: http " + s.httpPort() + ", api " + s.apiPort() + ", feed " + s.feedPort() + ", web " + s.webPort());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join(); // the server threads are daemons
    }
}
