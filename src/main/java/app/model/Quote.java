/*
 * Mutable quote for one symbol, carrying bid, ask, last, value, change and target prices plus
 * descriptive fields, all starting as empty strings or zeros. merge refreshes the price fields and
 * rank from another quote with the same symbol, and isOpen reads the integer type.
 */
package app.model;

public class Quote {
    private String name="";
    private long timestamp=0L;
    private String description="";
    private int type=0;
    private double value=0.0;
    private double bid=0.0;
    private double ask=0.0;
    private double last=0.0;
    private String code="";
    private int rank=0;
    private String exchange="";
    private String label="";
    private String symbol ="";
    private String currency="";
    private double volume=0.0;
    private double change=0.0;
    private double target=0.0;

    /**
     * Matches on symbol alone, using case-sensitive equals. On a match it copies rank, value, bid,
     * ask, last, change and target and returns true. Name, code, description, exchange, label,
     * currency, timestamp, type and volume keep this quote's values. A null q, or a null symbol
     * set here through setSymbol, throws NullPointerException.
     */
    public boolean merge(Quote q) {
        boolean merged = false;
        if ( symbol.equals(q.symbol)) {
            this.rank   = q.rank;
            this.value  = q.value;
            this.bid    = q.bid;
            this.ask    = q.ask;
            this.last   = q.last;
            this.change = q.change;
            this.target = q.target;
            merged = true;
        }
        return merged;
    }

    public String getCode() { return code;}
    public int getType() { return type;}
    public void setValue(double v) { this.value = v;}
    public long getTimestamp() { return timestamp;}
    public void setName(String n) { this.name = n;}
    public void setBid(double b) { this.bid = b;}
    public double getTarget() { return target;}
    public double getValue() { return value;}
    public String getCurrency() { return currency;}
    public int getRank() { return rank;}
    public String getDescription() { return description;}
    public double getLast() { return last;}
    public String getName() { return name;}
    public double getVolume() { return volume;}
    public String getExchange() { return exchange;}
    public double getBid() { return bid;}

    /**
     * True only for type 0, 2 or 4, and false for any other value, negatives included. A new Quote
     * has type 0, so it reports open until setType changes it.
     */
    public boolean isOpen() {
        if ( type == 0 || type == 2 || type == 4 ) {
            return true;
        } else {
            return false;
        }
    }
    public void setRank(int r) { this.rank = r;}
    public void setSymbol(String s) { this.symbol = s;}
    public String getLabel() { return label;}
    public void setDescription(String s) { this.description = s;}
    public void setVolume(double v) { this.volume = v;}
    public void setExchange(String ex) { this.exchange = ex;}
    public void setLabel(String l) { this.label = l;}
    public void setTarget(double t) { this.target = t;}
    public void setCurrency(String c) { this.currency = c;}
    public void setLast(double last) { this.last = last;}
    public double getChange() { return change;}
    public String getSymbol() { return symbol;}
    public void setChange(double chg) { this.change = chg;}
    public void setTimestamp(long ts) { this.timestamp = ts; }
    public void setType(int t) { this.type = t;}
    public double getAsk() { return ask;}
    public void setAsk(double a) { this.ask = a;}
    public void setCode(String code) {this.code = code;}
}
