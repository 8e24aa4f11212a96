/*
 * Shows a company profile for the selected stock in a WebView. onCreateView builds the view once,
 * reads a CSS asset into cssText, sets up the WebView and calls loadCompanyProfile. That method
 * sends a Volley request for JSON profile data. A profile with company details goes to
 * renderProfile, which builds an HTML string styled with cssText. A null details list, any
 * exception while parsing or rendering, or a network error instead calls showFallbackPage, which
 * loads a remote HTML page by URL; the pendingHistoryClear flag links that load to the
 * WebViewClient's page-finished hook. presenter is created after the first load and unregistered
 * in onDestroy.
 */
package app.companyprofile;

import androidx.fragment.app.Fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.RequestManager;
import app.common.StockData;
import app.model.corporate.CompanyProfile;
import app.finance.presenter.ProfileLifecycleHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CompanyProfileFragment extends Fragment{
    private TextView stockCodeView;
    private WebView webView;
    private View rootView;
    private String cssText;
    private ProfileLifecycleHelper presenter;
    /**
     * Makes renderProfile swap the WebViewClient only once. After the swap the history-clearing
     * client set in onCreateView is gone, so later fallback loads no longer clear history or
     * cache.
     */
    private boolean clientReplaced = false;
    /**
     * Set by showFallbackPage just before loadUrl, and read and reset by the first onPageFinished
     * call of the original WebViewClient.
     */
    private boolean pendingHistoryClear;

    /**
     * Parses listingDate from the JSON, which displayDateFormat then rewrites; for example
     * "2001-05-03T10:00:00" becomes "03 May 2001" in an English default locale.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
    public static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMMM yyyy");

    @Override
    public void onDestroy() {
        // presenter is assigned only when onCreateView builds rootView, so it can still be null
        // here.
        if(presenter != null){
            presenter.unregister();
        }
        super.onDestroy();
    }

    public void loadCompanyProfile(){
        // The code is drawn plain when it is in shariaCodes or the user has no syariah account,
        // and struck through otherwise. This branch clears only the strike-through bit, while the
        // else branch replaces all paint flags with strike-through plus anti-alias.
        if(StockData.shariaCodes.contains(StockData.selectedStock.getSecurityCode()) || !StockData.hasSyariahAccount) {
            stockCodeView.setPaintFlags(stockCodeView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }else{
            stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }

        stockCodeView.setText(StockData.selectedStock.getSecurityCode());
        // Strip the -W... and -R suffixes to get the base stock code
        final String stockCode = StockData.selectedStock.getSecurityCode().replaceAll("(-W(\\w)*|-R)", "");

        // Request a string response from the provided URL.
        String profileUrl = FeedConfig.local("https://chart.brokerage.example/companyprofile/") + stockCode;
        // Method 0 is Volley's GET. The suffix stripping above turns, for example, "ABCD-W2" or
        // "ABCD-R" into "ABCD" before it is appended to the URL.
        StringRequest stringRequest = new StringRequest(0, profileUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        try {
                            CompanyProfile profile = gson.fromJson(response, CompanyProfile.class);
                            // A null profile, such as Gson returns for an empty body, throws here.
                            // renderProfile runs inside this try as well, so any exception it
                            // throws (for example a null shares value) also ends in the catch
                            // below and the fallback page.
                            if(profile.companyDetails != null) {
                                renderProfile(profile);
                            }else {
                                showFallbackPage(stockCode);
                            }
                        }catch (Exception e) {
                            showFallbackPage(stockCode);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error statuses show the same fallback page as a
                // missing or unparseable profile.
                showFallbackPage(stockCode);
            }
        });

        // Add the request to the RequestQueue.
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Builds the fallback URL as base plus stock code plus ".html". The flag must be set before
     * loadUrl so the finished callback for this load sees it.
     */
    private void showFallbackPage(String stockCode){
        String url = FeedConfig.local("http://athena.brokerage.example/mi2/compProfile/")+stockCode+".html";
        pendingHistoryClear = true;
        webView.loadUrl(url);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // rootView is cached, so a recreated view reuses it without reading the CSS again, sending
        // a new request or creating a second presenter.
        if (rootView == null) {
            try {
                // Reads the stylesheet in 1024-byte chunks until read returns zero or less. Any
                // failure is ignored and leaves cssText unset.
                InputStream stream = getActivity().getApplicationContext().getAssets().open("forprofile.css");
                byte[] buffer = new byte[1024];
                StringBuilder cssTmp = new StringBuilder();
                while (true) {
                    int read = stream.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        break;
                    }
                    cssTmp.append(new String(buffer, 0, read));
                }
                cssText = cssTmp.toString();
                stream.close();
            }catch (Exception e){}

            // Inflate the layout for this fragment
            rootView = inflater.inflate(id.co.belviria.postmaterial.R.layout.fragment_webview, container, false);
            stockCodeView = (TextView) rootView.findViewById(id.co.belviria.postmaterial.R.id.textView_stockCode);
            webView = (WebView) rootView.findViewById(id.co.belviria.postmaterial.R.id.webView_display);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            stockCodeView.setVisibility(View.VISIBLE);

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Called after every page load, but clears history and cache only once after
                    // each showFallbackPage call, then resets the flag.
                    if(pendingHistoryClear){
                        webView.clearHistory();
                        webView.clearCache(true);
                        pendingHistoryClear = false;
                    }
                    super.onPageFinished(view, url);
                }
            });

            // Runs only after stockCodeView and webView are assigned, because loadCompanyProfile
            // and its callbacks use both.
            loadCompanyProfile();
            presenter = new ProfileLifecycleHelper(this);
        }
        return rootView;
    }

    private void renderProfile(CompanyProfile profile) {
        // Replaces the client with a bare WebViewClient the first time a profile is rendered,
        // which drops the onPageFinished history clearing.
        if(!clientReplaced){
            clientReplaced = true;
            webView.setWebViewClient(new WebViewClient() {});
        }
        StringBuilder builder = new StringBuilder();
        builder.append("<!DOCTYPE HTML>");
        builder.append("<html>");
        builder.append("<head>");
        builder.append("<style>" + cssText +"</style>\n");
        builder.append("<link href=\"https://fonts.googleapis.com/css?family=Varela+Round\" rel=\"stylesheet\">\n");
        builder.append("</head>");

        // Each company detail entry adds its own optional logo and its own PROFILE table.
        for(CompanyProfile.CompanyDetail detail : profile.companyDetails){
            String logo = detail.logo;
            if(logo != null){
                builder.append(String.format("<div class='logo'><img src='https://www.idx.co.id/%s' class='logo'></div>",
                        escapeHtml(logo)));
            }

            // Rewrites listingDate in place. A null value or any other format fails to parse and
            // is kept as it is.
            try {
                Date date = dateTimeFormat.parse(detail.listingDate);
                detail.listingDate = displayDateFormat.format(date);
            }catch (Exception e){}

            // titles and values are paired by index, so both arrays must keep the same length and
            // order.
            String[] titles = new String[]{
                    "Sector",
                    "Subsector",
                    "Primary Activity",
                    "Registration",
                    "BAE",
                    "Address",
                    "Phone",
                    "Email",
                    "Web Site"
            };

            String[] values = new String[]{
                    detail.sector,
                    detail.subSector,
                    detail.mainBusiness,
                    detail.listingDate,
                    detail.administrator,
                    detail.address,
                    detail.phone,
                    detail.email,
                    detail.website
            };

            builder.append("<table>");
            builder.append("<tr><td class='t' colspan=2>PROFILE</td></tr>");

            for(int i=0; i<titles.length; i++){
                builder.append("<tr>");
                builder.append("<td class='a'>" + titles[i] +"</td>");
                // A null value shows as "-". Any other value is escaped before it goes into the
                // markup.
                builder.append("<td class='b'>" + (values[i] == null? "-" : escapeHtml(values[i]))+"</td>");
                builder.append("</tr>");
            }

            builder.append("</table>");
        }

        if(profile.shareholders != null) {
            builder.append("<table>");
            builder.append("<tr><td class='t' colspan=2>SHARE HOLDERS</td></tr>");
            String[] titles = new String[]{
                    "Category",
                    "Shares",
                    "Pecentage",
                    "Contolling Shareholder"
            };

            for (CompanyProfile.Shareholder shareholder : profile.shareholders) {
                // Share counts are formatted through FormatUtil with the one-decimal shortening
                // mode. longValue throws on a null shares value, which the caller's catch turns
                // into the fallback page.
                String shareValue = FormatUtil.formatValue(FeedConfig.NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, shareholder.shares.longValue());
                String percentValue =  FormatUtil.formatPercent(shareholder.percentage, 100.0);
                String[] values = new String[]{
                        shareholder.category,
                        shareValue,
                        percentValue,
                        shareholder.controller ? "Yes" : "No"
                };
                // A full-width row with the holder's name comes before that holder's four field
                // rows.
                builder.append("<tr><td class='s' colspan=2>" + (shareholder.name == null ? "-" : escapeHtml(shareholder.name)) + "</td></tr>");

                for (int i = 0; i < titles.length; i++) {
                    builder.append("<tr>");
                    builder.append("<td class='a'>" + titles[i] + "</td>");
                    builder.append("<td class='b'>" + (values[i] == null ? "-" : escapeHtml(values[i])) + "</td>");
                    builder.append("</tr>");
                }
            }
            builder.append("</table>");
        }

        if(profile.commissioners != null) {
            builder.append("<table>");
            builder.append("<tr><td class='t' colspan=2>COMMISSIONER</td></tr>");

            for (CompanyProfile.Commissioner commissioner : profile.commissioners) {
                builder.append("<tr><td class='s' colspan=2>" + (commissioner.name == null ? "-" : escapeHtml(commissioner.name)) + "</td></tr>");
                builder.append("<tr>");
                builder.append("<td class='c'>");
                // escapeHtml returns null for a null position, and StringBuilder appends that as
                // the text "null".
                builder.append(escapeHtml(commissioner.position));
                if(commissioner.independent){
                    builder.append(", independent");
                }
                builder.append("</td></tr>");
            }
            builder.append("</table>");
        }

        if(profile.directors != null) {
            builder.append("<table>");
            builder.append("<tr><td class='t' colspan=2>DIRECTOR</td></tr>");

            for (CompanyProfile.Director director : profile.directors) {
                builder.append("<tr><td class='s' colspan=2>" + (director.name == null ? "-" : escapeHtml(director.name)) + "</td></tr>");
                builder.append("<tr>");
                builder.append("<td class='c'>");
                builder.append(escapeHtml(director.position));
                if(director.affiliated){
                    builder.append(", affiliated");
                }
                builder.append("</td></tr>");
            }
            builder.append("</table>");
        }

        builder.append("</html>");

        final StringBuilder html = builder;
        // loadData is posted to the UI thread through the activity, so getActivity must not be
        // null when the response arrives.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The HTML goes through FormatUtil.escapeForLoadData before WebView.loadData with
                // a UTF-8 text/html type.
                webView.loadData(FormatUtil.escapeForLoadData(html.toString()), "text/html", "UTF-8");
            }
        });
    }

    /**
     * Replaces the five HTML-special characters with entities, so "A & B <Ltd>" becomes "A &amp; B
     * &lt;Ltd&gt;". A null input returns null, so callers check for null themselves when they need
     * "-".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
