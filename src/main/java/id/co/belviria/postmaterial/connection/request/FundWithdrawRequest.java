/*
 * Builds a fund-withdrawal request on top of TransRequest. Ten string fields are set by callers,
 * and each is sent only when non-null and non-empty. A fixed source value of 8 is always added.
 * The amount stays a string in the JSON, and getAmountValue gives callers a numeric reading of it.
 */
package id.co.belviria.postmaterial.connection.request;

import java.text.SimpleDateFormat;

import app.common.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FundWithdrawRequest extends TransRequest {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * All of these are held and sent as strings. None is validated here; amount is parsed only in
     * getAmountValue.
     */
    private String amount, bankAccount, brokerAccType, inWord, payDate, pin, refId, requestDate, rdnAccount, rdnBank;

    public FundWithdrawRequest(String userId, String accountId) {
        super(userId, accountId);
    }

    @Override
    public String toJson() {
        try {
            // An empty parent result makes this parse throw JSONException, and the method then
            // returns an empty string.
            JSONObject json = new JSONObject(super.toJson());
            if (amount != null && amount.length() > 0)
                json.put("amount", amount);
            if (requestDate != null && requestDate.length() > 0)
                json.put("requestDate", requestDate);
            if (bankAccount != null && bankAccount.length() > 0)
                json.put("bankAccount", bankAccount);
            if (payDate != null && payDate.length() > 0)
                json.put("payDate", payDate);
            if (pin != null && pin.length() > 0)
                json.put("pin", pin);
            if (inWord != null && inWord.length() > 0)
                json.put("inWord", inWord);
            if (refId != null && refId.length() > 0)
                json.put("refId", refId);
            if (rdnAccount != null && rdnAccount.length() > 0)
                json.put("rdnAccount", rdnAccount);
            if (rdnBank != null && rdnBank.length() > 0)
                json.put("rdnBank", rdnBank);
            if (brokerAccType != null && brokerAccType.length() > 0)
                json.put("brokerAccType", brokerAccType);
            // This key is added unconditionally after the optional fields, so every withdrawal
            // JSON carries source 8 whatever the other fields hold.
            json.put("source", 8);
            return json.toString();
        } catch (JSONException e) {
            FormatUtil.logError("RMFundWith", e.getMessage());
            return "";
        }
    }

    /**
     * Parses amount as a double. A null amount throws NullPointerException and text such as
     * "1.000,50" throws NumberFormatException; the catch turns both into 0.0. So an amount that
     * was never set also returns 0.0, while "1500.50" returns 1500.5.
     */
    public double getAmountValue() {
        try {
            return Double.parseDouble(amount);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setBrokerAccType(String brokerAccType) {
        this.brokerAccType = brokerAccType;
    }

    public void setInWord(String inWord) {
        this.inWord = inWord;
    }

    public void setPayDate(String payDate) {
        this.payDate = payDate;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setRdnAccount(String rdnAccount) {
        this.rdnAccount = rdnAccount;
    }

    public void setRdnBank(String rdnBank) {
        this.rdnBank = rdnBank;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public String getBankAccount() {
        return bankAccount;
    }
}
