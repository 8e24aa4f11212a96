/*
 * Holds balance, margin, limit, pnl and cost figures as plain values that callers set and read.
 */
package app.model;

public class Position {
  private double balance = 0D;
  private double margin = 0D;
  /**
   * Unlike the other figures, limit starts at -1 rather than 0 and keeps it until setLimit is
   * called.
   */
  private double limit = -1D;
  private double pnl = 0D;
  private double cost = 0D;

  public double getBalance() {
    return balance;
  }

  public double getPnl() {
    return pnl;
  }

  public double getCost() {
    return cost;
  }

  public double getMargin() {
    return margin;
  }

  public double getLimit() {
    return limit;
  }

  public void setBalance(double value) {
    balance = value;
  }

  public void setPnl(double value) {
    pnl = value;
  }

  public void setCost(double value) {
    cost = value;
  }

  public void setMargin(double value) {
    margin = value;
  }

  public void setLimit(double value) {
    limit = value;
  }

  public void reserve(String string) {}
}
