/*
 * Holds an instrument's symbol, name, exchange and price.
 */
package app.model;

public class Instrument {
  private String symbol;
  private double price;

  private String name;
  private String exchange;

  public Instrument() {
    // Delegates with an empty symbol, name and exchange and a zero price.
    this("", 0D, 0D, 0D, 0D, 0L, "", "");
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }

  public String getExchange() {
    return exchange;
  }

  public String getName() {
    return name;
  }

  public Instrument(
      String symbol,
      double highPrice,
      double buyPrice,
      double sellPrice,
      double price,
      long total,
      String name,
      String exchange) {
    // Of the eight arguments only symbol, price, name and exchange are stored; the high, buy and
    // sell prices and total are not kept.
    this.symbol = symbol;
    this.price = price;
    this.name = name;
    this.exchange = exchange;
  }

  public double getPrice() {
    return price;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  public void reserve(String s) {}
}
