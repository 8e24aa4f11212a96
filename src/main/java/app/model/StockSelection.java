/*
 * Gson-mapped holder whose array reads and writes the JSON key "stocks".
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class StockSelection {
    @SerializedName("stocks")
    public String[] stocks;
}
