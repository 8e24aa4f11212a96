/*
 * Sends a workspace and a stock list on top of BaseRequest's user id and token. The token is taken
 * from StockData.loginSession at construction. Each of the two fields is left out when null or
 * empty.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;
import app.common.StockData;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkspaceRequest extends BaseRequest {

    private String stockList, workSpace;

    public WorkspaceRequest(String userId) {
        // The empty token passed here is replaced straight away by the setToken call that follows.
        super(userId, "");
        // StockData.loginSession must be non-null when this is constructed, because its label
        // becomes the token.
        setToken(StockData.loginSession.getToken());
    }

    public void setStockList(String stockList) {
        this.stockList = stockList;
    }

    public void setWorkSpace(String workSpace) {
        this.workSpace = workSpace;
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result makes this parse throw, so the method returns an empty
            // string.
            JSONObject json = new JSONObject(super.toJson());
            if (workSpace != null && workSpace.length() > 0)
                json.put("workSpace", workSpace);
            if (stockList != null && stockList.length() > 0)
                json.put("stockList", stockList);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMWorkspace", e.getMessage());
            return "";
        }
    }
}
