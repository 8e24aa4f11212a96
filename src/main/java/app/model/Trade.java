/*
 * Tracks time, volume, open interest and lot size for one symbol, market and kind. update accepts
 * a newer reading with the same key and records how far the total volume moved since the last
 * reading.
 */
package app.model;

import app.common.FeedConfig;

public class Trade {
    String      symbol="";
    String      market="";
    FeedConfig.ReportCategory kind = FeedConfig.ReportCategory.NONE;
    long time=0L;
    long openInterest=0L;
    long totalVolume=0L;
    long lotSize=0L;
    long volumeDelta =0L;

    /**
     * All three key fields must match, the strings by equals and kind by ==. On a match
     * volumeDelta is computed before totalVolume is overwritten, which is why that line comes
     * first. For example, with 1000 held and 1250 incoming, the delta is 250, and a smaller
     * incoming total gives a negative delta. With no match, every field, including the previous
     * delta, stays unchanged.
     */
    public boolean update(Trade t) {
        boolean ok=false;
        if ( symbol.equals(t.symbol) && market.equals(t.market) && (kind == t.kind)) {
            ok = true;
        }
        if ( ok ) {
            volumeDelta = t.totalVolume - totalVolume;
            this.time = t.time;
            this.openInterest = t.openInterest;
            this.totalVolume = t.totalVolume;
            this.lotSize = t.lotSize;
        }
        return ok;
    }

    public void setMarket(String s) { this.market = s;}
    public String getSymbol() { return symbol;}
    public long getOpenInterest() { return openInterest;}
    public String getMarket() { return market;}
    public long getTotalVolume() { return totalVolume;}
    public long getVolumeDelta() { return volumeDelta;}
    public void setOpenInterest(long oi) { this.openInterest = oi;}
    public void setTime(long time) { this.time = time;}
    public void setTotalVolume(long vol) { this.totalVolume = vol;}
    public long getLotSize() { return lotSize;}
    public void setSymbol(String symbol) { this.symbol = symbol;}
    public FeedConfig.ReportCategory getKind() { return kind; }
    public void setKind(FeedConfig.ReportCategory kind) {this.kind = kind; }
    public void setLotSize(long lotSize) { this.lotSize = lotSize; }

}
