/*
 * Decodes binary feed records, each held in a byte array, into model objects, and for some record
 * kinds folds the result into the shared static collections in StockData. Every decoder ignores
 * byte 0 and walks a running offset from index 1. Strings are a two-byte big-endian length
 * followed by that many bytes, decoded with the platform default charset. Numbers are big-endian
 * values read through ByteBuffer.wrap. applyEntryUpdate only finds entries that
 * parseAndRegisterEntry added earlier, and applyNestedEntryUpdate only changes tracks already
 * present in StockData.orderTracks.
 */
package id.co.belviria.postmaterial.connection.codec;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Holding;
import app.model.Instrument;
import app.model.Instrument2;
import app.model.Item;
import app.model.PriceBar;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Snapshot;
import app.model.Summary;
import app.model.Trade;
import app.model.TradeActivity;
import app.model.TradeSummary;
import app.model.portfolio.OrderTrack;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;

/**
 * Holds only static decoders and keeps no state of its own, so every shared effect goes through
 * StockData.
 */
public class PacketDecoder {

    /**
     * Decodes a code-first activity record and merges it into the per-pair map, then offers it to
     * the shown list; returns true only if some shown item accepted the merge. Any field reaching
     * past the end of the array makes wrap throw IndexOutOfBoundsException.
     */
    public static boolean parseRecordUpdate(byte[] data) {
        int pos = 1; // skip first byte
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String code = new String(data, pos, l1); // code
        pos += l1;
        // Twelve consecutive longs follow the code: domestic buy, domestic sell, foreign buy and
        // foreign sell, each as value, volume, frequency. With a 4-byte code they occupy bytes 7
        // to 102, and the name length sits at 103.
        long domBuyVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domBuyVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domBuyFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domSellVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domSellVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domSellFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forBuyVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forBuyVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forBuyFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forSellVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forSellVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forSellFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String name = new String(data, pos, l2); // name

        TradeActivity update = new TradeActivity();
        update.setName(name);
        update.setCode(code);
        update.setDomesticBuyFreq(domBuyFreq);
        update.setDomesticBuyValue(domBuyVal);
        update.setDomesticBuyVolume(domBuyVol);
        update.setDomesticSellFreq(domSellFreq);
        update.setDomesticSellValue(domSellVal);
        update.setDomesticSellVolume(domSellVol);
        update.setForeignBuyFreq(forBuyFreq);
        update.setForeignBuyValue(forBuyVal);
        update.setForeignBuyVolume(forBuyVol);
        update.setForeignSellFreq(forSellFreq);
        update.setForeignSellValue(forSellVal);
        update.setForeignSellVolume(forSellVol);

        // The map key joins name and code with a colon, so name "AB" and code "XYZ" give "AB:XYZ";
        // a later record with the same pair merges into the stored object instead of replacing it.
        TradeActivity existing = StockData.activityByBrokerAndStock.get(name+":"+code);
        if (existing != null) {
            existing.merge(update);
            StockData.activityByBrokerAndStock.put(name+":"+code, existing);
        } else {
            StockData.activityByBrokerAndStock.put(name+":"+code, update);
        }

        // Items are tried in list order and the loop stops at the first merge that returns true,
        // so at most one shown item takes the update.
        for(TradeActivity item: StockData.shownActivities) {
            if(item.merge(update)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers an entry in StockData.brokers from its label, code and count, unless an entry with
     * an equal label is already there; in that case the record is dropped and the existing entry
     * keeps its old code and count.
     */
    public static void parseAndRegisterEntry(byte[] data) {
        int pos = 1;

        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        String label = new String(data, pos+2, l1);
        pos = pos+2+l1;

        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        // The detail string is stepped over by its length prefix without being decoded.
        pos += 2+l2; // skip detail

        short l3 = ByteBuffer.wrap(data, pos, 2).getShort();
        String code = new String(data, pos+2, l3);
        pos = pos+2+l3;

        // The count is the last field read; any bytes after it are ignored.
        int count = ByteBuffer.wrap(data, pos, 4).getInt();

        TradeSummary data2 = new TradeSummary();
        data2.setLabel(label);
        data2.setCode(code);
        data2.setCount(count);

        boolean exists = false;

        // Matching is by label only, so two records with the same label and different codes still
        // yield a single entry.
        for(TradeSummary tn: StockData.brokers) {
            if(data2.getLabel().equals(tn.getLabel())) {
                exists = true;
                break;
            }
        }

        if(!exists) {
            StockData.brokers.add(data2);
        }

    }

    /**
     * Writes one bucket of an already registered entry, found by label; returns false when no
     * entry has the label or the code is not NG, RG or TN, and nothing is changed then.
     */
    public static boolean applyEntryUpdate(byte[] data) {
        int pos = 1;

        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        String label = new String(data, pos+2, l1);
        pos = pos+2+l1;

        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        String code = new String(data, pos+2, l2);
        pos = pos+2+l2;

        // The wire order is count, value, volume, frequency, sell value, sell volume, while the
        // bucket setters take volume before value and sell volume before sell value, so the
        // arguments below are reordered on purpose.
        int count = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        long value = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long volume = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        int freq = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        long sellValue = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long sellVolume = ByteBuffer.wrap(data, pos, 8).getLong();

        TradeSummary data2 = null;

        // Only the first entry with a matching label is updated, which holds because
        // parseAndRegisterEntry never adds a second one.
        for(int i=0; i< StockData.brokers.size(); i++) {
            TradeSummary tn = StockData.brokers.get(i);
            if(tn.getLabel().equals(label)) {
                data2 = tn;
                break;
            }
        }

        if(data2 != null) {

            switch(code) {
                case "NG":
                    data2.setNgBucket(count, volume, value, freq, sellVolume, sellValue);
                    return true;
                case "RG":
                    data2.setRegularBucket(count, volume, value, freq, sellVolume, sellValue);
                    return true;
                case "TN":
                    data2.setTnBucket(count, volume, value, freq, sellVolume, sellValue);
                    return true;
            }
        }

        return false;
    }

    /**
     * Builds an Item from a name, a close value, a code and a time text. The timestamp is filled
     * only when FormatUtil returns a parsed date.
     */
    public static Item parseDatedRecord(byte[] data) {
        int pos = 1; // skip first byte

        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String pair = new String(data, pos, l1);
        pos += l1;
        // Sixteen bytes between the name and the close value are skipped unread, so the double
        // starts at 3 plus the name length plus 16.
        pos += 8; // skip two 8-byte fields
        pos += 8;

        double close = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;

        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String code = new String(data, pos, l2); // code
        pos += l2;

        short l3 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String timeText = new String(data, pos, l3);


        Item data2 = new Item();
        data2.setName(pair);
        data2.setWeight(close);
        data2.setCategory(code);
        data2.setUnit(timeText);

        // The date is parsed from the stored unit, which holds the raw time text set just above; a
        // null result leaves the Item's timestamp as it was.
        Date p = FormatUtil.parseDate(data2.getUnit(), "yyyy-MM-dd hh:mm:ss");
        if(p != null) {
            data2.setTimestamp(p.getTime());
        }

        return data2;
    }

    /**
     * Decodes an OHLC-style bar, merges it into StockData.charts and mirrors it into the COMPOSITE
     * or ISSI index objects. It returns the symbol so the caller knows which series changed.
     */
    public static String parseMetricsRecord(byte[] data) {
        int pos = 1; // skip first byte
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String name = new String(data, pos, l1);
        pos += l1;
        // Layout after the name is five doubles (40 bytes), one int (4) and two longs (16), so a
        // record with an n-byte name needs 3 + n + 60 bytes.
        double open = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;
        double high = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;
        double low = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;
        double close = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;
        double volume = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;
        int freq = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        long price = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long ratio = ByteBuffer.wrap(data, pos, 8).getLong();

        PriceBar data2 = new PriceBar();
        data2.setSymbol(name);
        data2.setOpen(open);
        data2.setHigh(high);
        data2.setLow(low);
        data2.setClose(close);
        data2.setVolume(volume);
        // The int read as freq is stored through setValue, and the long read as price through
        // setChange.
        data2.setValue(freq);
        data2.setChange(price);
        data2.setRatio(ratio);


        boolean merged = false;
        // Each stored bar decides through updateFrom whether the new bar belongs to it; the first
        // that accepts stops the search, and an unclaimed bar is appended as a new series.
        for(int i=0; i< StockData.charts.size(); i++) {
            PriceBar item = StockData.charts.get(i);
            if(item.updateFrom(data2)) {
                merged = true;
                break;
            }
        }

        if(!merged) {
            StockData.charts.add(data2);
        }

        // The composite index object is created lazily on its first record and then overwritten
        // field by field, so the same instance stays in StockData.compositeIndex across updates.
        if(name.equals("COMPOSITE")) {
            if(StockData.compositeIndex == null) {
                StockData.compositeIndex = new PriceBar();
                StockData.compositeIndex.setSymbol(name);
            }
            StockData.compositeIndex.setOpen(open);
            StockData.compositeIndex.setHigh(high);
            StockData.compositeIndex.setLow(low);
            StockData.compositeIndex.setClose(close);
            StockData.compositeIndex.setVolume(volume);
            StockData.compositeIndex.setValue(freq);
            StockData.compositeIndex.setChange(price);
            StockData.compositeIndex.setRatio(ratio);
        }

        // Same lazy-create-then-overwrite handling as the composite index, kept in
        // StockData.issiIndex.
        if(name.equals("ISSI")) {
            if(StockData.issiIndex == null) {
                StockData.issiIndex = new PriceBar();
                StockData.issiIndex.setSymbol(name);
            }
            StockData.issiIndex.setOpen(open);
            StockData.issiIndex.setHigh(high);
            StockData.issiIndex.setLow(low);
            StockData.issiIndex.setClose(close);
            StockData.issiIndex.setVolume(volume);
            StockData.issiIndex.setValue(freq);
            StockData.issiIndex.setChange(price);
            StockData.issiIndex.setRatio(ratio);
        }

        return name;
    }

    /**
     * Decodes a trade record into a new Trade without touching shared state. The board string
     * picks the category: only "TN" gives TN, and any other value, "NG" for example, falls back to
     * RG.
     */
    public static Trade parseTypedRecord(byte[] data) {
        int pos = 1; // skip first byte
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String stockCode = new String(data, pos, l1);
        pos += l1;
        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String board = new String(data, pos, l2);
        pos += l2;
        short l3 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String side = new String(data, pos, l3);
        pos += l3;
        int lastPrice = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int lastTradeQuantity = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        long lastTradeValue = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        // The last int is stored as the trade time; bytes after it are ignored.
        int hlm = ByteBuffer.wrap(data, pos, 4).getInt();

        FeedConfig.ReportCategory instrType = FeedConfig.ReportCategory.RG;
        if (board.equals("TN")) {
            instrType = FeedConfig.ReportCategory.TN;
        }

        // The fields go to Trade setters as shown: stock code to market, side to symbol, price to
        // open interest, quantity to lot size, value to total volume.
        Trade data3 = new Trade();
        data3.setMarket(stockCode);
        data3.setKind(instrType);
        data3.setSymbol(side);
        data3.setOpenInterest(lastPrice);
        data3.setLotSize(lastTradeQuantity);
        data3.setTotalVolume(lastTradeValue);
        data3.setTime(hlm);

        return data3;
    }

    /**
     * Decodes three strings, an int and two longs into a new Instrument2; with strings of lengths
     * a, b and c the record spans 1 + 6 + a + b + c + 20 bytes.
     */
    public static Instrument2 parseSimpleRecord(byte[] data) {
        int pos = 1; // skip first byte

        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String type = new String(data, pos, l1);
        pos += l1;

        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String swc = new String(data, pos, l2);
        pos += l2;

        short l3 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String code = new String(data, pos, l3);
        pos += l3;


        int numberOfInstruments = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;

        long collectiveTradedValue = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;

        long inMean = ByteBuffer.wrap(data, pos, 8).getLong();

        Instrument2 data2 = new Instrument2();

        data2.setSector(type);
        data2.setCurrency(swc);
        data2.setCode(code);
        data2.setRank(numberOfInstruments);
        data2.setExpiry(collectiveTradedValue);
        data2.setLastUpdate(inMean);

        return data2;
    }

    /**
     * Upserts a child under every order track whose code equals the record's code, keyed by the
     * 8-byte timestamp; returns true if at least one track matched and false when none did.
     */
    public static boolean applyNestedEntryUpdate(byte[] data) {
        int pos = 1; // skip first byte
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String genCode = new String(data, pos, l1);
        pos += l1;
        long timestamp = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String tag = new String(data, pos, l2);
        pos += l2;

        short l4 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String action = new String(data, pos, l4);
        pos += l4;
        int volume = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int referenceCode = ByteBuffer.wrap(data, pos, 4).getInt();

        boolean registered = false;

        // The outer loop does not stop at the first match, so several tracks sharing a code each
        // receive their own child update.
        for (int i = 0; i < StockData.orderTracks.size(); i++) {
            OrderTrack item = StockData.orderTracks.get(i);
            if (item.getCode().equals(genCode)) {
                OrderTrack data2 = null;
                for (OrderTrack q : item.getChildren()) {
                    // A child with the same timestamp is reused and overwritten; without one a new
                    // child is appended, so repeating a record never adds duplicates.
                    if (q.getTimestamp() == timestamp) {
                        data2 = q;
                        break;
                    }
                }
                if (data2 == null) {
                    data2 = new OrderTrack();
                    item.getChildren().add(data2);
                }

                data2.setTimestamp(timestamp);
                data2.setLabel(tag);
                data2.setDetail(action);
                data2.setDepth(volume);
                data2.setIndex(referenceCode);

                // Children are re-sorted after each upsert using OrderTrack's natural ordering, so
                // a newly appended child does not stay at the end.
                Collections.sort(item.getChildren());
                registered = true;
            }
        }

        return registered;
    }

    /**
     * Decodes a name, a price, an amount and a trailing note into a Summary, skipping the numeric
     * fields it does not keep.
     */
    public static Summary parsePriceRecord(byte[] data) {
        int pos = 1; // skip first byte

        // getShort reads only the first two bytes of the four-byte window, so the length is still
        // a 2-byte field and pos advances by 2; the window only needs two more bytes to exist, and
        // the price that follows provides them.
        short len = ByteBuffer.wrap(data, pos, 4).getShort();
        pos += 2;
        String name = new String(data, pos, len);
        pos += len;

        double price = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;

        // The three skipped doubles sit between price and amount, and one more 8-byte field sits
        // between amount and the note length.
        pos += (8+8+8); // skip three 8-byte fields

        double amount = ByteBuffer.wrap(data, pos, 8).getDouble();
        pos += 8;

        pos += 8; // skip one 8-byte field
        len = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String note = new String(data, pos, len);

        Summary sd = new Summary();
        sd.setName(name);
        sd.setPrice(price);
        sd.setAmount(amount);
        sd.setNote(note);

        return sd;
    }

    /**
     * Decodes a fixed order of three strings, an int, a long, an int, five strings and a final int
     * into a Snapshot. The local names l1 to l9 do not follow wire order, so the read order here
     * defines the layout.
     */
    public static Snapshot parseDetailRecord(byte[] data) {
        int pos = 1; // skip first byte
        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String code = new String(data, pos, l2);
        pos += l2;
        short l3 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String symbol = new String(data, pos, l3);
        pos += l3; // symbol
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String source = new String(data, pos, l1);
        pos += l1; // source
        int minPrice = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4; // minPrice
        long tradeStartTime = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8; // tradeStartTime
        int interValueStep = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4; // interValueStep
        short l6 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String minUnit = new String(data, pos, l6);
        pos += l6; // minUnit
        short l7 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String unknown = new String(data, pos, l7);
        pos += l7;
        short l8 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String sector = new String(data, pos, l8);
        pos += l8; // sector
        short l9 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String industry = new String(data, pos, l9);
        pos += l9; // industry
        short l5 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String description = new String(data, pos, l5);
        pos += l5; // description

        // The listed quantity is passed on as its decimal text, so 1500 becomes "1500".
        int stockListedQty = ByteBuffer.wrap(data, pos, 4).getInt();

        Snapshot sd = new Snapshot(code, symbol, source, minPrice, tradeStartTime, interValueStep, minUnit, unknown, sector, industry, description, "" + stockListedQty);

        return sd;
    }

    /**
     * Decodes a mnemonic, a name, four ints and a long into an Instrument, passing the name as
     * both the first and the last constructor argument.
     */
    public static Instrument parseCounterRecord(byte[] data) {
        int pos = 1; // skip first byte
        short len = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String mnemonic = new String(data, pos, len);
        pos += len;
        short len2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String name = new String(data, pos, len2);
        pos += len2;
        int type = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int iType = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int regionCode = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int classCode = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        long validity = ByteBuffer.wrap(data, pos, 8).getLong();
        return new Instrument(name, type, iType, regionCode, classCode, validity, mnemonic, name);
    }

    /**
     * Decodes a record that carries just one string: the length at bytes 1–2 and the text from
     * byte 3. Bytes 0x00 0x03 followed by 'A','B','C' give "ABC"; later bytes are ignored.
     */
    public static String parseStringPayload(byte[] data) {
        short len = ByteBuffer.wrap(data, 1, 2).getShort();
        return new String(data, 3, len);
    }

    /**
     * Decodes a Holding from strings, numbers and two single-byte flags. The asset class comes
     * from the market string and is set after construction.
     */
    public static Holding parseFlaggedRecord(byte[] data) {

        int pos = 1;
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos = pos + 2;
        String symbol = new String(data, pos, l1);
        pos = pos + l1;

        // Lengths stored in int are still read as signed shorts and sign-extended, so they behave
        // like the short lengths elsewhere.
        int l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos = pos + 2;
        String market = new String(data, pos, l2);
        pos = pos + l2;

        int l3 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos = pos + 2;
        String name = new String(data, pos, l3);
        pos = pos + l3;

        int ordSize = ByteBuffer.wrap(data, pos, 4).getInt();
        pos = pos + 4;

        // This 2-byte value is passed to the constructor as a number; it is not a string length.
        short extraCode = ByteBuffer.wrap(data, pos, 2).getShort();
        pos = pos + 2;

        int l5 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos = pos + 2;
        String sector = new String(data, pos, l5);
        pos = pos + l5;

        // a zero byte means the flag is set
        boolean authByte = data[pos] == 0;

        pos = pos + 1;

        // Same zero-means-set rule as the byte before it; both flag bytes are read, each one
        // advancing pos by exactly one byte.
        boolean orderTrackAuth = data[pos] == 0;

        pos = pos + 1;

        // l6 is passed on as a value, and no bytes are skipped for it.
        short l6 = ByteBuffer.wrap(data, pos, 2).getShort();

        pos = pos + 2;

        long sync = ByteBuffer.wrap(data, pos, 8).getLong();

        pos = pos + 8;

        int l7 = ByteBuffer.wrap(data, pos, 2).getShort();

        pos = pos + 2;

        String message = new String(data, pos, l7);

        // The second flag, orderTrackAuth, is passed before the first, authByte, in the
        // constructor's argument order.
        Holding data3 = new Holding(
                symbol,
                FeedConfig.ReportCategory.NONE,
                name,
                ordSize,
                extraCode,
                sector,
                orderTrackAuth,
                authByte,
                l6,
                sync,
                message
        );

        // The constructor receives NONE as the category, and this call then sets the category
        // parsed from the market string.
        data3.setAssetClass(FeedConfig.ReportCategory.parse(market));

        return data3;
    }

    /**
     * Decodes a position record with two leading strings and a fixed block of 168 bytes of numbers
     * into a new Position2, without touching shared state.
     */
    public static Position2 parseLargeRecord(byte[] data) {
        int pos = 1;
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String positionNumber = new String(data, pos, l1);
        pos += l1;
        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String positionType = new String(data, pos, l2);
        pos += l2;
        // Five 4-byte prices come first: high, low, previous, open, last.
        int highPrice = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int lowPrice = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;

        int prevPrice = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int openPrice = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        int lastPrice = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        long volume = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long value = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        int frequency = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;
        long foreignBuyValue = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long foreignBuyVolume = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long closingPrice = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long closingQuantity = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        // On the wire, foreign sell volume comes before foreign sell value.
        long foreignSellVolume = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long foreignSellValue = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        // Only four bytes are read as an int and pos advances by four; the 8-byte window only has
        // to fit inside the array, which the longs after it ensure. closingLot below follows the
        // same pattern.
        int lastQuantity = ByteBuffer.wrap(data, pos, 8).getInt();
        pos += 4;
        long tradeValue = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        int closingLot = ByteBuffer.wrap(data, pos, 8).getInt();
        pos += 4;
        // The tail is eight longs: average price, market price, market value, realized gain,
        // unrealized gain, commission, levy and tax.
        long avgPrice = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long marketPrice = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long marketValue = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long realizedGain = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long unrealizedGain = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long commision = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long levy = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long tax = ByteBuffer.wrap(data, pos, 8).getLong();

        Position2 data3 = new Position2();
        data3.setSecurityCode(positionNumber);
        data3.setSecurityClass(FeedConfig.ReportCategory.parse(positionType));

        data3.setHighPrice(highPrice);
        data3.setLowPrice(lowPrice);
        data3.setPrevPrice(prevPrice);
        data3.setOpenPrice(openPrice);
        data3.setLastPrice(lastPrice);
        data3.setVolume(volume);
        data3.setValue(value);
        data3.setFrequency(frequency);
        data3.setForeignBuyValue(foreignBuyValue);
        data3.setForeignBuyVolume(foreignBuyVolume);
        data3.setForeignSellVolume(foreignSellVolume);
        data3.setClosePrice(closingPrice);
        data3.setCloseQuantity(closingQuantity);
        data3.setForeignSellValue(foreignSellValue);
        // Levy is stored as fees, closingLot as trade count and lastQuantity as count.
        data3.setTax(tax);
        data3.setFees(levy);
        data3.setCommission(commision);
        data3.setUnrealizedGain(unrealizedGain);
        data3.setRealizedGain(realizedGain);
        data3.setMarketValue(marketValue);
        data3.setTradeCount(closingLot);
        data3.setAvgCost(avgPrice);
        data3.setCount(lastQuantity);
        data3.setTradeValue(tradeValue);
        data3.setMarketPrice(marketPrice);

        return data3;
    }

    /**
     * Same activity decoding and merging as parseRecordUpdate, except that the name comes first
     * and the code last; the map key is still built as name, colon, code, so both layouts update
     * the same entries.
     */
    public static boolean parseRecordUpdateAlt(byte[] data) {
        int pos = 1; // skip first byte
        short l1 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String name = new String(data, pos, l1); // name
        pos += l1;
        long domBuyVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domBuyVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domBuyFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domSellVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domSellVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long domSellFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forBuyVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forBuyVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forBuyFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forSellVal = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forSellVol = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        long forSellFreq = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;
        short l2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String code = new String(data, pos, l2); // code

        TradeActivity update = new TradeActivity();
        update.setName(name);
        update.setCode(code);
        update.setDomesticBuyFreq(domBuyFreq);
        update.setDomesticBuyValue(domBuyVal);
        update.setDomesticBuyVolume(domBuyVol);
        update.setDomesticSellFreq(domSellFreq);
        update.setDomesticSellValue(domSellVal);
        update.setDomesticSellVolume(domSellVol);
        update.setForeignBuyFreq(forBuyFreq);
        update.setForeignBuyValue(forBuyVal);
        update.setForeignBuyVolume(forBuyVol);
        update.setForeignSellFreq(forSellFreq);
        update.setForeignSellValue(forSellVal);
        update.setForeignSellVolume(forSellVol);

        // Whether the record is new or merged, the map ends up holding one object per name and
        // code pair.
        TradeActivity existing = StockData.activityByBrokerAndStock.get(name+":"+code);
        if (existing != null) {
            existing.merge(update);
            StockData.activityByBrokerAndStock.put(name+":"+code, existing);
        } else {
            StockData.activityByBrokerAndStock.put(name+":"+code, update);
        }

        // The update reaches at most one shown item, the first whose merge returns true; that
        // decides the return value.
        for(TradeActivity item: StockData.shownActivities) {
            if(item.merge(update)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decodes a name, a market string parsed into a category, an int, a long and an int into a new
     * PriceRecord. The fields go to key, high and low in that order, whatever their local names
     * suggest.
     */
    public static PriceRecord parseSmallRecord(byte[] data) {
        int pos = 1; // skip first byte

        short len = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String name = new String(data, pos, len);
        pos += len;

        short len2 = ByteBuffer.wrap(data, pos, 2).getShort();
        pos += 2;
        String countryCode = new String(data, pos, len2);
        pos += len2;

        int statistic = ByteBuffer.wrap(data, pos, 4).getInt();
        pos += 4;

        long changeRate = ByteBuffer.wrap(data, pos, 8).getLong();
        pos += 8;

        // This last int is the final field read; any bytes after it are ignored.
        int adx = ByteBuffer.wrap(data, pos, 4).getInt();

        FeedConfig.ReportCategory marketType = FeedConfig.ReportCategory.parse(countryCode);

        PriceRecord data2 = new PriceRecord();
        data2.setName(name);
        data2.setKind(marketType);
        data2.setKey(statistic);
        data2.setHigh(changeRate);
        data2.setLow(adx);

        return data2;
    }

}
