/*
 * Runs a started Android service that holds one TCP connection to a market data server. A
 * background thread reads length-prefixed binary packets from it and turns each one into updates
 * of the shared StockData lists plus local broadcasts to the screens. onStartCommand maps most
 * FeedConfig.RequestCommand values to encoded requests, which sendRequestAsync writes to the
 * socket in queue order. It also records the active feeds, the per-screen subscriptions and the
 * codes, so that RESTART can resend them through resubscribeAll. START_SOCKET_CONNECTION has to
 * come first: it opens the socket, marks the link established and starts a ping thread that writes
 * a status request about every 30 seconds. closeSocket and notifyConnectionState end the
 * connection and tell listeners why.
 */
package id.co.belviria.postmaterial.connection;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Holding;
import app.model.Instrument;
import app.model.Instrument2;
import app.model.Item;
import app.model.Position2;
import app.model.Summary;
import app.model.Trade;

import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is only started, never bound, so clients drive it solely through intents that carry
 * a SERVICE_ID extra to onStartCommand.
 */
public class PostDataFeed extends Service {
    private final String logTag = PostDataFeed.class.getSimpleName();
    /**
     * Reader thread made by startConnectionThread; a new one is created only when the previous one
     * is null or no longer alive.
     */
    private Thread connectionThread;
    /**
     * Keep-alive thread; closeSocket interrupts it so that its sleep loop returns at once.
     */
    private Thread pingThread;
    /**
     * True from notifyConnectionState(null) until closeSocket. The read loop, the ping loop and
     * the error choice in the IOException handler all test it.
     */
    private boolean socketEstablished = false;
    /**
     * closeSocket sets this before it closes the streams, so the IOException raised in the blocked
     * read is treated as a requested stop and no error is broadcast. It is reset to false when a
     * new connection starts.
     */
    private boolean stopRequested = false;

    /**
     * Static, so one connection is shared by every instance of the service in the process;
     * startConnectionThread refuses to open a second one while this one is open.
     */
    private static Socket socket;
    private static InputStream socketInputStream;
    private static BufferedInputStream bufferedInput;

    /**
     * Each map is keyed by the screen (menu item) that asked for a code and holds that code, so
     * several screens can share one server subscription. A stop request goes to the server only
     * when no other key still maps to the same code.
     */
    private HashMap<FeedConfig.MenuItemType, String> orderBookSubscriptions = new HashMap<>();
    private HashMap<FeedConfig.MenuItemType, String> tradeBookSubscriptions = new HashMap<>();
    private HashMap<FeedConfig.MenuItemType, String> stockSummarySubscriptions = new HashMap<>();

    /**
     * brokerActivitiesCode and orderTrackingCode are kept for the matching stop command and for
     * resubscribeAll, which skips them while they are empty. singleStockCode selects which quotes
     * broadcastStockUpdate forwards to the complete-book screen.
     */
    private String brokerActivitiesCode = "";
    private String orderTrackingCode = "";
    private String singleStockCode = "";

    /**
     * Feeds currently switched on, in the order they were started. Because it is a list, starting
     * a feed twice stores it twice, one stop removes only one entry, and resubscribeAll resends
     * once per entry.
     */
    private List<FeedKind> activeFeeds = new ArrayList<>();
    /**
     * Every code passed to START_SINGLE_STOCK, stored as both key and value so that duplicates
     * collapse. resubscribeAll resends all of them, and STOP_SINGLE_STOCK does not remove entries.
     */
    private final ConcurrentHashMap<String, String> singleStockCodes = new ConcurrentHashMap<>();

    /**
     * Feeds that resubscribeAll switches over to resend the matching on request. Broker activities
     * and order tracking also need the code held in their field.
     */
    private enum FeedKind {
        RUNNING_TRADE,
        STOCK_QUOTE,
        BROKER_QUOTE,
        BROKER_ACTIVITIES,
        CURRENCY,
        REGIONAL_INDEX,
        INDICES,
        ORDER_TRACKING
    }

    /**
     * Handles packet type 100 with a header-only broadcast on the login action; the payload is not
     * read.
     */
    private void broadcastStockInit() {
        Intent updatedBroadcast = new Intent();
        updatedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        updatedBroadcast.setAction("id.co.belviria.postmaterial.action_login");
        updatedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.STOCK_INIT);
        sendLocalBroadcast(updatedBroadcast);
    }

    /**
     * Fans one decoded quote out to as many as four listeners. StockData.selectedStock must be
     * non-null, since it is read without a check, while comparedStock may be null. The selected
     * and compared stocks match on both code and class and are updated in place before their
     * broadcast. The complete-book broadcasts match on code alone and carry just the code, so a
     * code that is both in an order-book subscription and equal to singleStockCode produces two
     * identical broadcasts.
     */
    private void broadcastStockUpdate(Position2 summaryData) {

        if (summaryData.getSecurityCode().equals(StockData.selectedStock.getSecurityCode()) &&
                summaryData.getSecurityClass() == StockData.selectedStock.getSecurityClass()) {
            Intent updatedBroadcast = new Intent("id.co.belviria.postmaterial.action_stock");
            updatedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            StockData.selectedStock.updateFrom(summaryData);
            updatedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SINGLE_STOCK_QUOTE);
            sendLocalBroadcast(updatedBroadcast);
        }
        if (StockData.comparedStock != null &&
                summaryData.getSecurityCode().equals(StockData.comparedStock.getSecurityCode()) &&
                summaryData.getSecurityClass() == StockData.comparedStock.getSecurityClass()) {
            Intent updatedBroadcast = new Intent("id.co.belviria.postmaterial.action_stock");
            updatedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            StockData.comparedStock.updateFrom(summaryData);
            updatedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SINGLE_STOCK_QUOTE);
            sendLocalBroadcast(updatedBroadcast);
        }
        if (orderBookSubscriptions.containsValue(summaryData.getSecurityCode())) {
            Intent updatedBroadcast = new Intent("id.co.belviria.postmaterial.action_complete_book");
            updatedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            updatedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SINGLE_STOCK_QUOTE);
            updatedBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), summaryData.getSecurityCode());
            sendLocalBroadcast(updatedBroadcast);
        }
        if (singleStockCode.equals(summaryData.getSecurityCode())) {
            Intent updatedBroadcast = new Intent("id.co.belviria.postmaterial.action_complete_book");
            updatedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            updatedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SINGLE_STOCK_QUOTE);
            updatedBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), summaryData.getSecurityCode());
            sendLocalBroadcast(updatedBroadcast);
        }
    }

    /**
     * Starts the reader thread unless one is still running. Inside the thread, a still-open static
     * socket ends the attempt with ERR_SERVER_STARTED instead of opening a second connection.
     */
    private void startConnectionThread() {
        if (connectionThread != null) {
            if (connectionThread.isAlive()) {
                return;
            }
        }
        connectionThread = new Thread(new Runnable() {
            public void run() {
                if (socket != null && !socket.isClosed()) {
                    FormatUtil.logDebug(logTag, "Start Connection Aborted! Socket Started");
                    Intent updatedBroadcast = new Intent();
                    updatedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    updatedBroadcast.setAction("id.co.belviria.postmaterial.action_connection");
                    updatedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.DATA_FEED_ERROR);
                    updatedBroadcast.putExtra(FeedConfig.MessageField.ERROR_ID.toString(), FeedConfig.ErrorType.ERR_SERVER_STARTED);
                    sendLocalBroadcast(updatedBroadcast);
                    return;
                } else {
                    FormatUtil.logDebug(logTag, "Start Connection " + StockData.primaryMode.toString());
                    // Cleared here so that a failure on this new connection is reported even if an
                    // earlier closeSocket had set it.
                    stopRequested = false;
                }
                // The host is captured before connecting. The catch blocks compare it with the
                // current primaryMode host, so a failure from a connection whose host has since
                // changed is not reported as an error for the new one.
                String connectHost = StockData.primaryMode.getHost();
                try {
                    socket = new Socket(StockData.primaryMode.getHost(), StockData.primaryMode.getPort());
                    // 1 MiB socket buffers and a 1 MiB BufferedInputStream let bursts of packets
                    // queue up while this same thread is busy dispatching earlier ones.
                    socket.setReceiveBufferSize(1048576);
                    socket.setSendBufferSize(1048576);
                    socketInputStream = socket.getInputStream();
                    bufferedInput = new BufferedInputStream(socketInputStream, 1048576);
                    // buffer holds one raw read. feedDetector collects the two length bytes, and
                    // entryNum counts how many of them have been seen; 2 means a payload is being
                    // filled. entrySize and entryRead track the payload. All of these live outside
                    // the loop, so a packet split across reads resumes where it stopped.
                    byte[] buffer = new byte[65536];
                    byte[] feedDetector = new byte[2];
                    int readlen = 0;
                    int entrySize = 0;
                    int entryRead = 0;
                    int entryNum = 0;
                    byte[] dataBuffer = null;
                    // Marks the link established and broadcasts DATA_FEED_ESTABLISHED. This must
                    // come before the loop and before startPingThread, because both loop only
                    // while socketEstablished is true.
                    notifyConnectionState(null);
                    startPingThread();
                    // Each packet is a 2-byte big-endian length followed by that many payload bytes
                    while (socket != null && !socket.isClosed() && socketEstablished) {
                        // Blocks until data arrives. closeSocket unblocks it by closing the
                        // socket, which surfaces here as an IOException.
                        readlen = bufferedInput.read(buffer);
                        if (readlen == -1) {
                            break;
                        } else {
                            for (int i = 0; i < readlen; i++) {
                                if (entryNum == 2) {
                                    // Payload byte: copied into the packet array. When the count
                                    // reaches entrySize, the whole packet is dispatched on this
                                    // thread and the state returns to reading a header.
                                    dataBuffer[entryRead] = buffer[i];
                                    entryRead++;
                                    if (entryRead == entrySize) {
                                        // The array is dispatched and then dropped, never reused,
                                        // so handlers that put it into a broadcast hold bytes that
                                        // later packets do not overwrite.
                                        dispatchPacket(dataBuffer);
                                        dataBuffer = null;
                                        entryNum = 0;
                                        entryRead = 0;
                                    }
                                } else {
                                    // Header byte: after the second one the length is known, and a
                                    // payload array of exactly that size is allocated.
                                    feedDetector[entryNum] = buffer[i];
                                    entryNum++;
                                    if (entryNum == 2) {
                                        // Unsigned big-endian length: bytes 0x01 0x2C give 300,
                                        // and the mask turns 0xFF 0xFF into 65535 instead of -1. A
                                        // zero length carries no payload and is skipped by going
                                        // back to header mode.
                                        entrySize = ByteBuffer.wrap(feedDetector).getShort() & 0xFFFF;
                                        if (entrySize == 0) {
                                            entryNum = 0;
                                        } else {
                                            dataBuffer = new byte[entrySize];
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // End of stream while still established means the server closed the
                    // connection. If closeSocket ended the loop first, socketEstablished is false
                    // and nothing is reported.
                    if (readlen == -1 && socketEstablished) {
                        notifyConnectionState(FeedConfig.ErrorType.ERR_SERVER_DISCONNECTED);
                    }
                } catch (UnknownHostException unknownHostException) {
                    // Reported only when the host has not changed since connecting; the log names
                    // the first stack frame that comes from the app's own package.
                    if (connectHost.equals(StockData.primaryMode.getHost())) {
                        FormatUtil.logDebug(logTag, "Unknown Host Exception with Error Message : " + unknownHostException.getMessage());
                        for (int index = 0; index < unknownHostException.getStackTrace().length; index++) {
                            if (unknownHostException.getStackTrace()[index].getClassName().contains("id.co.belviria.postmaterial")) {
                                FormatUtil.logDebug(logTag, "Caused By : " + unknownHostException.getStackTrace()[index]);
                                break;
                            }
                        }
                        notifyConnectionState(FeedConfig.ErrorType.ERR_UNKNOWN_HOST);
                    }
                } catch (IOException ioException) {
                    if (connectHost.equals(StockData.primaryMode.getHost())) {
                        FormatUtil.logDebug(logTag, "IOException with Error Message : " + ioException.getMessage());
                        for (int index = 0; index < ioException.getStackTrace().length; index++) {
                            if (ioException.getStackTrace()[index].getClassName().contains("id.co.belviria.postmaterial")) {
                                FormatUtil.logDebug(logTag, "Caused By : " + ioException.getStackTrace()[index]);
                                break;
                            }
                        }
                        // A stop requested through closeSocket stays silent. Otherwise a failure
                        // after the link was up is ERR_IO_BROKEN, and a failure while connecting
                        // is ERR_IO.
                        if (!stopRequested) {
                            if (socketEstablished) {
                                notifyConnectionState(FeedConfig.ErrorType.ERR_IO_BROKEN);
                            } else {
                                notifyConnectionState(FeedConfig.ErrorType.ERR_IO);
                            }
                        }
                    } else {
                        // The failure belongs to a connection to an earlier host, so the socket is
                        // closed quietly without a broadcast.
                        closeSocket();
                    }
                } catch (Exception exception) {
                    // Any other exception shows a notice with its class name, and a second notice
                    // if a stack frame comes from the app package. Then ERR_UNKNOWN is reported,
                    // which also closes the socket.
                    MainActivity.showNotice("Notice", "Datafeed Exception " + exception.getClass().getSimpleName());
                    for (int index = 0; index < exception.getStackTrace().length; index++) {
                        if (exception.getStackTrace()[index].getClassName().contains("id.co.belviria.postmaterial")) {
                            MainActivity.showNotice("Notice", "Datafeed error " + exception.getClass().getSimpleName());
                            break;
                        }
                    }
                    notifyConnectionState(FeedConfig.ErrorType.ERR_UNKNOWN);
                }
                FormatUtil.logDebug(logTag, "Socket Died");
            }
        });
        connectionThread.start();
    }

    /**
     * Keep-alive loop: sends the status-off request, then waits 3000 steps of 10 ms, which is 30
     * seconds. It checks socketEstablished at every step, so a closed link stops the loop within
     * about 10 ms. An interrupt from closeSocket ends it at once, and a still-running ping thread
     * prevents a second one from starting.
     */
    private void startPingThread() {
        if (pingThread != null) {
            if (pingThread.isAlive()) {
                FormatUtil.logDebug(logTag, "Thread Ping is Still Alive");
                return;
            }
        }
        pingThread = new Thread(new Runnable() {
            public void run() {
                FormatUtil.logDebug(logTag, "Ping Started");
                // The socket null check alone would not end this loop, because closeSocket closes
                // the static socket but keeps the object; socketEstablished is what stops it.
                while (socket != null && socketEstablished) {
                    // sendRequest runs synchronously on this thread and its result is ignored, so
                    // a failed ping raises no error broadcast.
                    sendRequest(BinaryCommandEncoder.encodeStatusOff());
                    for (int index = 0; index < 300 * 10; index++) {
                        try {
                            Thread.sleep(10);
                            if (!socketEstablished) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            FormatUtil.logDebug(logTag, "Ping Interrupted Exception");
                            FormatUtil.logDebug(logTag, "Ping Stopped");
                            return;
                        }
                    }
                }
                FormatUtil.logDebug(logTag, "Ping Stopped");
            }
        });
        pingThread.start();
    }

    /**
     * Clears the flags before the streams close, so the reader thread, woken by the close, treats
     * its IOException as a requested stop. It does nothing when there is no open socket, and an
     * exception while closing is logged and swallowed. notifyConnectionState calls this first for
     * every error.
     */
    private void closeSocket() {
        try {
            if (socket != null && !socket.isClosed()) {
                socketEstablished = false;
                stopRequested = true;
                socketInputStream.close();
                bufferedInput.close();
                socket.close();
                // Interrupting wakes the ping thread from its 10 ms sleep, so it exits instead of
                // waiting for the next flag check.
                pingThread.interrupt();
            }
        } catch (Exception exception) {
            FormatUtil.logDebug(logTag, "Stop Socket Connection Exception : " + exception.getClass().getSimpleName());
            exception.printStackTrace();
        }
    }

    /**
     * The incoming record carries a "yyyy-MM-dd hh:mm:ss" timestamp in its symbol field. Records
     * that parse are rewritten into display fields and added to StockData.priceHistory; unparseable
     * ones are dropped.
     */
    private void storeHistoricalTrade(byte[] serialRecord) {
        Instrument newTradeReport = PacketDecoder.parseCounterRecord(serialRecord);
        if (newTradeReport != null) {
            Date metricsDate = FormatUtil.parseDate(newTradeReport.getSymbol(), "yyyy-MM-dd hh:mm:ss");
            if (metricsDate != null) {
                // Keeps only records less than three years old: 3 × 365 × 24 × 60 × 60 × 1000 =
                // 94,608,000,000 ms. The L suffix on the last factor makes the product long; the
                // first five factors alone give 94,608,000 seconds, which still fits in an int.
                if (System.currentTimeMillis() - metricsDate.getTime() < 3 * 365 * 24 * 60 * 60 * 1000L) {
                    // One parsed date is stored three ways. A full day label goes in the exchange
                    // field, and a yyyyMMdd key that sorts as text in date order is passed to
                    // reserve. A month label replaces the raw timestamp in the symbol field.
                    newTradeReport.setExchange(FormatUtil.formatDate(metricsDate, "dd MMM yyyy"));
                    newTradeReport.reserve(FormatUtil.formatDate(metricsDate, "yyyyMMdd"));
                    newTradeReport.setSymbol(FormatUtil.formatDate(metricsDate, "MMM yyyy"));
                    // priceHistory grows by appending only; no sorting or duplicate check happens
                    // here.
                    StockData.priceHistory.add(newTradeReport);
                }
            }
        }
    }

    /**
     * Packet type 101: the payload is decoded to a string and forwarded unchanged as CHART content
     * to the stock screen, with no state stored.
     */
    private void broadcastChart(byte[] serialRecord) {
        String stockFeedMetrics = PacketDecoder.parseStringPayload(serialRecord);
        Intent stockFeedBroadcast = new Intent();
        stockFeedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        stockFeedBroadcast.setAction("id.co.belviria.postmaterial.action_stock");
        stockFeedBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), stockFeedMetrics);
        stockFeedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CHART);
        sendLocalBroadcast(stockFeedBroadcast);
    }

    /**
     * Packet type 0 builds the stock universe. Only records with a non-empty name and class RG are
     * used, and a code already in StockData.stockCodes is ignored. A new code is inserted at the
     * same sorted index into stockScores, stockCodes, stocks, stocksNg and stocksTn. stocksNg and
     * stocksTn each get a fresh entry of class NG or TN for the same code.
     */
    private void handleTradeOrder(byte[] serialRecord) {
        Holding categorizedAlert = PacketDecoder.parseFlaggedRecord(serialRecord);
        if (categorizedAlert != null) {
            if (!categorizedAlert.getName().equals("") && categorizedAlert.getAssetClass() == FeedConfig.ReportCategory.RG) {
                Position2 tradeDetails = new Position2();
                tradeDetails.setSecurityCode(categorizedAlert.getCode());
                tradeDetails.setSecurityName(categorizedAlert.getName());
                tradeDetails.setSecurityClass(categorizedAlert.getAssetClass());
                // findInsertIndex expects stockCodes in ascending order and returns -1 for a code
                // that is already present.
                int insertAt = findInsertIndex(tradeDetails.getSecurityCode(), StockData.stockCodes);
                // When dayTradeCodes is empty, the selected flag from the record is left as it
                // was.
                if (!StockData.dayTradeCodes.isEmpty()) {
                    // Selected becomes true for codes in dayTradeCodes and false for every other
                    // code.
                    if (StockData.dayTradeCodes.contains(categorizedAlert.getCode())) {
                        categorizedAlert.setSelected(true);
                    } else {
                        categorizedAlert.setSelected(false);
                    }
                }
                if (insertAt != -1) {
                    StockData.stockScores.add(insertAt, categorizedAlert);
                    StockData.stockCodes.add(insertAt, tradeDetails.getSecurityCode());
                    // shariaCodes gets the code at most once, and only when the record is flagged
                    // tradable.
                    if (categorizedAlert.isTradable() && !StockData.shariaCodes.contains(categorizedAlert.getCode())) {
                        StockData.shariaCodes.add(categorizedAlert.getCode());
                    }
                    StockData.stocks.add(insertAt, tradeDetails);
                    // Replacing selectedStock with the list entry makes later quote updates reach
                    // the selected stock through the same object that the list holds.
                    if (tradeDetails.getSecurityCode().equals(StockData.selectedStock.getSecurityCode())) {
                        StockData.selectedStock = tradeDetails;
                    }
                    Position2 pendingTrade = new Position2();
                    pendingTrade.setSecurityCode(categorizedAlert.getCode());
                    pendingTrade.setSecurityName(categorizedAlert.getName());
                    // The NG and TN entries start with only code, name and class; handleStockQuote
                    // can later fill them through updateFrom.
                    pendingTrade.setSecurityClass(FeedConfig.ReportCategory.NG);
                    StockData.stocksNg.add(insertAt, pendingTrade);
                    Position2 tradeExecuted = new Position2();
                    tradeExecuted.setSecurityCode(categorizedAlert.getCode());
                    tradeExecuted.setSecurityName(categorizedAlert.getName());
                    tradeExecuted.setSecurityClass(FeedConfig.ReportCategory.TN);
                    StockData.stocksTn.add(insertAt, tradeExecuted);
                }
            }
        }
    }

    /**
     * Packet type 8: the quote is first stored in the list matching its class. When showGrowth is
     * set it is then announced to the highlights screen, and finally it is passed to
     * broadcastStockUpdate.
     */
    private void handleOrderUpdate(byte[] serialRecord) {
        Position2 receivedSummary = PacketDecoder.parseLargeRecord(serialRecord);
        handleStockQuote(receivedSummary);
        if (StockData.showGrowth) broadcastWatch(receivedSummary.getSecurityCode());
        broadcastStockUpdate(receivedSummary);
    }

    /**
     * Packet type 12: the raw packet bytes go out as CONTENT for the complete-book screen to
     * decode; nothing is stored here.
     */
    private void broadcastTradeBook(byte[] serialRecord) {
        Intent tradeBroadcast = new Intent("id.co.belviria.postmaterial.action_complete_book");
        tradeBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        tradeBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.TRADE_BOOK);
        tradeBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), serialRecord);
        sendLocalBroadcast(tradeBroadcast);
    }

    /**
     * Writes one encoded request straight to the socket's output stream and flushes it. It returns
     * false only when the write throws an IOException or NullPointerException; with no socket,
     * nothing is written and true is returned. The bytes are also joined as signed decimals with a
     * pipe after each one, so a failed request can be logged together with the socket state.
     */
    private boolean sendRequest(byte[] requestMetrics) {
        if (socket != null) {
            StringBuilder requestLog = new StringBuilder();
            try {
                for (byte next : requestMetrics) {
                    requestLog.append(next);
                    requestLog.append("|");
                }
                socket.getInetAddress();
                OutputStream requestStream = socket.getOutputStream();
                // Both the ping thread and the AsyncTask worker can reach this write.
                requestStream.write(requestMetrics);
                requestStream.flush();
            } catch (IOException e) {
                FormatUtil.logDebug(logTag, "IOException : " + requestLog.toString());
                FormatUtil.logDebug(logTag, "IOException WHEN SENDING REQUEST [socket.isConnected()] : " + socket.isConnected() + " [inputStream==null] : " + (socketInputStream == null) + " socketEstablished : " + socketEstablished + " " + e.getMessage());
                FormatUtil.logDebug(logTag, "IOException WHEN SENDING REQUEST [socket.getHostName] : " + socket.getInetAddress() + " [GlobalVariable] : " + StockData.primaryMode.getHost());
                e.printStackTrace();
                return false;
            } catch (NullPointerException nullMetrics) {
                FormatUtil.logDebug(logTag, "NullPointerException : " + requestLog.toString());
                FormatUtil.logDebug(logTag, "NullPointerException WHEN SENDING REQUEST [socket.isConnected()] : " + socket.isConnected() + " [inputStream==null] : " + (socketInputStream == null) + " socketEstablished : " + socketEstablished + " " + nullMetrics.getMessage());
                FormatUtil.logDebug(logTag, "NullPointerException WHEN SENDING REQUEST [socket.getHostName] : " + socket.getInetAddress() + " [GlobalVariable] : " + StockData.primaryMode.getHost());
                nullMetrics.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Runs sendRequest off the main thread. AsyncTask.execute runs tasks one at a time on a shared
     * serial executor, so the requests queued by one command, such as the three order-book
     * requests, reach the socket in the order queued. A false result is handled on the main thread
     * by notifyConnectionState, which closes the socket and broadcasts ERR_DATA_FEED_SEND_REQUEST.
     */
    private void sendRequestAsync(final byte[] requestMetrics) {
        AsyncTask<Void, Void, Boolean> sendRequestTask = new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                return sendRequest(requestMetrics);
            }

            protected void onPostExecute(Boolean indicator) {
                if (!indicator) {
                    notifyConnectionState(FeedConfig.ErrorType.ERR_DATA_FEED_SEND_REQUEST);
                }
            }
        };
        sendRequestTask.execute();
    }

    /**
     * Destroying the service closes the static socket, which also ends the reader and ping loops.
     */
    @Override
    public void onDestroy() {
        FormatUtil.logDebug(PostDataFeed.class.getSimpleName(), "onDestroy");
        closeSocket();
        super.onDestroy();
    }

    /**
     * Each start intent carries a FeedConfig.RequestCommand under SERVICE_ID; intents without one
     * are ignored. Feed commands pair an on or off request with an activeFeeds change. Per-code
     * commands read the code from CONTENT and, for book and summary commands, the requesting
     * screen from ENUM. The state recorded here is what resubscribeAll resends on RESTART.
     */
    @Override
    public int onStartCommand(Intent commandIntent, int flags, int startId) {
        if (commandIntent != null) {
            Object extraObj = commandIntent.getExtras().get(FeedConfig.MessageField.SERVICE_ID.toString());
            if (extraObj != null) {
                if (extraObj instanceof FeedConfig.RequestCommand) {
                    switch ((FeedConfig.RequestCommand) extraObj) {
                        case START_SOCKET_CONNECTION:
                            startConnectionThread();
                            break;
                        case STOP_SOCKET_CONNECTION:
                            // Only activeFeeds is cleared; the per-screen maps and the stored
                            // codes stay as they are.
                            activeFeeds.clear();
                            closeSocket();
                            stopSelf();
                            break;
                        case STOCK_BROKER_INIT:
                            // Login set-up: three requests queued in this order.
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery34());
                            sendRequestAsync(BinaryCommandEncoder.encodeStatusOn());
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery7());
                            break;
                        case START_RUNNING_TRADE:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery6On());
                            activeFeeds.add(FeedKind.RUNNING_TRADE);
                            break;
                        case STOP_RUNNING_TRADE:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery6Off());
                            activeFeeds.remove(FeedKind.RUNNING_TRADE);
                            break;
                        case START_STOCK_QUOTE:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery9On());
                            activeFeeds.add(FeedKind.STOCK_QUOTE);
                            break;
                        case STOP_STOCK_QUOTE:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery9Off());
                            activeFeeds.remove(FeedKind.STOCK_QUOTE);
                            break;
                        case START_BROKER_QUOTE:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery8On());
                            activeFeeds.add(FeedKind.BROKER_QUOTE);
                            break;
                        case STOP_BROKER_QUOTE:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery8Off());
                            activeFeeds.remove(FeedKind.BROKER_QUOTE);
                            break;
                        case START_BROKER_ACTIVITIES:
                            // CONTENT is required to start. The code is kept so that
                            // STOP_BROKER_ACTIVITIES and resubscribeAll can name it.
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                brokerActivitiesCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                                sendRequestAsync(BinaryCommandEncoder.encodeCommand39(brokerActivitiesCode));
                                activeFeeds.add(FeedKind.BROKER_ACTIVITIES);
                            }
                            break;
                        case STOP_BROKER_ACTIVITIES:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                // The stop names the stored code, not the one in this intent,
                                // whose CONTENT only has to be present.
                                sendRequestAsync(BinaryCommandEncoder.encodeCommand39Off(brokerActivitiesCode));
                                brokerActivitiesCode = "";
                                activeFeeds.remove(FeedKind.BROKER_ACTIVITIES);
                            }
                            break;
                        case START_STOCK_SUMMARY:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                String targetCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                                Object menuRef = commandIntent.getExtras().get(FeedConfig.MessageField.ENUM.toString());
                                if (menuRef != null) {
                                    if (menuRef instanceof FeedConfig.MenuItemType) {
                                        // The screen is registered under its menu key. Two screens
                                        // asking for the same code each queue the request, and
                                        // both must stop before the off request goes out.
                                        stockSummarySubscriptions.put((FeedConfig.MenuItemType) menuRef, targetCode);
                                        sendRequestAsync(BinaryCommandEncoder.encodeCommand37(targetCode));
                                    }
                                }
                            }
                            break;
                        case STOP_STOCK_SUMMARY:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                String targetCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                                Object menuRef = commandIntent.getExtras().get(FeedConfig.MessageField.ENUM.toString());
                                if (menuRef != null) {
                                    if (menuRef instanceof FeedConfig.MenuItemType) {
                                        // Example: BUY and SELL both hold code X. Stopping BUY
                                        // leaves SELL mapped to X, so no off request is sent;
                                        // stopping SELL then sends it. A stop from a screen that
                                        // never registered is ignored.
                                        if (stockSummarySubscriptions.containsKey(menuRef)) {
                                            stockSummarySubscriptions.remove(menuRef);
                                            if (!stockSummarySubscriptions.containsValue(targetCode)) {
                                                sendRequestAsync(BinaryCommandEncoder.encodeCommand37Off(targetCode));
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case CHART:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                sendRequestAsync(BinaryCommandEncoder.encodeIndexedString(commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()), 5));
                            }
                            break;
                        case START_ORDER_BOOK:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                String targetCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                                Object menuRef = commandIntent.getExtras().get(FeedConfig.MessageField.ENUM.toString());
                                if (menuRef != null) {
                                    if (menuRef instanceof FeedConfig.MenuItemType) {
                                        // Order book: three flagged requests with arguments 1, 2
                                        // and 3 are queued per start, and the matching stop sends
                                        // the unflagged encodeCommand18 with the same three
                                        // arguments.
                                        orderBookSubscriptions.put((FeedConfig.MenuItemType) menuRef, targetCode);
                                        sendRequestAsync(BinaryCommandEncoder.encodeCommand18Flagged(targetCode, 1));
                                        sendRequestAsync(BinaryCommandEncoder.encodeCommand18Flagged(targetCode, 2));
                                        sendRequestAsync(BinaryCommandEncoder.encodeCommand18Flagged(targetCode, 3));
                                    }
                                }
                            }
                            break;
                        case STOP_ORDER_BOOK:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                String targetCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                                Object menuRef = commandIntent.getExtras().get(FeedConfig.MessageField.ENUM.toString());
                                if (menuRef != null) {
                                    if (menuRef instanceof FeedConfig.MenuItemType) {
                                        if (orderBookSubscriptions.containsKey(menuRef)) {
                                            orderBookSubscriptions.remove(menuRef);
                                            // Same shared-code rule as STOP_STOCK_SUMMARY, applied
                                            // to the order-book map.
                                            if (!orderBookSubscriptions.containsValue(targetCode)) {
                                                sendRequestAsync(BinaryCommandEncoder.encodeCommand18(targetCode, 1));
                                                sendRequestAsync(BinaryCommandEncoder.encodeCommand18(targetCode, 2));
                                                sendRequestAsync(BinaryCommandEncoder.encodeCommand18(targetCode, 3));
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case START_TRADE_BOOK:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                String targetCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                                Object menuRef = commandIntent.getExtras().get(FeedConfig.MessageField.ENUM.toString());
                                if (menuRef != null) {
                                    if (menuRef instanceof FeedConfig.MenuItemType) {
                                        // Trade book follows the order-book pattern, using
                                        // encodeCommand19Flagged to start and encodeCommand19 to
                                        // stop.
                                        tradeBookSubscriptions.put((FeedConfig.MenuItemType) menuRef, targetCode);
                                        sendRequestAsync(BinaryCommandEncoder.encodeCommand19Flagged(targetCode, 1));
                                        sendRequestAsync(BinaryCommandEncoder.encodeCommand19Flagged(targetCode, 2));
                                        sendRequestAsync(BinaryCommandEncoder.encodeCommand19Flagged(targetCode, 3));
                                    }
                                }
                            }
                            break;
                        case STOP_TRADE_BOOK:
                            if (commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()) != null) {
                                String targetCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                                Object menuRef = commandIntent.getExtras().get(FeedConfig.MessageField.ENUM.toString());
                                if (menuRef != null) {
                                    if (menuRef instanceof FeedConfig.MenuItemType) {
                                        if (tradeBookSubscriptions.containsKey(menuRef)) {
                                            tradeBookSubscriptions.remove(menuRef);
                                            if (!tradeBookSubscriptions.containsValue(targetCode)) {
                                                sendRequestAsync(BinaryCommandEncoder.encodeCommand19(targetCode, 1));
                                                sendRequestAsync(BinaryCommandEncoder.encodeCommand19(targetCode, 2));
                                                sendRequestAsync(BinaryCommandEncoder.encodeCommand19(targetCode, 3));
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case START_CURRENCY:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery14On());
                            activeFeeds.add(FeedKind.CURRENCY);
                            break;
                        case STOP_CURRENCY:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery14Off());
                            activeFeeds.remove(FeedKind.CURRENCY);
                            break;
                        case START_REGIONAL_INDEX:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery13On());
                            activeFeeds.add(FeedKind.REGIONAL_INDEX);
                            break;
                        case STOP_REGIONAL_INDEX:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery13Off());
                            activeFeeds.remove(FeedKind.REGIONAL_INDEX);
                            break;
                        case START_INDICES:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery15On());
                            activeFeeds.add(FeedKind.INDICES);
                            break;
                        case STOP_INDICES:
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery15Off());
                            activeFeeds.remove(FeedKind.INDICES);
                            break;
                        case ONE_TIME_IHSG:
                            FormatUtil.formatDate(new Date(System.currentTimeMillis()), "dd MMM yyyy HH:mm");
                            sendRequestAsync(BinaryCommandEncoder.encodeQuery33());
                            break;
                        case START_ORDER_TRACKING:
                            // The code is stored as given; STOP_ORDER_TRACKING and resubscribeAll
                            // reuse it.
                            orderTrackingCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            sendRequestAsync(BinaryCommandEncoder.encodeCommand41(orderTrackingCode));
                            activeFeeds.add(FeedKind.ORDER_TRACKING);
                            break;
                        case STOP_ORDER_TRACKING:
                            sendRequestAsync(BinaryCommandEncoder.encodeCommand41Off(orderTrackingCode));
                            orderTrackingCode = "";
                            activeFeeds.remove(FeedKind.ORDER_TRACKING);
                            break;
                        case START_SINGLE_STOCK:
                            // singleStockCode selects which quotes broadcastStockUpdate forwards.
                            // The three named requests go out with arguments 1, 3 and 2, in that
                            // order.
                            singleStockCode = commandIntent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            sendRequestAsync(BinaryCommandEncoder.encodeNamedCommand(singleStockCode, 1));
                            sendRequestAsync(BinaryCommandEncoder.encodeNamedCommand(singleStockCode, 3));
                            sendRequestAsync(BinaryCommandEncoder.encodeNamedCommand(singleStockCode, 2));
                            singleStockCodes.put(singleStockCode, singleStockCode);
                            break;
                        case STOP_SINGLE_STOCK:
                            // Only the broadcast filter is cleared: no request is sent, and the
                            // code stays in singleStockCodes.
                            singleStockCode = "";
                            break;
                        case RESTART:
                            // Resends every recorded subscription over the current socket.
                            resubscribeAll();
                            break;
                    }
                }
            }
        }
        return super.onStartCommand(commandIntent, flags, startId);
    }

    /**
     * Packet type 9: a record decoded as COMPOSITE triggers IHSG_UPDATE for the main screen.
     * Separately, when showRatios is set, every type 9 packet triggers a LOCAL_INDEX broadcast for
     * the highlights screen, whatever its name.
     */
    private void broadcastIhsgUpdate(byte[] serialRecord) {
        String compositeRecord = PacketDecoder.parseMetricsRecord(serialRecord);
        if (compositeRecord.equals("COMPOSITE")) {
            Intent categoryBroadcast = new Intent("id.co.belviria.postmaterial.action_main");
            categoryBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            categoryBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.IHSG_UPDATE);
            sendLocalBroadcast(categoryBroadcast);
        }
        if (StockData.showRatios) {
            Intent indicesBroadcast = new Intent("id.co.belviria.postmaterial.action_highlights");
            indicesBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            indicesBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.LOCAL_INDEX);
            sendLocalBroadcast(indicesBroadcast);
        }
    }

    /**
     * Upsert into StockData.stocks: the first entry whose updateFrom returns true absorbs the
     * quote. Only when none does is the quote object itself appended at the end. addPendingOrder
     * and addTradedOrder apply the same rule to stocksNg and stocksTn.
     */
    private void addRegisteredOrder(Position2 summaryData) {
        int update = 0;
        for (int index = 0; index < StockData.stocks.size(); index++) {
            if (StockData.stocks.get(index).updateFrom(summaryData)) {
                update = 1;
                break;
            }
        }
        if (update == 0) {
            StockData.stocks.add(summaryData);
        }
    }

    private void addPendingOrder(Position2 summaryData) {
        int update = 0;
        for (int index = 0; index < StockData.stocksNg.size(); index++) {
            if (StockData.stocksNg.get(index).updateFrom(summaryData)) {
                update = 1;
                break;
            }
        }
        if (update == 0) {
            StockData.stocksNg.add(summaryData);
        }
    }

    /**
     * Packet type 22: the decoder applies the update itself and reports whether it did; only then
     * is the order screen told to refresh.
     */
    private void broadcastOrderTracking(byte[] serialRecord) {
        if (PacketDecoder.applyNestedEntryUpdate(serialRecord)) {
            Intent orderBroadcast = new Intent("id.co.belviria.postmaterial.action_order");
            orderBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            orderBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_TRACKING);
            sendLocalBroadcast(orderBroadcast);
        }
    }

    // The first byte of a packet selects its message type
    private void dispatchPacket(byte[] packet) {
        // Runs on the reader thread, so each handler finishes before more bytes are taken from the
        // socket.
        if (packet == null || packet.length == 0) {
            return;
        }
        // The type is a signed byte, and every case value is at most 127. Types without a case,
        // such as 4 or 10, are dropped.
        byte packetType = packet[0];
        switch (packetType) {
            case 0:
                handleTradeOrder(packet);
                break;
            case 1:
                storeHistoricalTrade(packet);
                break;
            case 2:
                broadcastRegionalIndex(packet, false);
                break;
            case 3:
                broadcastCurrency(packet);
                break;
            case 5:
                broadcastRunningTrade(packet);
                break;
            case 6:
                storeRecord(packet);
                break;
            case 7:
                broadcastBrokerQuote(packet);
                break;
            case 8:
                handleOrderUpdate(packet);
                break;
            case 9:
                broadcastIhsgUpdate(packet);
                break;
            case 11:
                broadcastOrderBook(packet);
                break;
            case 12:
                broadcastTradeBook(packet);
                break;
            case 18:
            case 20:
                // Types 18 and 20 share a handler; the flag is true only for 20.
                broadcastSummary(packet, packetType == 20);
                break;
            case 19:
                updateOrderBookLevels(packet);
                break;
            case 22:
                broadcastOrderTracking(packet);
                break;
            case 100:
                broadcastStockInit();
                break;
            case 101:
                broadcastChart(packet);
                break;
            case 102:
                broadcastRegionalIndex(packet, true);
                break;
            case 106:
                broadcastBrokerInit();
                break;
            default:
                break;
        }
    }

    /**
     * At most one broadcast is sent per list: the first matching entry in stocksPrev, then the
     * first in stocksNext when extra quotes are enabled.
     */
    private void broadcastPersonalQuote(Position2 summaryData) {
        for (int index = 0; index < StockData.stocksPrev.size(); index++) {
            if (StockData.stocksPrev.get(index).updateFrom(summaryData)) {
                Intent personalBroadcast = new Intent("id.co.belviria.postmaterial.action_personal");
                personalBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
                personalBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PERSONAL_QUOTE);
                sendLocalBroadcast(personalBroadcast);
                break;
            }
        }
        // The second list is consulted only when FormatUtil.isLandscape() returns true.
        if (FormatUtil.isLandscape()) {
            for (int index = 0; index < StockData.stocksNext.size(); index++) {
                if (StockData.stocksNext.get(index).updateFrom(summaryData)) {
                    Intent personalBroadcast = new Intent("id.co.belviria.postmaterial.action_personal");
                    personalBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
                    personalBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.PERSONAL_QUOTE_EXTRA);
                    sendLocalBroadcast(personalBroadcast);
                    return;
                }
            }
        }
    }

    /**
     * Packet type 3. The pair name is split after its third character and swapped when the
     * category names the first currency but the second half does not. For example, category USD
     * with name USDJPY becomes JPYUSD, while JPYUSD stays unchanged. The IDR rule applies only
     * when the category is not USD, and a name shorter than three characters makes substring
     * throw.
     */
    private void broadcastCurrency(byte[] serialRecord) {
        Item currencyEntry = PacketDecoder.parseDatedRecord(serialRecord);
        if (currencyEntry == null) {
            return;
        }
        String headCode = currencyEntry.getName().substring(0, 3);
        String tailCode = currencyEntry.getName().substring(3);
        if (currencyEntry.getCategory().equalsIgnoreCase("USD") && !tailCode.equalsIgnoreCase("USD")) {
            currencyEntry.setName(tailCode + headCode);
        } else {
            if (currencyEntry.getCategory().equalsIgnoreCase("IDR") && !tailCode.equalsIgnoreCase("IDR")) {
                currencyEntry.setName(tailCode + headCode);
            }
        }
        Intent currencyBroadcast = new Intent("id.co.belviria.postmaterial.action_highlights");
        currencyBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        currencyBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.CURRENCY);
        currencyBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), currencyEntry);
        sendLocalBroadcast(currencyBroadcast);
    }

    /**
     * Packet type 7: the decoder applies the change, and the market screen is told only when the
     * decoder reports success.
     */
    private void broadcastBrokerQuote(byte[] serialRecord) {
        boolean applied = PacketDecoder.applyEntryUpdate(serialRecord);
        if (applied) {
            Intent brokerBroadcast = new Intent();
            brokerBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            brokerBroadcast.setAction("id.co.belviria.postmaterial.action_market");
            brokerBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.BROKER_QUOTE);
            sendLocalBroadcast(brokerBroadcast);
        }
    }

    /**
     * Single place that publishes connection state. A non-null error closes the socket first, so
     * every reported error also ends the loops, and then broadcasts DATA_FEED_ERROR with the
     * ErrorType. Null means success: it sets socketEstablished, which the read and ping loops
     * need, and broadcasts DATA_FEED_ESTABLISHED.
     */
    private void notifyConnectionState(FeedConfig.ErrorType errorType) {
        if (errorType != null) {
            closeSocket();
            Intent errorBroadcast = new Intent();
            errorBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            errorBroadcast.setAction("id.co.belviria.postmaterial.action_connection");
            errorBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.DATA_FEED_ERROR);
            errorBroadcast.putExtra(FeedConfig.MessageField.ERROR_ID.toString(), errorType);
            sendLocalBroadcast(errorBroadcast);
        } else {
            FormatUtil.logDebug(logTag, "DATA FEED CONNECTION ESTABLISHED " + StockData.primaryMode.toString());
            socketEstablished = true;
            Intent statusBroadcast = new Intent();
            statusBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            statusBroadcast.setAction("id.co.belviria.postmaterial.action_connection");
            statusBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.DATA_FEED_ESTABLISHED);
            sendLocalBroadcast(statusBroadcast);
        }
    }

    /**
     * Packet type 5: the raw packet bytes go to the market screen, which decodes them.
     */
    private void broadcastRunningTrade(byte[] serialRecord) {
        Intent categoryBroadcast = new Intent();
        categoryBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        categoryBroadcast.setAction("id.co.belviria.postmaterial.action_market");
        categoryBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.RUNNING_TRADE);
        categoryBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), serialRecord);
        sendLocalBroadcast(categoryBroadcast);
    }

    /**
     * Packet type 106: a header-only BROKER_INIT broadcast on the login action.
     */
    private void broadcastBrokerInit() {
        Intent updatedBroadcast = new Intent();
        updatedBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        updatedBroadcast.setAction("id.co.belviria.postmaterial.action_login");
        updatedBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.BROKER_INIT);
        sendLocalBroadcast(updatedBroadcast);
    }

    /**
     * The decoders' results are not used here; the broadcast carries only the SUMMARY header. Type
     * 20 is decoded with parseRecordUpdate and announced on the market action, and type 18 with
     * parseRecordUpdateAlt on the complete-book action.
     */
    private void broadcastSummary(byte[] serialRecord, boolean standardMode) {
        if (standardMode) {
            PacketDecoder.parseRecordUpdate(serialRecord);
        } else {
            PacketDecoder.parseRecordUpdateAlt(serialRecord);
        }
        Intent categoryBroadcast = new Intent(standardMode ? "id.co.belviria.postmaterial.action_market" : "id.co.belviria.postmaterial.action_complete_book");
        categoryBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        categoryBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.SUMMARY);
        sendLocalBroadcast(categoryBroadcast);
    }

    private void addTradedOrder(Position2 summaryData) {
        int update = 0;
        for (int index = 0; index < StockData.stocksTn.size(); index++) {
            if (StockData.stocksTn.get(index).updateFrom(summaryData)) {
                update = 1;
                break;
            }
        }
        if (update == 0) {
            StockData.stocksTn.add(summaryData);
        }
    }

    /**
     * Packet type 11. The level is merged into the OO or OB list of RG or TN kind for the selected
     * stock and, separately, for the compared stock; other kinds and symbols change no list. The
     * broadcast goes out whenever the record decodes. It carries the raw bytes, the stock code,
     * and whether the BUY and SELL screens hold order-book subscriptions.
     */
    private void broadcastOrderBook(byte[] serialRecord) {
        Trade summaryEntry = PacketDecoder.parseTypedRecord(serialRecord);
        if (summaryEntry != null) {
            if (summaryEntry.getMarket().equals(StockData.selectedStock.getSecurityCode())) {
                if (summaryEntry.getSymbol().equals("OO")) {
                    switch (summaryEntry.getKind()) {
                        case RG:
                            upsertSortedEntry(StockData.selectedOffersRg, summaryEntry);
                            break;
                        case TN:
                            upsertSortedEntry(StockData.selectedOffersTn, summaryEntry);
                            break;
                    }
                } else if (summaryEntry.getSymbol().equals("OB")) {
                    switch (summaryEntry.getKind()) {
                        case RG:
                            upsertSortedEntry(StockData.selectedBidsRg, summaryEntry);
                            break;
                        case TN:
                            upsertSortedEntry(StockData.selectedBidsTn, summaryEntry);
                            break;
                    }
                }
            }
            if (StockData.comparedStock != null && summaryEntry.getMarket().equals(StockData.comparedStock.getSecurityCode())) {
                if (summaryEntry.getSymbol().equals("OO")) {
                    switch (summaryEntry.getKind()) {
                        case RG:
                            upsertSortedEntry(StockData.comparedOffersRg, summaryEntry);
                            break;
                        case TN:
                            upsertSortedEntry(StockData.comparedOffersTn, summaryEntry);
                            break;
                    }
                } else if (summaryEntry.getSymbol().equals("OB")) {
                    switch (summaryEntry.getKind()) {
                        case RG:
                            upsertSortedEntry(StockData.comparedBidsRg, summaryEntry);
                            break;
                        case TN:
                            upsertSortedEntry(StockData.comparedBidsTn, summaryEntry);
                            break;
                    }
                }
            }
            Intent tradeBroadcast = new Intent("id.co.belviria.postmaterial.action_complete_book");
            tradeBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            tradeBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_BOOK);
            tradeBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), serialRecord);
            tradeBroadcast.putExtra(FeedConfig.MessageField.STRING.toString(), summaryEntry.getMarket());
            // Index 0 tells whether BUY is subscribed, index 1 whether SELL is.
            boolean[] counterpartyState = {orderBookSubscriptions.containsKey(FeedConfig.MenuItemType.BUY), orderBookSubscriptions.containsKey(FeedConfig.MenuItemType.SELL)};
            tradeBroadcast.putExtra(FeedConfig.MessageField.BOOLEAN.toString(), counterpartyState);
            sendLocalBroadcast(tradeBroadcast);
        }
    }

    /**
     * Packet type 6: PacketDecoder decodes and registers it alone, with no broadcast.
     */
    private void storeRecord(byte[] serialRecord) {
        PacketDecoder.parseAndRegisterEntry(serialRecord);
    }

    /**
     * Code "C" removes the level whose lastUpdate matches, searching selectedBidsNg first and
     * selectedOffersNg only if nothing was found there. "O" adds to selectedOffersNg, and any other
     * code adds to selectedBidsNg. The same rules are then applied separately for the compared stock.
     */
    private void updateOrderBookLevels(byte[] serialRecord) {
        Instrument2 currentUpdate = PacketDecoder.parseSimpleRecord(serialRecord);
        if (currentUpdate == null) {
            return;
        }
        if (currentUpdate.getSector().equals(StockData.selectedStock.getSecurityCode())) {
            switch (currentUpdate.getCode()) {
                case "C":
                    boolean isCloned = false;
                    for (int index = 0; index < StockData.selectedBidsNg.size(); index++) {
                        // lastUpdate serves as the identity of a level, and only the first match
                        // is removed.
                        if (StockData.selectedBidsNg.get(index).getLastUpdate() == currentUpdate.getLastUpdate()) {
                            StockData.selectedBidsNg.remove(index);
                            isCloned = true;
                            break;
                        }
                    }
                    if (!isCloned) {
                        for (int index = 0; index < StockData.selectedOffersNg.size(); index++) {
                            if (StockData.selectedOffersNg.get(index).getLastUpdate() == currentUpdate.getLastUpdate()) {
                                StockData.selectedOffersNg.remove(index);
                                break;
                            }
                        }
                    }
                    break;
                case "O":
                    // selectedOffersNg is kept in ascending rank, and a new level goes after any
                    // with equal rank. Ranks [10, 20, 30] with a new 20 give index 2, and an empty
                    // list gives 0.
                    int insertIdx = StockData.selectedOffersNg.size();
                    for (int index = 0; index < StockData.selectedOffersNg.size(); index++) {
                        if (StockData.selectedOffersNg.get(index).getRank() > currentUpdate.getRank()) {
                            insertIdx = index;
                            break;
                        }
                    }
                    StockData.selectedOffersNg.add(insertIdx, currentUpdate);
                    break;
                default:
                    // selectedBidsNg is kept in descending rank, and a new level goes after any with equal
                    // rank. Ranks [30, 20, 10] with a new 20 give index 2.
                    int insIdxG = StockData.selectedBidsNg.size();
                    for (int index = 0; index < StockData.selectedBidsNg.size(); index++) {
                        if (StockData.selectedBidsNg.get(index).getRank() < currentUpdate.getRank()) {
                            insIdxG = index;
                            break;
                        }
                    }
                    StockData.selectedBidsNg.add(insIdxG, currentUpdate);
            }
            // The broadcast goes out whenever the update belongs to the selected stock, even when
            // a C record matched nothing.
            Intent levelBroadcast = new Intent("id.co.belviria.postmaterial.action_stock");
            levelBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            levelBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_BOOK);
            levelBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), currentUpdate.getSector());
            sendLocalBroadcast(levelBroadcast);
        }
        // Without a compared stock there is nothing more to update.
        if (StockData.comparedStock == null) {
            return;
        }
        if (currentUpdate.getSector().equals(StockData.comparedStock.getSecurityCode())) {
            switch (currentUpdate.getCode()) {
                case "C":
                    boolean found = false;
                    for (int index = 0; index < StockData.comparedBidsNg.size(); index++) {
                        if (StockData.comparedBidsNg.get(index).getLastUpdate() == currentUpdate.getLastUpdate()) {
                            StockData.comparedBidsNg.remove(index);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int index = 0; index < StockData.comparedOffersNg.size(); index++) {
                            if (StockData.comparedOffersNg.get(index).getLastUpdate() == currentUpdate.getLastUpdate()) {
                                StockData.comparedOffersNg.remove(index);
                                break;
                            }
                        }
                    }
                    break;
                case "O":
                    // Same ascending-rank insertion as selectedOffersNg, applied to
                    // comparedOffersNg.
                    int idx = StockData.comparedOffersNg.size();
                    for (int index = 0; index < StockData.comparedOffersNg.size(); index++) {
                        if (StockData.comparedOffersNg.get(index).getRank() > currentUpdate.getRank()) {
                            idx = index;
                            break;
                        }
                    }
                    StockData.comparedOffersNg.add(idx, currentUpdate);
                    break;
                default:
                    // Same descending-rank insertion as selectedBidsNg, applied to comparedBidsNg.
                    int idxH = StockData.comparedBidsNg.size();
                    for (int index = 0; index < StockData.comparedBidsNg.size(); index++) {
                        if (StockData.comparedBidsNg.get(index).getRank() < currentUpdate.getRank()) {
                            idxH = index;
                            break;
                        }
                    }
                    StockData.comparedBidsNg.add(idxH, currentUpdate);
            }
            Intent summaryBroadcast = new Intent("id.co.belviria.postmaterial.action_stock");
            summaryBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            summaryBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.ORDER_BOOK);
            summaryBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), currentUpdate.getSector());
            sendLocalBroadcast(summaryBroadcast);
        }
    }

    /**
     * Routes a quote to stocks, stocksNg or stocksTn by its class; a quote of any other class is
     * stored nowhere but still reaches the broadcasts below. Quotes with the code ABCD are dropped
     * before any of this. showAlerts enables the personal watch-list update, and showHeaders
     * enables a STOCK_QUOTE broadcast carrying the code.
     */
    private void handleStockQuote(Position2 summaryData) {
        if (summaryData.getSecurityCode().equals("ABCD")) {
            return;
        }
        if (summaryData.getSecurityClass() == FeedConfig.ReportCategory.RG) {
            addRegisteredOrder(summaryData);
        } else {
            if (summaryData.getSecurityClass() == FeedConfig.ReportCategory.NG) {
                addPendingOrder(summaryData);
            } else {
                if (summaryData.getSecurityClass() == FeedConfig.ReportCategory.TN) {
                    addTradedOrder(summaryData);
                }
            }
        }
        if (StockData.showAlerts) {
            broadcastPersonalQuote(summaryData);
        }
        if (StockData.showHeaders) {
            Intent categoryBroadcast = new Intent();
            categoryBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
            categoryBroadcast.setAction("id.co.belviria.postmaterial.action_market");
            categoryBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.STOCK_QUOTE);
            categoryBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), summaryData.getSecurityCode());
            sendLocalBroadcast(categoryBroadcast);
        }
    }

    /**
     * Sends only the security code, not the quote.
     */
    private void broadcastWatch(String watchMetrics) {
        Intent watchBroadcast = new Intent("id.co.belviria.postmaterial.action_highlights");
        watchBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        watchBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.STOCK_WATCH);
        watchBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), watchMetrics);
        sendLocalBroadcast(watchBroadcast);
    }

    /**
     * Keeps one side of a book keyed by openInterest. A matching level is removed when the
     * incoming lot size or total volume is 0, and otherwise updated in place. An unmatched level
     * is appended only when its total volume is non-zero. The list is then sorted ascending and
     * reversed for OB entries. For example, OB levels [100, 105] plus a new 102 sort to [100, 102,
     * 105] and become [105, 102, 100].
     */
    private void upsertSortedEntry(List<Trade> targetList, Trade targetEntry) {
        boolean matched = false;
        for (int index = 0; index < targetList.size(); index++) {
            Trade currentEntry = targetList.get(index);
            // Levels match only on exact equality of openInterest.
            if (currentEntry.getOpenInterest() == targetEntry.getOpenInterest()) {
                if (targetEntry.getLotSize() == 0 || targetEntry.getTotalVolume() == 0) {
                    targetList.remove(index);
                } else {
                    currentEntry.update(targetEntry);
                }
                matched = true;
                break;
            }
        }
        if (targetEntry.getTotalVolume() != 0 && !matched) {
            targetList.add(targetEntry);
        }
        // The whole list is re-sorted on every call. Because an OB list was left descending by the
        // last call, sorting it ascending before the reverse is what makes it come out descending
        // again.
        Collections.sort(targetList, new Comparator<Trade>() {
            public int compare(Trade left, Trade right) {
                if (left.getOpenInterest() > right.getOpenInterest()) {
                    return 1;
                } else {
                    if (left.getOpenInterest() < right.getOpenInterest()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        if (targetEntry.getSymbol().equals("OB")) {
            Collections.reverse(targetList);
        }
    }

    /**
     * Packet types 2 and 102. For type 2, the decoded index is forwarded only when its note does
     * not contain commodity (case-insensitive) and its name equals one of FeedConfig.indexCodes;
     * otherwise nothing is sent. Type 102 sends a REGIONAL_INDEX broadcast with no record
     * attached.
     */
    private void broadcastRegionalIndex(byte[] serialRecord, boolean resubscribed) {
        Intent indicesBroadcast = new Intent("id.co.belviria.postmaterial.action_highlights");
        indicesBroadcast.addCategory("id.co.belviria.postmaterial.category_broadcast");
        if (!resubscribed) {
            Summary summaryEntry = PacketDecoder.parsePriceRecord(serialRecord);
            if (summaryEntry == null) {
                return;
            }
            if (!summaryEntry.getNote().toLowerCase(Locale.getDefault()).contains("commodity")) {
                for (int index = 0; index < FeedConfig.indexCodes.length; index++) {
                    if (summaryEntry.getName().equals(FeedConfig.indexCodes[index])) {
                        indicesBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.REGIONAL_INDEX);
                        indicesBroadcast.putExtra(FeedConfig.MessageField.CONTENT.toString(), summaryEntry);
                        sendLocalBroadcast(indicesBroadcast);
                        return;
                    }
                }
            } else {
                FormatUtil.logDebug(logTag, "Commodity Index");
            }
        } else {
            indicesBroadcast.putExtra(FeedConfig.MessageField.HEADER.toString(), FeedConfig.EventType.REGIONAL_INDEX);
            sendLocalBroadcast(indicesBroadcast);
        }
    }

    /**
     * Linear scan of an ascending list. It returns the index of the first element greater than
     * itemId, -1 if itemId is already present, or the size when every element is smaller. With
     * [AAA, CCC], BBB gives 1, CCC gives -1, DDD gives 2, and an empty list gives 0.
     */
    private int findInsertIndex(String itemId, List<String> orderedList) {
        int result = orderedList.size();
        for (int index = 0; index < orderedList.size(); index++) {
            if (orderedList.get(index).compareTo(itemId) < 0) {
                continue;
            } else if (orderedList.get(index).compareTo(itemId) == 0) {
                result = -1;
                break;
            } else {
                result = index;
                break;
            }
        }
        return result;
    }

    /**
     * LocalBroadcastManager keeps delivery inside this app's process and queues the intent for
     * receivers on the main thread, so handlers running on the reader thread return without
     * waiting for the screens.
     */
    private void sendLocalBroadcast(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Resends the whole recorded state. With no active feed it returns at once, before the
     * per-screen book and summary maps are read, so those are resent only when at least one feed
     * is active. Otherwise encodeQuery34 is queued first, then one on request per activeFeeds
     * entry. Each distinct code from the order-book, trade-book and summary maps follows,
     * collected into a HashSet so that a code shared by two screens is sent once. The single-stock
     * codes come last.
     */
    private void resubscribeAll() {
        if (activeFeeds.isEmpty()) {
            return;
        }
        sendRequestAsync(BinaryCommandEncoder.encodeQuery34());
        for (FeedKind feedKind : activeFeeds) {
            switch (feedKind) {
                case RUNNING_TRADE:
                    sendRequestAsync(BinaryCommandEncoder.encodeQuery6On());
                    break;
                case STOCK_QUOTE:
                    sendRequestAsync(BinaryCommandEncoder.encodeQuery9On());
                    break;
                case BROKER_QUOTE:
                    sendRequestAsync(BinaryCommandEncoder.encodeQuery8On());
                    break;
                case BROKER_ACTIVITIES:
                    // Empty codes are skipped, so no request is sent for a feed whose code was
                    // cleared.
                    if (brokerActivitiesCode.length() > 0) {
                        sendRequestAsync(BinaryCommandEncoder.encodeCommand39(brokerActivitiesCode));
                    }
                    break;
                case CURRENCY:
                    sendRequestAsync(BinaryCommandEncoder.encodeQuery14On());
                    break;
                case REGIONAL_INDEX:
                    sendRequestAsync(BinaryCommandEncoder.encodeQuery13On());
                    break;
                case INDICES:
                    sendRequestAsync(BinaryCommandEncoder.encodeQuery15On());
                    break;
                case ORDER_TRACKING:
                    if (orderTrackingCode.length() > 0) {
                        sendRequestAsync(BinaryCommandEncoder.encodeCommand41(orderTrackingCode));
                    }
                    break;
            }
        }
        if (!orderBookSubscriptions.isEmpty()) {
            HashSet<String> registeredCodes = new HashSet<>(orderBookSubscriptions.values());
            for (String code : registeredCodes) {
                sendRequestAsync(BinaryCommandEncoder.encodeCommand18Flagged(code, 1));
                sendRequestAsync(BinaryCommandEncoder.encodeCommand18Flagged(code, 2));
                sendRequestAsync(BinaryCommandEncoder.encodeCommand18Flagged(code, 3));
            }
        }
        if (!tradeBookSubscriptions.isEmpty()) {
            HashSet<String> registeredSymbols = new HashSet<>(tradeBookSubscriptions.values());
            for (String code : registeredSymbols) {
                sendRequestAsync(BinaryCommandEncoder.encodeCommand19Flagged(code, 1));
                sendRequestAsync(BinaryCommandEncoder.encodeCommand19Flagged(code, 2));
                sendRequestAsync(BinaryCommandEncoder.encodeCommand19Flagged(code, 3));
            }
        }
        if (!stockSummarySubscriptions.isEmpty()) {
            HashSet<String> summaryCodes = new HashSet<>(stockSummarySubscriptions.values());
            for (String code : summaryCodes) {
                sendRequestAsync(BinaryCommandEncoder.encodeCommand37(code));
            }
        }
        if (!singleStockCodes.isEmpty()) {
            ArrayList<String> trackedCodes = new ArrayList<>(singleStockCodes.values());
            for (String code : trackedCodes) {
                // Resent with arguments 1, 2 and 3 in that order, while START_SINGLE_STOCK sends
                // 1, 3 and 2.
                sendRequestAsync(BinaryCommandEncoder.encodeNamedCommand(code, 1));
                sendRequestAsync(BinaryCommandEncoder.encodeNamedCommand(code, 2));
                sendRequestAsync(BinaryCommandEncoder.encodeNamedCommand(code, 3));
            }
        }
    }

    /**
     * Returning null means the service cannot be bound; it is driven only through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
