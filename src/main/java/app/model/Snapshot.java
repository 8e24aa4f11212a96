/*
 * Carries descriptive and timing data for one listed symbol, including exchange, open and close
 * times, sequence, ISIN, currency, sector, industry, lot size as text, a note and a rank. The
 * fields are package-private, so other classes in app.model can read and set them directly.
 * copyFrom overwrites this object with another one's values through its getters.
 */
package app.model;

public class Snapshot {
    String symbol;
    String name;
    String exchange;
    long   openTime;
    long   closeTime;
    long   sequence;
    String isin;
    String currency;
    String sector;
    String industry;
    String lotSize;
    String note;
    int    rank;

    /**
     * Leaves every string null and every number zero.
     */
    public Snapshot() { }

    /**
     * Copies all thirteen fields, rank included, so afterwards this object matches s field for
     * field. The string references are shared with s rather than duplicated. A null s throws
     * NullPointerException on the first line.
     */
    public void copyFrom(Snapshot s) {
        this.symbol = s.getSymbol();
        this.name   = s.getName();
        this.exchange = s.getExchange();
        this.openTime = s.getOpenTime();
        this.closeTime = s.getCloseTime();
        this.sequence = s.getSequence();
        this.isin = s.getIsin() ;
        this.currency=s.getCurrency();
        this.sector = s.getSector();
        this.industry = s.getIndustry();
        this.lotSize = s.getLotSize();
        this.note = s.getNote();
        this.rank = s.getRank();
    }

    public String getCurrency() { return currency;}
    public int    getRank() { return rank;}
    public String getExchange() { return exchange;}
    public long   getSequence() { return sequence;}
    public long   getOpenTime() { return openTime;}
    public String getSector() { return sector;}
    public String getIndustry() { return industry;}
    public String getName() { return name;}
    public String getNote() {return note;}
    public String getSymbol() { return symbol;}
    public String getLotSize() { return lotSize;}
    public long   getCloseTime() { return closeTime;}

    /**
     * Sets every field except rank, which stays zero until setRank is called.
     */
    public Snapshot(String symbol,
                    String name,
                    String exchange,
                    long   openTime,
                    long   closeTime,
                    long   sequence,
                    String isin,
                    String currency,
                    String sector,
                    String industry,
                    String lotSize,
                    String note) {
        this.symbol = symbol;
        this.name =name;
        this.exchange = exchange;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.sequence = sequence;
        this.isin = isin;
        this.currency = currency;
        this.sector = sector;
        this.industry = industry;
        this.lotSize = lotSize;
        this.note = note;
    }

    public String getIsin() { return isin;}
    public void setRank(int r) { this.rank=r;}

}
