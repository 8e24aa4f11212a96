/*
 * Turns a server reply of the form response.notices[] into StockNotice objects, each read from
 * code, stockid, price, sent and noticeid.
 */
package id.co.belviria.postmaterial.connection.cloudmessaging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeList {

    public ArrayList<StockNotice> notices = new ArrayList<StockNotice>();

    public void parseJson(JSONObject jnotices) {

        try {
            JSONObject response = jnotices.getJSONObject("response");



            JSONArray jnoticeList =  response.getJSONArray("notices");

            int n = jnoticeList.length();
            // Clearing happens only after both containers are found, so a reply missing them
            // leaves the earlier list intact; a bad entry stops the loop and keeps the entries
            // parsed before it.
            notices.clear();
            for(int i=0; i<n ; i++) {

                JSONObject jnotice = jnoticeList.getJSONObject(i);

                StockNotice stockNotice = new StockNotice();

                stockNotice.setCode(jnotice.getString("code"));
                stockNotice.setStockId(jnotice.getString("stockid"));
                stockNotice.setPrice(jnotice.getInt("price"));
                stockNotice.setSent(jnotice.getBoolean("sent"));
                stockNotice.setNoticeId(jnotice.getString("noticeid"));

                notices.add(stockNotice);

            }
        } catch (JSONException e) {
        }


    }
}
