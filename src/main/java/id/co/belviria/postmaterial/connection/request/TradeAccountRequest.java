/*
 * Sends BaseRequest's user id and token together with a signature and a call count. The token and
 * count are read once from the given counter object at construction. The signature is omitted when
 * null or empty, and the call count is always sent.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;
import app.model.LabeledCounter;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeAccountRequest extends BaseRequest {

    private String signature;
    private int callCount;

    public TradeAccountRequest(String userId, LabeledCounter requestData, String signature) {
        // requestData must be non-null, because getToken is called on it before any field is
        // assigned.
        super(userId, requestData.getToken());
        callCount = requestData.getCallCount();
        this.signature = signature;
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = new JSONObject(super.toJson());
            if (signature != null && signature.length() > 0)
                json.put("signature", signature);
            json.put("callCount", callCount);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMTradeAcc", e.getMessage());
            return "";
        }
    }
}
