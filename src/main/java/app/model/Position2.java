/*
 * Holds price, volume, foreign flow, gain and cost figures for one security, keyed by the code and
 * asset class of a Security it owns. The no-argument constructor starts every number at zero and
 * the key at an empty code with the NONE class. Setters then fill fields one at a time. updateFrom
 * copies a whole incoming record onto this one, but only when that record's key matches this one,
 * and reports whether it did.
 */
package app.model;

import app.common.FeedConfig;
import java.io.Serializable;

public class Position2 implements Serializable {
    /**
     * Supplies the key for updateFrom. The methods with "Security" in their names read and write
     * its code, name and asset class.
     */
    private Security security;
    private double prevPrice;
    private double openPrice;
    private double highPrice;
    private double lowPrice;
    private double lastPrice;
    private double volume;
    private double value;
    private double frequency;
    private double foreignBuyValue;
    private double foreignBuyVolume;
    private double closeQuantity;
    private double foreignSellValue;
    private double foreignSellVolume;
    private double closePrice;
    private double marketValue;
    private double unrealizedGain;
    private double realizedGain;
    private int count;
    private double fees;
    private int tradeCount;
    private double avgCost;
    private double dividends;
    private double tax;
    private double commission;
    private double rebate;
    private double tradeValue;
    private double marketPrice;

    /**
     * Sets the numbers to zero explicitly, except tradeValue and marketPrice, which are zero by
     * Java's default. The Security gets an empty code, the NONE class and an empty name.
     */
    public Position2() {
        security = new Security();
        prevPrice = 0.0;
        openPrice = 0.0;
        highPrice = 0.0;
        lowPrice = 0.0;
        lastPrice = 0.0;
        volume = 0.0;
        value = 0.0;
        frequency = 0.0;
        foreignBuyValue = 0.0;
        foreignBuyVolume = 0.0;
        closeQuantity = 0.0;
        foreignSellValue = 0.0;
        foreignSellVolume = 0.0;
        closePrice = 0.0;
        marketValue = 0.0;
        realizedGain = 0.0;
        unrealizedGain = 0.0;
        commission = 0.0;
        tax = 0.0;
        dividends = 0.0;
        count = 0;
        fees = 0.0;
        tradeCount = 0;
        avgCost = 0.0;
        rebate = 0.0;
    }

    /**
     * Changing the code here, or the class through setSecurityClass, changes which incoming
     * records updateFrom accepts.
     */
    public void setSecurityCode(String c)      { security.setCode(c);}
    public void setSecurityName(String na)     { security.setName(na);}
    /**
     * Read on both sides of the key check in updateFrom, so the class stored in each Security
     * takes part in matching.
     */
    public FeedConfig.ReportCategory getSecurityClass()            { return security.getAssetClass();}
    public double getRealizedGain()       { return realizedGain;}
    public void setUnrealizedGain(double g) { unrealizedGain =g;}

    public double getForeignBuyValue() {
        return foreignBuyValue;
    }

    public double getForeignBuyVolume() {
        return foreignBuyVolume;
    }

    public double getForeignSellValue() {
        return foreignSellValue;
    }

    public double getForeignSellVolume() {
        return foreignSellVolume;
    }

    public double getFrequency() {
        return frequency;
    }

    public double getHighPrice() {
        return highPrice;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public double getLowPrice() {
        return lowPrice;
    }

    public double getOpenPrice() {
        return openPrice;
    }

    public double getPrevPrice() {
        return prevPrice;
    }

    public String getSecurityCode() { return security.getCode();}
    public String getSecurityName() { return security.getName();}

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public void setLowPrice(double lowPrice) {
        this.lowPrice = lowPrice;
    }

    public void setOpenPrice(double openPrice) {
        this.openPrice = openPrice;
    }

    public void setPrevPrice(double prevPrice) {
        this.prevPrice = prevPrice;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setSecurityClass(FeedConfig.ReportCategory securityClass) {
        this.security.setAssetClass(securityClass);
    }

    public void setAvgCost(double avgCost) {
        this.avgCost = avgCost;
    }

    public void setMarketValue(double marketValue) {
        this.marketValue = marketValue;
    }

    public void setRealizedGain(double realizedGain) {
        this.realizedGain = realizedGain;
    }

    public double getCommission() {
        return commission;
    }

    public void setDividends(double dividends) {
        this.dividends = dividends;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setCloseQuantity(double closeQuantity) {
        this.closeQuantity = closeQuantity;
    }

    public void setForeignBuyValue(double foreignBuyValue) {
        this.foreignBuyValue = foreignBuyValue;
    }

    public void setForeignBuyVolume(double foreignBuyVolume) {
        this.foreignBuyVolume = foreignBuyVolume;
    }

    public void setClosePrice(double closePrice) {
        this.closePrice = closePrice;
    }

    public void setForeignSellValue(double foreignSellValue) {
        this.foreignSellValue = foreignSellValue;
    }

    public void setForeignSellVolume(double foreignSellVolume) {
        this.foreignSellVolume = foreignSellVolume;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public void setHighPrice(double highPrice) {
        this.highPrice = highPrice;
    }

    public void setRebate(double rebate) {
        this.rebate = rebate;
    }

    public void setTradeValue(double tradeValue) {
        this.tradeValue = tradeValue;
    }

    public void setMarketPrice(double marketPrice) {
        this.marketPrice = marketPrice;
    }

    public double getValue() {
        return value;
    }

    public double getVolume() {
        return volume;
    }

    public void setFees(double fees) {
        this.fees = fees;
    }

    public int getTradeCount() {
        return tradeCount;
    }

    public int getCount() {
        return count;
    }

    public void setTradeCount(int tradeCount) {
        this.tradeCount = tradeCount;
    }

    public void setCount(int count) {
        this.count = count;
    }


    /**
     * Returns true and overwrites every price, volume, flow, gain, cost and count field with p's
     * values only when p has the same code and asset class. Otherwise it returns false and changes
     * nothing. The Security itself, including its name, is never touched, so the key stays as it
     * was. For example, if this holds code "ABC" and p holds "abc", the strings differ and false
     * is returned. A null p throws NullPointerException.
     */
    public boolean updateFrom(Position2 p) {
        boolean updated = false;
        // The code is compared with case-sensitive equals and the class with ==. A null code in p
        // makes this line throw, while a null code here only fails the match.
        if ( p.getSecurityCode().equals(this.security.getCode()) && (p.getSecurityClass() ==  this.getSecurityClass())){
            // Each field is a plain assignment from p and none is derived from another, so the
            // order of these lines does not matter.
            this.prevPrice = p.prevPrice;
            this.openPrice   = p.openPrice;
            this.highPrice= p.highPrice;
            this.lowPrice  = p.lowPrice;
            this.lastPrice    = p.lastPrice;
            this.volume   = p.volume;
            this.value = p.value;
            this.frequency   = p.frequency;
            this.foreignBuyValue = p.foreignBuyValue;
            this.foreignBuyVolume   = p.foreignBuyVolume;
            this.closeQuantity = p.closeQuantity;
            this.foreignSellValue   = p.foreignSellValue;
            this.foreignSellVolume    = p.foreignSellVolume;
            this.closePrice    = p.closePrice;
            // Gains, costs and counts are replaced rather than added, so applying the same p twice
            // leaves the same values as applying it once.
            this.realizedGain  = p.realizedGain;
            this.unrealizedGain= p.unrealizedGain;
            this.marketValue   = p.marketValue;
            this.commission    = p.commission;
            this.tax           = p.tax;
            this.dividends     = p.dividends;
            this.count         = p.count;
            this.fees          = p.fees;
            this.tradeCount    = p.tradeCount;
            this.avgCost       = p.avgCost;
            this.rebate        = p.rebate;
            this.tradeValue    = p.tradeValue;
            this.marketPrice   = p.marketPrice;
            updated = true;
        }
        return updated;
    }

}
