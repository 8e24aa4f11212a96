/*
 * Holds one account's number, name, branch, type label and two fees, and orders accounts by
 * number. The constructor passes the type code through setType, which maps codes to labels and may
 * set the day-trade flag, and isSyariah reads that label back. Two accounts compare numerically
 * when both numbers parse as int, and as text otherwise.
 */
package app.model;

import app.common.FormatUtil;

public class Account implements Comparable<Account> {
  private String type;
  private boolean dayTrade = false;

  private String accountNumber;
  private String name;
  private String branch;
  /**
   * Both fees are public, zeroed by the constructor, and neither read nor changed anywhere else in
   * this class.
   */
  public double buyFee;
  public double sellFee;

  public Account() {
    this("", "", "", "");
  }

  public String getBranch() {
    return branch;
  }

  public String getAccountNumber() {
    return accountNumber;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public boolean isDayTrade() {
    return dayTrade;
  }

  public boolean isSyariah() {
    // True only for the label that code "S" produces; code "K" gives "Regular Syariah" and so
    // returns false.
    return type.equals("Syariah");
  }

  public Account(String accountNumber, String type, String name, String branch) {
    this.accountNumber = accountNumber;
    this.setType(type);
    this.name = name;
    this.branch = branch;
    this.buyFee = 0.0;
    this.sellFee = 0.0;
  }

  public void setBranch(String branch) {
    this.branch = branch;
  }

  public void setAccountNumber(String accountNumber) {
    this.accountNumber = accountNumber;
  }

  public void setName(String name) {
    this.name = name;
  }

  // Maps the one-letter type code to its label; an empty code is stored as is.
  public void setType(String type) {
    // A null code throws here. Only "O" sets dayTrade, and nothing in this class clears it again.
    // Any other non-empty code, such as "X", becomes "Regular".
    if (!type.equals(""))
      switch (type) {
        case "K" -> this.type = "Regular Syariah";
        case "M" -> this.type = "Margin";
        case "S" -> this.type = "Syariah";
        case "O" -> {
          this.type = "Day Trade";
          this.dayTrade = true;
        }
        default -> this.type = "Regular";
      }
    else this.type = type;
  }

  // Numeric account numbers compare by value, anything else by text.
  @Override
  public int compareTo(Account account) {
    try {
      int a = Integer.parseInt(this.getAccountNumber());
      int b = Integer.parseInt(account.getAccountNumber());
      if (a > b) {
        return 1;
      } else if (a < b) {
        return -1;
      } else {
        return 0;
      }
    } catch (NumberFormatException exception) {
      var information = this.getAccountNumber() + " : " + account.getAccountNumber();
      FormatUtil.log("Compare", information);
    }
    // Reached when either number is not an int, including digits beyond the int range. Numeric
    // order puts "9" before "10", while this text order puts "10" first.
    return this.getAccountNumber().compareToIgnoreCase(account.getAccountNumber());
  }
}
