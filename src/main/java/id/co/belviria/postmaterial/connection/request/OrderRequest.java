/*
 * Builds an order request on top of TransRequest. The stock code, board code, orderId, jsxId and
 * refId are sent only when non-null and non-empty. The six int fields (source, command, expiry,
 * randomize, price and volume) are always sent. getCommand lets callers read back the command they
 * set.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequest extends TransRequest {

    /**
     * The ints other than randomize default to 0 and are sent even when never set. randomize
     * starts at -1, and that is the value every order carries.
     */
    private int command, expiry, price, randomize = -1, source, volume;
    /**
     * refId starts empty, so it stays out of the JSON until setRefId supplies a non-empty value.
     * setRefId(null) also leaves it out.
     */
    private String stockCode, boardCode, orderId, refId = "", jsxId;

    public OrderRequest(String userId, String accountId) {
        super(userId, accountId);
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public void setRandomize(int randomize) {
        // Ignored: randomize keeps its default value.
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setBoardCode(String boardCode) {
        this.boardCode = boardCode;
    }

    public void setJsxId(String jsxId) {
        this.jsxId = jsxId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result makes this parse throw JSONException, and the method then
            // returns an empty string.
            JSONObject json = new JSONObject(super.toJson());
            if (stockCode != null && stockCode.length() > 0)
                json.put("stockCode", stockCode);
            if (boardCode != null && boardCode.length() > 0)
                json.put("boardCode", boardCode);
            if (orderId != null && orderId.length() > 0)
                json.put("orderId", orderId);
            if (jsxId != null && jsxId.length() > 0)
                json.put("jsxId", jsxId);
            if (refId != null && refId.length() > 0)
                json.put("refId", refId);
            json.put("source", source);
            json.put("command", command);
            json.put("expiry", expiry);
            json.put("randomize", randomize);
            json.put("price", price);
            json.put("volume", volume);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMOrder", e.getMessage());
            return "";
        }
    }
}
