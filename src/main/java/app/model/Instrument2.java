/*
 * Mutable record of an instrument's code, sector, currency, last update time, expiry and rank,
 * with plain getters and setters and no logic.
 */
package app.model;

public class Instrument2 {
    private String code ="";
    private String sector = "";
    private String currency="";
    /**
     * Here -1 marks a time, expiry or rank that has not been set, while the strings start empty
     * rather than null.
     */
    private long lastUpdate=-1L;
    private long expiry = -1L;
    private int rank=-1;

    public String getCode() { return code;}
    public String getCurrency() { return currency;}
    public void setSector(String s) { this.sector = s;}
    public int getRank() { return rank;}
    public String getSector() { return sector;}
    public long getExpiry() { return expiry;}
    public void setCode(String c) {this.code = c;}
    public void setCurrency(String currency) {this.currency = currency; }
    public long getLastUpdate() { return lastUpdate;}
    public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate;}
    public void setExpiry(long e) { this.expiry = e;}
    public void setRank(int r) { this.rank = r;}


}
