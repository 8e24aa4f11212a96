/*
 * Holds one stock notice: its code, stock id, integer price, notice id and a sent flag that
 * CloudBot updates in place. toJson and fromJson use lowercase keys matching the notice list
 * reply, but neither carries the sent flag, which only NoticeList.parseJson reads.
 */
package id.co.belviria.postmaterial.connection.cloudmessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class StockNotice {


    private String code;
    private String stockId ;
    private int price;
    private boolean sent = false;
    private String noticeId = null ;


    public String getCode() {
        return code;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }


    public int getPrice() {
        return price;
    }

    public String getStockId() {
        return stockId;
    }



    public boolean isSent() {
        return sent;
    }


    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("stockid", stockId);
        json.put("price", price);
        // org.json drops a key whose value is null, so an unset notice id, code or stock id is
        // left out of the output.
        json.put("noticeid", noticeId);

        return json.toString();
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setStockId(String stockId) {
        this.stockId = stockId;
    }


    public void setSent(boolean sent) {
        this.sent = sent;
    }



    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Fields are assigned in order, so if a key is missing the fields before it take the new
     * values and the rest keep their old ones; the error is only printed.
     */
    public void fromJson(JSONObject jnotice) {
        try {
            this.code = jnotice.getString("code");
            this.stockId = jnotice.getString("stockid");
            this.price = jnotice.getInt("price");
            this.noticeId = jnotice.getString("noticeid");

        } catch (JSONException e) {
            System.out.printf("Notice:Error fromJson %s\n", e.getMessage());
            e.printStackTrace();
        }
    }

}
