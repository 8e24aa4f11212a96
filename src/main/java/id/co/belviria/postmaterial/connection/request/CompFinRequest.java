/*
 * Sends a stock id, a quarter and a year on top of the TransRequest fields bound to the login
 * session. The stock id is dropped when null or empty, but both numbers are sent on every call, as
 * 0 when their setters were never called.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CompFinRequest extends TransRequest {

    private String stockId;
    private int quarter, year;

    /**
     * The empty account id makes TransRequest take its token and call count from
     * StockData.loginSession.
     */
    public CompFinRequest(String userId) {
        super(userId, "");
    }

    public void setQuarter(int quarter) {
        this.quarter = quarter;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = new JSONObject(super.toJson());
            if (stockId != null && stockId.length() > 0)
                json.put("stockId", stockId);
            // Unlike stockId, quarter and year are not checked. For example, setYear(2020) without
            // setQuarter sends quarter 0 and year 2020.
            json.put("quarter", quarter);
            json.put("year", year);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMCompFin", e.getMessage());
            return "";
        }
    }

    public void setStockId(String stockId) {
        this.stockId = stockId;
    }
}
