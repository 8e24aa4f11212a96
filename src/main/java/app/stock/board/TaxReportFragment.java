/*
 * Shows a tax report request form in a WebView and posts the chosen request to the server. The
 * page is built from the gettax.txt template asset. Marker lines in it are replaced by the
 * gettax.css and gettax.script assets and by year and account selects built from StockData. The
 * page's script calls back through a JavaScript bridge, which posts order type, account and year
 * as JSON on the Volley queue. The result message goes out through
 * MainActivity.sendMessageBroadcast, and the form is rebuilt after a success.
 */
package app.stock.board;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.common.FormatUtil;
import app.common.FeedConfig;
import app.common.RequestManager;
import app.common.StockData;
import app.model.Account;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

public class TaxReportFragment extends Fragment {
    /**
     * Assigned in onCreateView before loadTaxPage runs, which needs it.
     */
    private WebView webView;

    private void loadTaxPage() {
        StringBuilder script = new StringBuilder();
        StringBuilder style = new StringBuilder();
        StringBuilder year = new StringBuilder();
        StringBuilder account = new StringBuilder();

        // Account numbers and names are HTML-encoded, so quotes or angle brackets in them cannot
        // break the option markup. With no accounts, plain text replaces the select, and the form
        // has no taxAcc field.
        if (StockData.accounts.isEmpty()) {
            account.append("No Trading Account");
        } else {
            account.append("<select name='taxAcc'>");

            for (Account acc: StockData.accounts) {
                String number = TextUtils.htmlEncode(String.valueOf(acc.getAccountNumber()));
                String name = TextUtils.htmlEncode(String.valueOf(acc.getName()));
                account.append(String.format("<option value='%s'>%s - %s</option>", number, number, name));
            }

            account.append("</select>");
        }

        // The year is taken in the GMT+7 zone, so around New Year it can differ from the device's
        // local year.
        int currentYear = Calendar.getInstance (TimeZone.getTimeZone ("GMT+7")).get(Calendar.YEAR);

        // offers the three years before the current one
        year.append("<select name='taxYear'>");
        // With current year N, i runs N-1, N-2, N-3 and then stops at N-4. The options are listed
        // newest first.
        for (int i=currentYear -1; i > currentYear - 4; i--) {
            year.append(String.format("<option value='%d'>%d</option>", i, i));
        }
        year.append("</select>");

        try {
            // Each asset is read in its own try block, so a missing asset leaves just that part
            // empty. readLine drops line breaks, so each asset's lines are joined with nothing
            // between them.
            InputStream stream = getActivity().getApplicationContext().getAssets().open("gettax.css");
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = r.readLine()) != null)
                style.append(line);
            r.close();
        } catch (Exception e) {}

        try {
            InputStream stream = getActivity().getApplicationContext().getAssets().open("gettax.script");
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = r.readLine()) != null)
                script.append(line);
            r.close();
        } catch (Exception e) {}

        // the template's #CSS, #SCRIPT, #YEAR and #ACC lines are replaced by the parts built above
        StringBuilder text = new StringBuilder();
        // If the template cannot be read, text stays empty and the WebView loads a blank page.
        try {
            InputStream stream = getActivity().getApplicationContext().getAssets().open("gettax.txt");
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));

            String line;
            // A marker is replaced only when the whole line equals it exactly, with no surrounding
            // spaces.
            while ((line = r.readLine()) != null) {
                if (line.equals("#CSS"))
                    text.append(style);
                else if (line.equals("#SCRIPT"))
                    text.append(script);
                else if (line.equals("#YEAR"))
                    text.append(year);
                else if (line.equals("#ACC")) {
                    text.append(account);
                } else
                    text.append(line);
            }
            r.close();
        } catch (Exception e) {}

        webView.loadData(FormatUtil.escapeForLoadData(text.toString()), "text/html", "UTF-8");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_tax_report, container, false);
        webView = (WebView) view.findViewById(R.id.web_get_tax_form);

        webView.getSettings().setJavaScriptEnabled(true);
        // Only methods annotated @JavascriptInterface on this object can be called from the page's
        // script.
        webView.addJavascriptInterface(new TaxJsBridge(), "Mobile3");

        loadTaxPage();

        return view;
    }

    public class TaxJsBridge {
        @JavascriptInterface
        public void callReport (String accountNumber, String taxYear, String formType) {
            OrderRequest request = new OrderRequest();
            request.accountNumber = accountNumber;
            // throws when the year is not a number
            request.taxYear = Integer.parseInt(taxYear);
            request.orderType = formType;
            if (request.orderType.equals("D")) {

            }

            // Method 1 is Volley's POST. The endpoint is passed through FeedConfig.local.
            StringRequest req = new StringRequest(
                    1, FeedConfig.local("https://api.broker.example/api/v1/TaxReport"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Volley delivers responses on the main thread, which is why
                            // loadTaxPage can touch the WebView here. A missing msg becomes "No
                            // Message".
                            MessageResponse result = new Gson().fromJson(response, MessageResponse.class);
                            if (result.message == null)
                                result.message = "No Message";
                            MainActivity.sendMessageBroadcast(getContext(), "Stock Trader", result.message);
                            loadTaxPage();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String msg;
                            // The message is chosen in this order. First the msg from a JSON error
                            // body. Then "Return status (code)" if the body has no parsable msg.
                            // Then "Error (code)" if there is no body. Finally "No request
                            // response" if there was no response at all. For example, status 500
                            // with body {"msg":"x"} gives "x".
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.data != null) {
                                    String json = new String(networkResponse.data);
                                    MessageResponse result = null;
                                    try {
                                        result = new Gson().fromJson(json, MessageResponse.class);
                                    } catch (JsonParseException e) {}
                                    msg = result != null ? result.message : null;
                                    if (msg == null)
                                        msg = String.format("Return status (%d)", networkResponse.statusCode);
                                } else
                                    msg = String.format("Error (%d)", networkResponse.statusCode);
                            } else
                                msg = "No request response";
                            MainActivity.sendMessageBroadcast(getContext(), "Stock Trader", msg);
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return "Application/Json";
                }

                @Override
                public byte[] getBody() {
                    // Serialized when Volley sends the request, giving
                    // {"orderType":…,"account":…,"year":…} per the SerializedName keys.
                    String body = new Gson().toJson(request);
                    return body.getBytes();
                }
            };

            RequestManager.getInstance(getContext()).addToRequestQueue(req);
        }
    }

    /**
     * Field names map to the JSON keys the endpoint expects, through the annotations.
     */
    private static class OrderRequest {
        @SerializedName("orderType") String orderType;
        @SerializedName("account") String accountNumber;
        @SerializedName("year") int taxYear;
    }

    /**
     * Only the msg key is read; Gson ignores any other keys in the reply.
     */
    private static class MessageResponse {
        @SerializedName("msg") String message;
    }
}
