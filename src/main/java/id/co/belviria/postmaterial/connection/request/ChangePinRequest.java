/*
 * Adds the old and new PINs to the TransRequest JSON. Each is sent only when non-null and
 * non-empty, so a PIN that was never set leaves no key rather than an empty value.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePinRequest extends TransRequest {

    private String newPin, oldPin;

    public ChangePinRequest(String userId, String accountId) {
        super(userId, accountId);
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result makes this parse throw, so this method also returns an empty
            // string.
            JSONObject json = new JSONObject(super.toJson());
            if (newPin != null && newPin.length() > 0)
                json.put("newPin", newPin);
            if (oldPin != null && oldPin.length() > 0)
                json.put("oldPin", oldPin);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMChangePin", e.getMessage());
            return "";
        }
    }

    public void setNewPin(String newPin) {
        this.newPin = newPin;
    }

    public void setOldPin(String oldPin) {
        this.oldPin = oldPin;
    }
}
