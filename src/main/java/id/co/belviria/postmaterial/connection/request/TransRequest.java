/*
 * Base for account-bound requests. The constructor picks a session counter from the shared
 * StockData state and copies its token and call count, plus a signature computed by
 * FormatUtil.signRequest. The broker account id and name come from the matching entry in
 * StockData.accounts. getAccountId falls back to the non-PIN account set through setAccountNonPin.
 * Subclasses parse this class's toJson output and add their own fields.
 */
package id.co.belviria.postmaterial.connection.request;

import app.common.FormatUtil;
import app.common.StockData;
import app.model.Account;
import app.model.LabeledCounter;

import org.json.JSONException;
import org.json.JSONObject;

public class TransRequest extends BaseRequest {

    private String accountNonPin, brokerAccountId, brokerName, signature;
    private int callCount;

    /**
     * accountId must be non-null. An empty id selects StockData.loginSession; any other id
     * selects its entry in StockData.pinSessionsByAccount.
     */
    public TransRequest(String userId, String accountId) {
        // The token starts empty. It stays empty, and is still sent as an empty string, when no
        // session counter is found.
        super(userId, "");
        LabeledCounter requestData = null;
        if (accountId.length() > 0) {
            requestData = StockData.pinSessionsByAccount.get(accountId);
            // If several accounts match the id, the last match sets brokerAccountId and brokerName.
            if (!StockData.accounts.isEmpty())
                for (Account account : StockData.accounts)
                    if (account.getAccountNumber().equals(accountId)) {
                        brokerAccountId = account.getAccountNumber();
                        brokerName = account.getName();
                    }
        } else {
            requestData = StockData.loginSession;
        }
        // This block is skipped for an id with no entry in pinSessionsByAccount, or when
        // loginSession is null. In that case callCount stays 0 and signature stays null, so toJson
        // sends callCount 0 and no signature.
        if (requestData != null) {
            setToken(requestData.getToken());
            callCount = requestData.getCallCount();
            signature = FormatUtil.signRequest(requestData);
        }
    }

    public void setAccountNonPin(String accountId) {
        accountNonPin = accountId;
    }

    public String getAccountId() {
        // A non-null brokerAccountId wins even when it is empty. For example, after
        // setBrokerAccountId("") this returns "" rather than accountNonPin.
        return brokerAccountId != null ? brokerAccountId : accountNonPin;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result makes this parse throw, and the catch returns an empty
            // string.
            JSONObject json = new JSONObject(super.toJson());
            if (brokerAccountId != null && brokerAccountId.length() > 0)
                json.put("brokerAccountId", brokerAccountId);
            if (brokerName != null && brokerName.length() > 0)
                json.put("brokerName", brokerName);
            if (accountNonPin != null && accountNonPin.length() > 0)
                json.put("accountNonPin", accountNonPin);
            if (signature != null && signature.length() > 0)
                json.put("signature", signature);
            json.put("callCount", callCount);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMTrans", e.getMessage());
            return "";
        }
    }

    public void setBrokerAccountId(String brokerAccountId) {
        this.brokerAccountId = brokerAccountId;
    }
}
