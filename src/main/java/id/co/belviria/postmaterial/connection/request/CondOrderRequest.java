/*
 * Builds a conditional-order request on top of TransRequest. Five string fields are added only
 * when non-null and non-empty, and six int fields are always added. Callers fill the fields
 * through the setters, and toJson reads them as they stand at the moment it is called.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CondOrderRequest extends TransRequest {

    /**
     * Text fields: a null or empty value means the key is left out of the JSON.
     */
    private String placeTime, stockCode, boardCode, status, condition;
    /**
     * Numeric fields default to 0 and are written even when never set. An unset value and an
     * explicit 0 therefore produce the same JSON.
     */
    private int bs, price, volume, condType, condPrice, condVolume;

    public CondOrderRequest(String userId, String accountId) {
        super(userId, accountId);
    }

    public void setBs(int bs) {
        this.bs = bs;
    }

    public void setCondPrice(int condPrice) {
        this.condPrice = condPrice;
    }

    public void setCondVolume(int condVolume) {
        this.condVolume = condVolume;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setBoardCode(String boardCode) {
        this.boardCode = boardCode;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setPlaceTime(String placeTime) {
        this.placeTime = placeTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    @Override
    public String toJson() {
        try {
            // An empty string from the parent fails this parse, and the catch then returns an
            // empty string as well.
            JSONObject json = new JSONObject(super.toJson());
            if (stockCode != null && stockCode.length() > 0)
                json.put("stockCode", stockCode);
            if (boardCode != null && boardCode.length() > 0)
                json.put("boardCode", boardCode);
            if (status != null && status.length() > 0)
                json.put("status", status);
            if (placeTime != null && placeTime.length() > 0)
                json.put("placeTime", placeTime);
            if (condition != null && condition.length() > 0)
                json.put("condition", condition);
            json.put("volume", volume);
            json.put("price", price);
            json.put("bs", bs);
            json.put("condType", condType);
            json.put("condPrice", condPrice);
            json.put("condVolume", condVolume);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMCondOrder", e.getMessage());
            return "";
        }
    }
}
