/*
 * One price bar for a symbol, with open, high, low, close, volume, value, change and ratio, all
 * starting at zero with an empty symbol. Values arrive one at a time through setters or all at
 * once from another bar through updateFrom.
 */
package app.model;

public class PriceBar {
  private String symbol = "";
  private double open = 0D;
  private double high = 0D;
  private double low = 0D;
  private double close = 0D;
  private double volume = 0D;
  private double value = 0D;
  private double change = 0D;
  private double ratio = 0D;

  public void setSymbol(String value) {
    symbol = value;
  }

  public double getClose() {
    return close;
  }

  public void setHigh(double value) {
    high = value;
  }

  public void setLow(double value) {
    low = value;
  }

  public void setVolume(double value) {
    volume = value;
  }

  public double getVolume() {
    return this.volume;
  }

  public double getHigh() {
    return high;
  }

  public void setOpen(double value) {
    open = value;
  }

  public double getOpen() {
    return open;
  }

  public void setRatio(double value) {
    ratio = value;
  }

  public double getRatio() {
    return ratio;
  }

  public void setChange(double value) {
    change = value;
  }

  public double getChange() {
    return change;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public double getLow() {
    return low;
  }

  public String getSymbol() {
    return symbol;
  }

  public void setClose(double value) {
    close = value;
  }

  // Copies all values from a bar of the same symbol.
  public boolean updateFrom(PriceBar bar) {
    // String.equals is case-sensitive, so "abc" does not match "ABC"; on a mismatch nothing
    // changes and false is returned. The symbol itself is not copied, and a null bar throws.
    if (this.symbol.equals(bar.symbol)) {
      // Values are copied one field at a time, so later changes to the source bar do not reach
      // this one.
      this.open = bar.open;
      this.high = bar.high;
      this.low = bar.low;
      this.close = bar.close;
      this.volume = bar.volume;
      this.value = bar.value;
      this.change = bar.change;
      this.ratio = bar.ratio;
      return true;
    } else {
      return false;
    }
  }
}
