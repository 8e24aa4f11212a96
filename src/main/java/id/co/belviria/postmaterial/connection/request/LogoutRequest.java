/*
 * Builds the logout JSON from BaseRequest's user id and token, plus the source id and signature
 * when non-null and non-empty, plus the call count, which is always sent. The token and count are
 * copied once at construction, so later changes to the counter object do not reach this request.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;
import app.model.LabeledCounter;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequest extends BaseRequest {

    private String sourceId, signature;
    private int callCount;

    /**
     * requestData must be non-null. Its token and its callCount are sent as the
     * token and callCount.
     */
    public LogoutRequest(String userId, String sourceId, LabeledCounter requestData, String signature) {
        super(userId, requestData.getToken());
        this.sourceId = sourceId;
        this.callCount = requestData.getCallCount();
        this.signature = signature;
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result makes this parse throw, so an empty string is returned.
            JSONObject json = new JSONObject(super.toJson());
            if (sourceId != null && sourceId.length() > 0)
                json.put("sourceId", sourceId);
            if (signature != null && signature.length() > 0)
                json.put("signature", signature);
            json.put("callCount", callCount);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMLogout", e.getMessage());
            return "";
        }
    }
}
