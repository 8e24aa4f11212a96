/*
 * Holds one row of price data: level number, label, order quantity, price, count and total
 * quantity. Notional is computed as count times price, and instances sort by label.
 */
package app.model.portfolio;

public class PriceLevel  implements Comparable<PriceLevel>{
    private int level=-1;
    private String label="";
    private double orderQty=0;
    private double price=0;
    private double count=0;
    private double totalQty=0;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOrderQty(double orderQty) {

        this.orderQty = orderQty;
    }

    public int getLevel() {

        return level;
    }

    public double getPrice() {
        return price;
    }

    public String getLabel() {
        return label;
    }

    public void onLevelTick(double d) {

    }

    /**
     * Computed on each call and never stored. For example, count 3 and price 2.5 give 7.5.
     */
    public double getNotional() {
        return count * price;
    }

    public double getCount() {
        return count;
    }

    public void setLabel(String label) {

        this.label = label;
    }

    public double getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(double totalQty) {
        this.totalQty = totalQty;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public double getOrderQty() {
        return orderQty;
    }

    /**
     * Plain String ordering is lexical and case-sensitive, so label "10" sorts before "9". A null
     * label on either side throws.
     */
    @Override
    public int compareTo(PriceLevel another) {
        return label.compareTo(another.getLabel());
    }

}
