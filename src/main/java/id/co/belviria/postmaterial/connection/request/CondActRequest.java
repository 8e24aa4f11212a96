/*
 * Sends an id and an active flag on top of the TransRequest fields. The id is left out when null
 * or empty, while active is always written, as 0 unless setActive is called.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CondActRequest extends TransRequest {

    private String id;
    private int active;

    public CondActRequest(String userId, String accountId) {
        super(userId, accountId);
    }

    public void setActive(int active) {
        this.active = active;
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = new JSONObject(super.toJson());
            if (id != null && id.length() > 0)
                json.put("id", id);
            // Any int passes through unchecked. For example, setActive(1) sends 1 and
            // setActive(-5) sends -5.
            json.put("active", active);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMCondAct", e.getMessage());
            return "";
        }
    }

    public void setId(String id) {
        this.id = id;
    }
}
