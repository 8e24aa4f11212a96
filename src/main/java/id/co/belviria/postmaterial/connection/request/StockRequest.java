/*
 * Adds a stock id to the TransRequest JSON, leaving it out when null or empty. The id is fixed at
 * construction because there is no setter.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StockRequest extends TransRequest {

    private String stockId;

    public StockRequest(String userId, String accountId, String stockId) {
        super(userId, accountId);
        this.stockId = stockId;
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result makes this parse throw, and the method returns an empty
            // string.
            JSONObject json = new JSONObject(super.toJson());
            if (stockId != null && stockId.length() > 0)
                json.put("stockId", stockId);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMStock", e.getMessage());
            return "";
        }
    }
}
