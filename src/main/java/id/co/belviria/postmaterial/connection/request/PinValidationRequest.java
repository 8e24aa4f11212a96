/*
 * Builds a PIN validation request that carries its own broker account id, PIN, signature and call
 * count on top of BaseRequest's user id and token. The public constructor starts every field
 * empty. Callers fill them through the setters here and through BaseRequest's setUserId and
 * setToken before calling toJson.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PinValidationRequest extends BaseRequest {

    private String brokerAccountId, signature, pin;
    private int callCount;

    public PinValidationRequest() {
        // An unfilled request still sends userId and token as empty strings, because BaseRequest
        // writes them unconditionally. It also sends callCount -1. The other empty strings are
        // omitted.
        this("", "", "", -1, "", "");
    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }

    public void setBrokerAccountId(String brokerAccountId) {
        this.brokerAccountId = brokerAccountId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    private PinValidationRequest(String userId, String brokerAccountId, String pin, int callCount, String token, String signature) {
        super(userId, token);
        this.brokerAccountId = brokerAccountId;
        this.pin = pin;
        this.callCount = callCount;
        this.signature = signature;
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result fails this parse, so this method returns an empty string.
            JSONObject json = new JSONObject(super.toJson());
            if (brokerAccountId != null && brokerAccountId.length() > 0)
                json.put("brokerAccountId", brokerAccountId);
            if (pin != null && pin.length() > 0)
                json.put("pin", pin);
            if (signature != null && signature.length() > 0)
                json.put("signature", signature);
            json.put("callCount", callCount);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMPinVal", e.getMessage());
            return "";
        }
    }
}
