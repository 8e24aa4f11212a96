/*
 * Holds one named price entry of a report category: a numeric key plus high and low values, each
 * starting at zero. Records are matched by key when merged.
 */
package app.model;

import app.common.FeedConfig;

public class PriceRecord {
    private String name;
    private FeedConfig.ReportCategory kind;
    private double key = 0;
    private double high = 0;
    private double low = 0;

    /**
     * Copies only high and low, never name or kind, and returns whether the keys matched; with
     * both keys at 5.0 it copies and returns true. Two records whose keys were never set both hold
     * 0 and so also match.
     */
    public boolean updateIfSameKey(PriceRecord updater) {
        if (this.key == updater.key) {
            this.high = updater.high;
            this.low = updater.low;
        }
        return (this.key == updater.key);
    }

    public void setKey(double key) {
        this.key = key;
    }

    public double getKey() {
        return this.key;
    }

    public String getName() {
        return name;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FeedConfig.ReportCategory getKind() {
        return kind;
    }

    public void setKind(FeedConfig.ReportCategory kind) {
        this.kind = kind;
    }

    public void setLow(double low) {
        this.low = low;
    }
}
