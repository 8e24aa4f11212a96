/*
 * Holds trade totals for one code and label, split into three buckets that match the RG, NG and TN
 * report categories. Each bucket setter overwrites all six fields of its bucket at once. Each
 * getter returns one bucket's field for those three categories, or the sum over all three buckets
 * for any other category. count is set on its own and is not derived from the buckets.
 */
package app.model;

import app.common.FeedConfig;

public class TradeSummary {
  int count = 0;
  String code = "";
  String label = "";
  Bucket regularBucket = new Bucket();
  Bucket ngBucket = new Bucket();
  Bucket tnBucket = new Bucket();

  /**
   * Private inner bucket of six counters, each zero until its setter runs; code outside this class
   * reaches the values only through the category getters.
   */
  private class Bucket {
    int transactions = 0;
    long volume = 0L;
    long amount = 0L;
    int lots = 0;
    long fee = 0L;
    long netAmount = 0L;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public String getCode() {
    return code;
  }

  public int getCount() {
    return count;
  }

  public int getLots(FeedConfig.ReportCategory category) {
    // A null category throws here, because switching on a null enum fails. The default branch sums
    // the buckets, so lots of 3, 2 and 1 give 6.
    return switch (category) {
      case NG -> ngBucket.lots;
      case TN -> tnBucket.lots;
      case RG -> regularBucket.lots;
      default -> regularBucket.lots + ngBucket.lots + tnBucket.lots;
    };
  }

  public long getNetAmount(FeedConfig.ReportCategory category) {
    // Like the other long totals, the summed netAmount wraps around without warning once it passes
    // Long.MAX_VALUE.
    return switch (category) {
      case NG -> ngBucket.netAmount;
      case TN -> tnBucket.netAmount;
      case RG -> regularBucket.netAmount;
      default -> regularBucket.netAmount + ngBucket.netAmount + tnBucket.netAmount;
    };
  }

  public long getFee(FeedConfig.ReportCategory category) {
    return switch (category) {
      case NG -> ngBucket.fee;
      case TN -> tnBucket.fee;
      case RG -> regularBucket.fee;
      default -> regularBucket.fee + ngBucket.fee + tnBucket.fee;
    };
  }

  public String getLabel() {
    return label;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public long getVolume(FeedConfig.ReportCategory category) {
    return switch (category) {
      case NG -> ngBucket.volume;
      case TN -> tnBucket.volume;
      case RG -> regularBucket.volume;
      default -> regularBucket.volume + ngBucket.volume + tnBucket.volume;
    };
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public long getAmount(FeedConfig.ReportCategory category) {
    return switch (category) {
      case NG -> ngBucket.amount;
      case TN -> tnBucket.amount;
      case RG -> regularBucket.amount;
      default -> regularBucket.amount + ngBucket.amount + tnBucket.amount;
    };
  }

  public int getTransactions(FeedConfig.ReportCategory category) {
    // transactions and lots are int, so their sums wrap at Integer.MAX_VALUE, sooner than the long
    // totals do.
    return switch (category) {
      case NG -> ngBucket.transactions;
      case TN -> tnBucket.transactions;
      case RG -> regularBucket.transactions;
      default -> regularBucket.transactions + ngBucket.transactions + tnBucket.transactions;
    };
  }

  public void setTnBucket(
      int transactions, long volume, long amount, int lot, long fee, long netAmount) {
    // Replaces the earlier values rather than adding to them, so calling it twice keeps only the
    // second call's figures.
    this.tnBucket.transactions = transactions;
    this.tnBucket.volume = volume;
    this.tnBucket.amount = amount;
    this.tnBucket.lots = lot;
    this.tnBucket.fee = fee;
    this.tnBucket.netAmount = netAmount;
  }

  public void setRegularBucket(
      int transactions, long volume, long amount, int lot, long fee, long netAmount) {
    this.regularBucket.transactions = transactions;
    this.regularBucket.volume = volume;
    this.regularBucket.amount = amount;
    this.regularBucket.lots = lot;
    this.regularBucket.fee = fee;
    this.regularBucket.netAmount = netAmount;
  }

  public void setNgBucket(
      int transactions, long volume, long amount, int lot, long fee, long netAmount) {
    this.ngBucket.transactions = transactions;
    this.ngBucket.volume = volume;
    this.ngBucket.amount = amount;
    this.ngBucket.lots = lot;
    this.ngBucket.fee = fee;
    this.ngBucket.netAmount = netAmount;
  }
}
