/*
 * Holds the fields of a notice submission and serialises them, together with the user id and token
 * from BaseRequest, into one JSON object string for submission through CloudBot.sendRequest.
 */
package id.co.belviria.postmaterial.connection.cloudmessaging;

import app.common.FormatUtil;

import id.co.belviria.postmaterial.connection.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeRequest extends BaseRequest {

    private String code = null;
    private int price = 0;
    private String noticeType = null;
    private String stockId = null;
    private String noticeId = null;
    private JSONObject payload = null;

    public NoticeRequest(String userId, String token, String code) {
        super(userId, token);
        this.code = code;
    }

    public void setPayload(JSONObject jo) {
        this.payload = jo;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public void setStockId(String stockId) {
        this.stockId = stockId;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public String toJson() {

        try {
            JSONObject info = new JSONObject();
            info.put("userId", getUserId());
            info.put("token", getToken());

            if(noticeType != null) {
                info.put("noticeType", noticeType);
            }

            if(stockId != null) {
                info.put("stockId", stockId);
            }

            info.put("price", price);

            if(code != null) {
                info.put("code", code);
            }

            if(noticeId != null) {
                info.put("noticeId", noticeId);
            }

            if(payload != null) {
                info.put("payload", payload);
            }

            return info.toString();

        } catch (JSONException e) {
            FormatUtil.logError("RMSimple", e.getMessage());

            return "";

        }
    }
}
