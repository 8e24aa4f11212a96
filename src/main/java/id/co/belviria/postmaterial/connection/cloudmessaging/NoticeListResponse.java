/*
 * Parses a JSON string into noticeList, which stays null when the text is not valid JSON and
 * otherwise holds whatever entries parsed.
 */
package id.co.belviria.postmaterial.connection.cloudmessaging;

import org.json.JSONObject;

public class NoticeListResponse {

    public NoticeList noticeList = null;

    public void parse(String jsonMessage) {
        try {

            JSONObject jobj = new JSONObject(jsonMessage);

            noticeList = new NoticeList();
            noticeList.parseJson(jobj);

        } catch (Exception e) {

        }
    }
}
