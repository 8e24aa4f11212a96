/*
 * Builds the login JSON from the user id, password and source id, each sent only when non-null and
 * non-empty, plus an app version that is always sent. It does not extend BaseRequest, so it
 * carries no token.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {

    private String appVersion, password, sourceId, userId;

    public LoginRequest(String userId, String password, String sourceId) {
        this.userId = userId;
        this.password = password;
        this.sourceId = sourceId;
        // Joins the version string and the number with a dot into one string, which toJson sends
        // as appVer.
        appVersion = String.format("%s.%d", "3.22.16", Integer.valueOf(297));
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            if (userId != null && userId.length() > 0)
                json.put("userId", userId);
            if (password != null && password.length() > 0)
                json.put("password", password);
            if (sourceId != null && sourceId.length() > 0)
                json.put("sourceId", sourceId);
            json.put("appVer", appVersion);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMLogin", e.getMessage());
            return "";
        }
    }
}
