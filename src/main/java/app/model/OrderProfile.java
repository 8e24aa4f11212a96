/*
 * Profile that also carries a default order quantity and a cap on it.
 */
package app.model;

public class OrderProfile extends Profile {

  private int maxQuantity;
  private int defaultQuantity;

  public OrderProfile(String code, String name, int quantity, int maxQuantity) {
    super(code, name);
    // A zero cap falls back to the default quantity, so a quantity of 5 with a cap of 0 gives a
    // cap of 5.
    if (maxQuantity == 0) this.maxQuantity = quantity;
    else this.maxQuantity = maxQuantity;
    this.defaultQuantity = quantity;
  }

  public int getMaxQuantity() {
    return this.maxQuantity;
  }

  public int getDefaultQuantity() {
    return this.defaultQuantity;
  }
}
