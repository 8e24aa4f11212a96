/*
 * Holds one stock's quote and fundamentals: prices, volumes, per-share figures, ratios, a trading
 * status and a date. Most values arrive as text through setters that turn commas into dots and
 * parse a double, storing zero when parsing fails, while the Raw setters take doubles directly.
 * updateRatios recomputes returnOnEquity and yieldValue from totalShares, and calculateFromPrice
 * and calculateFromPe return those two fields when given a non-positive price, so calling
 * updateRatios first changes their fallback results. The Scaled getters multiply by one million.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;

public class StockQuote {
  private double openingPrice;
  private double highPrice;
  private double lowPrice;

  private boolean suspended;

  private double previousPrice;
  /**
   * Public list that callers edit directly; nothing in this class reads it.
   */
  public ArrayList<String> tags = new ArrayList<>();
  private String code = "";
  /**
   * Both status and lotSize start at -1 and keep that value until their setters run.
   */
  private int status = -1;
  private int lotSize = -1;
  private double quantity = 0d;
  private double price = 0d;
  private double value = 0d;

  private double costBasis = 0d;
  private double marketCap = 0d;
  private double volume = 0d;

  private double bidPrice = 0d;
  private double totalShares = 0d;
  private double dividendAmount = 0d;
  private double eps = 0d;
  private double priceToBook = 0d;
  private double dividendYield = 0d;
  private double returnOnEquity = 0d;

  private double yieldValue = 0d;

  private double nav = 0d;
  private double high52Week = 0d;
  private double low52Week = 0d;
  private double margin = 0d;
  private double beta = 0d;
  private double marketCapacity = 0d;
  private double avgVolume = 0d;
  private double debt = 0d;

  private double averagePrice = 0d;

  /**
   * Starts at time zero of the epoch; getDate returns this same Date object, so a caller's changes
   * to it show here.
   */
  private Date date = new Date(0L);

  public double getAveragePrice() {
    return averagePrice;
  }

  public double getCostBasis() {
    return costBasis;
  }

  public Date getDate() {
    return this.date;
  }

  public String getCode() {
    return code;
  }

  public double getQuantityScaled() {
    // Multiplies by one million, so a quantity of 0.5 reports 500000.
    return quantity * 1000000d;
  }

  public double getQuantity() {
    return quantity;
  }

  public double getValueScaled() {
    return value * 1000000d;
  }

  public double getValue() {
    return value;
  }

  public double getPrice() {
    return price;
  }

  public int getStatus() {
    return status;
  }

  public boolean isSuspended() {
    return suspended;
  }

  public void setLotSize(int lotSize) {
    // No check is made, so a zero or negative lot size is kept as given.
    this.lotSize = lotSize;
  }

  public void setStatus(int value) {
    status = value;
  }

  public double calculateFromPrice(double price) {
    // Returns price divided by previousPrice, so 110 over 100 gives 1.1; a zero previousPrice
    // gives 0, and a price of zero or below returns the stored yieldValue instead.
    if (price > 0d) {
      if (this.previousPrice != 0d) return price / this.previousPrice;
      else return 0d;
    } else return yieldValue;
  }

  public void setTotalSharesRaw(double value) {
    // Raw setters store the double as given, skipping the comma handling and the zero fallback of
    // the text setters.
    this.totalShares = value;
  }

  public void setEpsRaw(double value) {
    this.eps = value;
  }

  public double getPreviousPrice() {
    return previousPrice;
  }

  public void setMarketCap(String value) {
    // Every comma becomes a dot, so "12,5" parses as 12.5, but "1,234.5" becomes "1.234.5", fails
    // to parse and stores 0. A null value throws on contains, and parseDouble also accepts
    // surrounding whitespace, "NaN" and "Infinity". The other text setters below follow the same
    // steps.
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      marketCap = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      marketCap = 0d;
    }
  }

  public void setAveragePrice(double value) {
    // averagePrice and costBasis are only stored and returned; no method in this class derives
    // anything from them.
    averagePrice = value;
  }

  public double getHighPrice() {
    return highPrice;
  }

  public double getTotalShares() {
    return totalShares;
  }

  public double getEpsScaled() {
    // Multiplies by one million, so an eps of 0.25 reports 250000.
    return eps * 1000000d;
  }

  public double getEps() {
    return eps;
  }

  public double getDebt() {
    return debt;
  }

  public double getBeta() {
    return beta;
  }

  public double getOpeningPrice() {
    return openingPrice;
  }

  public double getBidPrice() {
    return bidPrice;
  }

  public double getMargin() {
    return margin;
  }

  public double getVolume() {
    return volume;
  }

  public double getDividendAmountScaled() {
    return dividendAmount * 1000000d;
  }

  public double getDividendAmount() {
    return dividendAmount;
  }

  public double getReturnOnEquity() {
    return returnOnEquity;
  }

  public double getYield() {
    return yieldValue;
  }

  public int getLotSize() {
    return lotSize;
  }

  public double getLowPrice() {
    return lowPrice;
  }

  public double getHigh52Week() {
    return high52Week;
  }

  public double getLow52Week() {
    return low52Week;
  }

  public void setCode(String value) {
    code = value;
  }

  public void setQuantity(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      quantity = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      quantity = 0d;
    }
  }

  public void setValue(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      this.value = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      this.value = 0d;
    }
  }

  public void setPrice(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      price = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      price = 0d;
    }
  }

  public void setSuspended(boolean value) {
    // suspended starts false, and only this setter changes it.
    suspended = value;
  }

  public double getPriceToBook() {
    return priceToBook;
  }

  public void setDividendYield(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      dividendYield = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      dividendYield = 0d;
    }
  }

  public double getDividendYield() {
    return dividendYield;
  }

  public void setReturnOnEquityRaw(double value) {
    returnOnEquity = value;
  }

  public double getMarketCap() {
    return marketCap;
  }

  public void setTotalShares(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      // totalShares is the numerator of both ratios in updateRatios.
      totalShares = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      totalShares = 0d;
    }
  }

  public void setEps(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      eps = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      eps = 0d;
    }
  }

  public void setDebt(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      debt = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      debt = 0d;
    }
  }

  public void setBeta(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      beta = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      beta = 0d;
    }
  }

  public void setOpeningPrice(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      openingPrice = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      openingPrice = 0d;
    }
  }

  public void setBidPrice(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      bidPrice = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      bidPrice = 0d;
    }
  }

  public void setMargin(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      margin = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      margin = 0d;
    }
  }

  public void setVolume(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      volume = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      volume = 0d;
    }
  }

  public void setDividendAmount(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      // Feeds calculateDividend and getDividendAmountScaled, and both scale it by one million.
      dividendAmount = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      dividendAmount = 0d;
    }
  }

  public void setReturnOnEquity(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      // Overwritten by updateRatios whenever priceToBook is non-zero, and returned by
      // calculateFromPe for non-positive prices.
      returnOnEquity = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      returnOnEquity = 0d;
    }
  }

  public void setYield(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      // Overwritten by updateRatios whenever previousPrice is non-zero, and returned by
      // calculateFromPrice for non-positive prices.
      yieldValue = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      yieldValue = 0d;
    }
  }

  public void setLowPrice(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      lowPrice = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      lowPrice = 0d;
    }
  }

  public void setHigh52Week(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      high52Week = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      high52Week = 0d;
    }
  }

  public void setLow52Week(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      low52Week = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      low52Week = 0d;
    }
  }

  public void setCostBasis(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      costBasis = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      costBasis = 0d;
    }
  }

  public double calculateDividend(double quantity) {
    // Scales dividendAmount by one million, then multiplies by quantity, so 0.5 and 10 give
    // 5,000,000.
    return (this.dividendAmount * 1000000d) * quantity;
  }

  public double calculateFromPe(double price) {
    // Divides price by priceToBook, so 20 over 4 gives 5; a zero priceToBook gives 0, and a price
    // of zero or below returns returnOnEquity.
    if (price > 0d) {
      if (this.getPriceToBook() != 0d)
        return price / this.getPriceToBook();
      else return 0d;
    } else return returnOnEquity;
  }

  public double getNav() {
    return nav;
  }

  public void setPreviousPrice(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      // Divisor for calculateFromPrice and for the yield in updateRatios; when it is zero, the
      // first returns 0 and the second leaves yieldValue unchanged.
      previousPrice = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      previousPrice = 0d;
    }
  }

  public void setAvgVolume(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      avgVolume = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      avgVolume = 0d;
    }
  }

  public void setHighPrice(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      highPrice = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      highPrice = 0d;
    }
  }

  public void setPriceToBook(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      // Divisor in both calculateFromPe and updateRatios; a zero here, including one left by a
      // failed parse, makes both skip the division.
      priceToBook = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      priceToBook = 0d;
    }
  }

  public void setMarketCapacity(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      marketCapacity = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      marketCapacity = 0d;
    }
  }

  public void setNav(String value) {
    if (value.contains(",")) value = value.replace(",", ".");
    try {
      nav = Double.parseDouble(value);
    } catch (NumberFormatException exception) {
      nav = 0d;
    }
  }

  public void setYieldRaw(double value) {
    // Like the other Raw setters, stores the double directly; a later updateRatios may overwrite
    // it.
    yieldValue = value;
  }

  public double getMarketCapacity() {
    return this.marketCapacity;
  }

  public double getAvgVolume() {
    return this.avgVolume;
  }

  public void setDate(Date value) {
    // Stores the caller's Date object itself rather than a copy.
    this.date = value;
  }

  public void updateRatios() {
    // Each ratio is recomputed only when its divisor is non-zero, and otherwise the old value
    // stays. With totalShares 1000 and priceToBook 4, returnOnEquity becomes 250, and with
    // previousPrice 0, yieldValue is left as it was.
    if (this.getPriceToBook() != 0) returnOnEquity = this.totalShares / this.getPriceToBook();
    if (this.getPreviousPrice() != 0d) yieldValue = this.totalShares / this.getPreviousPrice();
  }
}
