/*
 * Holds a user id and token and writes them as a two-key JSON object. The request classes in this
 * package extend it, parse its JSON output and add their own fields.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {
    private String token, userId;

    public BaseRequest(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A null userId or token leaves its key out, because org.json's put with a null value removes
     * the key. On JSONException an empty string is returned.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            json.put("token", token);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMSimple", e.getMessage());
            return "";
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
