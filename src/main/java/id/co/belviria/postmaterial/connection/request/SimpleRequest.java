/*
 * Builds its JSON from scratch rather than from BaseRequest's output. The object holds the user
 * id, the token, a device identifier and a fixed bundleid value.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRequest extends BaseRequest {

    private String firebaseId;

    public SimpleRequest(String userId, String token, String firebaseId) {
        super(userId, token);
        this.firebaseId = firebaseId;
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", getUserId());
            json.put("token", getToken());
            // Only null is checked, so an empty firebaseId is still sent. The same value goes
            // under both firebaseId and deviceId.
            if (firebaseId != null) {
                json.put("firebaseId", firebaseId);
                json.put("deviceId", firebaseId);
            }
            json.put("bundleid", "id.co.belviria.postmaterial");
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMSimple", e.getMessage());
            return "";
        }
    }
}
