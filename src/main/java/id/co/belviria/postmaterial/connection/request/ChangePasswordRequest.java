/*
 * Adds the old and new passwords to the account-bound JSON built by TransRequest. Each password is
 * sent only when it is non-null and non-empty, so an unset one produces no key at all.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest extends TransRequest {

    private String newPassword, oldPassword;

    public ChangePasswordRequest(String userId, String accountId) {
        super(userId, accountId);
    }

    @Override
    public String toJson() {
        try {
            // If the parent has already failed and returned an empty string, parsing it here
            // throws JSONException. The catch below then returns an empty string too, so the
            // failure carries through.
            JSONObject json = new JSONObject(super.toJson());
            if (newPassword != null && newPassword.length() > 0)
                json.put("newPassword", newPassword);
            if (oldPassword != null && oldPassword.length() > 0)
                json.put("oldPassword", oldPassword);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMChangePassword", e.getMessage());
            return "";
        }
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}
