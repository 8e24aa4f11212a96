/*
 * Gives code outside this package public access to the package-private stock list URL getters in
 * ApiUrls.
 */
package id.co.belviria.postmaterial.connection;

public class StockListUrls {
    public static String getStockListUrl() {
        return ApiUrls.getStockListUrl();
    }

    public static String getSaveStockListUrl() {
        return ApiUrls.getSaveStockListUrl();
    }
}
