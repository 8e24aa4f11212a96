/*
 * Value holder for aggregated price statistics. It keeps running sums of open, high, low, close,
 * volume, turnover, quantity and count. It also keeps minimum, maximum, first, last and average
 * prices, the last volume, six dates for the period and for its open, close, minimum and maximum,
 * and five raw values. Fields change only through setters and through addSummary, which folds
 * another summary's sums into this one.
 */
package app.model.portfolio;

import java.util.Date;

public class PriceSummary {
    private double sumOpen=0;
    private double sumHigh=0;
    private double sumLow=0;
    private double sumClose=0;
    private double sumVolume=0;
    private double sumTurnover=0;
    private double sumQty=0;
    private double sumCount=0;
    /**
     * These single values are not sums, so addSummary leaves them as they are, and after a merge
     * they still describe this instance alone.
     */
    private double minPrice=0;
    private double maxPrice=0;
    private double firstPrice=0;
    private double lastPrice=0;
    private double avgPrice=0;
    private double lastVolume=0;
    /**
     * Every date starts as null and stays null until its setter is called.
     */
    private Date startDate;
    private Date endDate;
    private Date openDate;
    private Date closeDate;
    private Date minDate;
    private Date maxDate;
    /**
     * Like rawE, these start at 0, the Java default for a double field.
     */
    private double rawA;
    private double rawB;
    private double rawC;
    private double rawD;
    private double rawE=0;

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public double getFirstPrice() {
        return firstPrice;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public double getAvgPrice() {
        return avgPrice;
    }

    public double getLastVolume() {
        return lastVolume;
    }

    public void setSumClose(double sumClose) {
        this.sumClose = sumClose;
    }

    public Date getEndDate() {

        return endDate;
    }

    public void setSumCount(double sumCount) {
        this.sumCount = sumCount;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setSumVolume(double sumVolume) {
        this.sumVolume = sumVolume;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public double getSumClose() {
        return sumClose;
    }

    public void setSumLow(double sumLow) {
        this.sumLow = sumLow;
    }

    public void setSumHigh(double sumHigh) {
        this.sumHigh = sumHigh;
    }

    public double getSumVolume() {
        return sumVolume;
    }

    public void setSumTurnover(double sumTurnover) {
        this.sumTurnover = sumTurnover;
    }

    public void setSumOpen(double sumOpen) {
        this.sumOpen = sumOpen;
    }

    public double getSumLow() {
        return sumLow;
    }

    public double getSumHigh() {
        return sumHigh;
    }

    public double getRawC() {
        return rawC;
    }

    public double getSumTurnover() {
        return sumTurnover;
    }

    public double getSumOpen() {
        return sumOpen;
    }

    public double getRawD() {
        return rawD;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public void setMaxPrice(double maxPrice) {
        this.maxPrice = maxPrice;
    }

    public void setFirstPrice(double firstPrice) {
        this.firstPrice = firstPrice;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public void setAvgPrice(double avgPrice) {
        this.avgPrice = avgPrice;
    }

    public void setLastVolume(double lastVolume) {
        this.lastVolume = lastVolume;
    }

    public Date getStartDate() {

        return startDate;
    }

    public void setRawE(double rawE) {
        this.rawE = rawE;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public void setRawB(double rawB) {
        this.rawB = rawB;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setRawA(double rawA) {
        this.rawA = rawA;
    }

    public void setSumQty(double sumQty) {
        this.sumQty = sumQty;
    }

    public double getRawE() {
        return rawE;
    }

    public double getRawB() {
        return rawB;
    }

    public void setRawC(double rawC) {
        this.rawC = rawC;
    }

    public double getRawA() {
        return rawA;
    }

    public double getSumQty() {
        return sumQty;
    }

    public void setRawD(double raw) {
        rawD = raw;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setOpenDate(Date date) {
        openDate = date;
    }

    public void setCloseDate(Date date) {
        closeDate = date;
    }

    public void setMinDate(Date date) {
        minDate = date;
    }

    public void setMaxDate(Date date) {
        maxDate = date;
    }


    /**
     * Adds each of the eight sum fields of the given summary to the matching field here. Prices,
     * last volume, dates and raw values stay unchanged. Example: sumVolume 100 merged with a
     * summary holding 40 becomes 140. A null argument throws NullPointerException, and passing
     * this same object doubles every sum.
     */
    public void addSummary(PriceSummary summary) {
        sumOpen += summary.sumOpen;
        sumHigh += summary.sumHigh;
        sumLow += summary.sumLow;
        sumClose += summary.sumClose;
        sumVolume += summary.sumVolume;
        sumTurnover += summary.sumTurnover;
        sumQty += summary.sumQty;
        sumCount += summary.sumCount;
    }

    public void onSummaryNote(String d) {

    }
}
