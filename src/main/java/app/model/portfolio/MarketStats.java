/*
 * Mutable holder for open, high, low, close, volume, turnover and average price values, each
 * starting at zero and read or written through plain getters and setters.
 */
package app.model.portfolio;

public class MarketStats {
    /**
     * These fields are package-private, so other classes in app.model.portfolio can read or write
     * them without the setters. Zero is also the value a field has before any setter runs.
     */
    double open=0;
    double high=0;
    double low=0;
    double close=0;
    double volume=0;
    double turnover=0;
    /**
     * Kept exactly as setAvgPrice receives it. Nothing here derives it from turnover and volume.
     */
    double avgPrice=0;

    public double getAvgPrice() {
        return avgPrice;
    }

    public void setAvgPrice(double avgPrice) {
        this.avgPrice = avgPrice;
    }

    public void onAvgTick(double d) {
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getTurnover() {
        return turnover;
    }

    public void setTurnover(double turnover) {
        this.turnover = turnover;
    }

    public void onVolumeNote(String d) {
    }

    public void onTurnoverTick(double d) {
    }
    public double getOpen() {
        return open;
    }
    public void onOpenTick(double d) {
    }
    public void onOpenNote(String d) {
    }
    public double getHigh() {
        return high;
    }
    public void onHighTick(double d) {
    }
    public void onHighNote(String d) {
    }
    public double getLow() {
        return low;
    }
    public void onLowNote(String d) {
    }


    public double getClose() {
        return close;
    }


    public void onCloseTick(double d) {
    }
    public void onCloseNote(String d) {
    }

    public void setOpen(double open) {
        this.open = open;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setClose(double close) {
        this.close = close;
    }

    public void onSummaryTick(double v) {
    }
}
