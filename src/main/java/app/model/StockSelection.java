package app.model;

import c.d.c.t.c_2;

/**
 * The array is null until it is assigned.
 */
public class StockSelection {
    @c_2("stocks")
    public String[] stocks;
}
