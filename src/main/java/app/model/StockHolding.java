/*
 * Holds one stock position: symbol, name, unit, an integer quantity, and price, value and total as
 * doubles. Strings default to empty and numbers to zero. updateFrom refreshes the price figures
 * from another holding with the same symbol, and its boolean result tells the caller whether that
 * holding matched.
 */
package app.model;

public class StockHolding {
    String symbol = "";
    String name = "";
    int quantity = 0;
    double price = 0;
    double value = 0;
    String unit = "";
    double total = 0;

    /**
     * Matches by exact, case-sensitive symbol text. On a match it copies total, price and value,
     * leaves name, unit and quantity untouched, and returns true. This object's symbol must not be
     * null, because equals is called on it.
     */
    public boolean updateFrom(StockHolding updater) {
        if (this.symbol.equals(updater.symbol)) {
            this.total = updater.total;
            this.price = updater.price;
            this.value = updater.value;
            return true;
        }
        return false;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getValue() {
        return value;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getPrice() {
        return price;
    }

    public double getTotal() {
        return total;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;

    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
