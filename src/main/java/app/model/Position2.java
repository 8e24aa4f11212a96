package app.model;

import app.common.FeedConfig;
import java.io.Serializable;

/**
 * A position in one security, holding buy, sell, open, close, gain and cost totals. The security's
 * code and asset class identify the position for updateFrom.
 */
public class Position2 implements Serializable {
    /**
     * Created in the constructor and never replaced. The security setters below change this
     * instance rather than swapping it.
     */
    private Security security;
    private double buyQuantity;
    private double buyAmount;
    private double sellQuantity;
    private double sellAmount;
    private double buyPrice;
    private double sellPrice;
    private double netQuantity;
    private double netAmount;
    private double openQuantity;
    private double openAmount;
    private double closeQuantity;
    private double closeAmount;
    private double closeValue;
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
     * Starts with a security that has an empty code and category NONE. Every amount and count
     * starts at zero.
     */
    public Position2() {
        security = new Security();
        buyQuantity = 0.0;
        buyAmount = 0.0;
        sellQuantity = 0.0;
        sellAmount = 0.0;
        buyPrice = 0.0;
        sellPrice = 0.0;
        netQuantity = 0.0;
        netAmount = 0.0;
        openQuantity = 0.0;
        openAmount = 0.0;
        closeQuantity = 0.0;
        closeAmount = 0.0;
        closeValue = 0.0;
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
     * These write through to the owned security, so changing the code or class changes which
     * positions updateFrom will accept.
     */
    public void setSecurityCode(String c)      { security.setCode(c);}
    public void setSecurityName(String na)     { security.setName(na);}
    public FeedConfig.ReportCategory getSecurityClass()            { return security.getAssetClass();}
    public double getRealizedGain()       { return realizedGain;}
    public void setUnrealizedGain(double g) { unrealizedGain =g;}

    public double getOpenQuantity() {
        return openQuantity;
    }

    public double getOpenAmount() {
        return openAmount;
    }

    public double getCloseAmount() {
        return closeAmount;
    }

    public double getCloseValue() {
        return closeValue;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public double getSellQuantity() {
        return sellQuantity;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public double getSellAmount() {
        return sellAmount;
    }

    public double getBuyAmount() {
        return buyAmount;
    }

    public double getBuyQuantity() {
        return buyQuantity;
    }

    public String getSecurityCode() { return security.getCode();}
    public String getSecurityName() { return security.getName();}

    public void setBuyPrice(double buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setSellAmount(double sellAmount) {
        this.sellAmount = sellAmount;
    }

    public void setBuyAmount(double buyAmount) {
        this.buyAmount = buyAmount;
    }

    public void setBuyQuantity(double buyQuantity) {
        this.buyQuantity = buyQuantity;
    }

    public void setNetQuantity(double netQuantity) {
        this.netQuantity = netQuantity;
    }

    public void setSellPrice(double sellPrice) {
        this.sellPrice = sellPrice;
    }

    /**
     * Changing the class alters the match key used by updateFrom.
     */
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

    public void setOpenQuantity(double openQuantity) {
        this.openQuantity = openQuantity;
    }

    public void setOpenAmount(double openAmount) {
        this.openAmount = openAmount;
    }

    public void setClosePrice(double closePrice) {
        this.closePrice = closePrice;
    }

    public void setCloseAmount(double closeAmount) {
        this.closeAmount = closeAmount;
    }

    public void setCloseValue(double closeValue) {
        this.closeValue = closeValue;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    public void setSellQuantity(double sellQuantity) {
        this.sellQuantity = sellQuantity;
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

    public double getNetQuantity() {
        return netQuantity;
    }

    public double getSellPrice() {
        return sellPrice;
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
     * Copies every numeric field from p only when the security code matches exactly and the
     * category is the same. The security's name is not copied. On a mismatch it returns false and
     * nothing changes. This throws if p's security code is null.
     */
    public boolean updateFrom(Position2 p) {
        boolean updated = false;
        if ( p.getSecurityCode().equals(this.security.getCode()) && (p.getSecurityClass() ==  this.getSecurityClass())){
            this.buyQuantity = p.buyQuantity;
            this.buyAmount   = p.buyAmount;
            this.sellQuantity= p.sellQuantity;
            this.sellAmount  = p.sellAmount;
            this.buyPrice    = p.buyPrice;
            this.sellPrice   = p.sellPrice;
            this.netQuantity = p.netQuantity;
            this.netAmount   = p.netAmount;
            this.openQuantity = p.openQuantity;
            this.openAmount   = p.openAmount;
            this.closeQuantity = p.closeQuantity;
            this.closeAmount   = p.closeAmount;
            this.closeValue    = p.closeValue;
            this.closePrice    = p.closePrice;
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
