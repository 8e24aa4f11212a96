/*
 * Shows research articles of one category as generated HTML in a WebView. Each instance carries a
 * ResearchType, also stored in its arguments so it survives recreation. onCreateView reads a
 * stylesheet for the news type, installs the WebView client, registers the fragment in the static
 * fragmentCache and starts loading. Only the news-type fragment sends a request. Its response is
 * parsed into the static researchData, and each cached fragment re-renders its own category from
 * it, so one download fills all three tabs. Link taps are intercepted: action=view opens an
 * external viewer and action=share sends text.
 */
package ui.research;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.common.FormatUtil;
import app.common.FeedConfig;
import app.common.RequestManager;
import app.model.portfolio.ArticleRecord;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import id.co.belviria.postmaterial.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ResearchFragment extends Fragment {
    private boolean webLoaded = false;
    /**
     * Maps each type to the latest fragment created for it, filled in onCreateView; a newer
     * fragment of the same type replaces the entry, and onDestroyView does not remove it.
     */
    public static final HashMap<ResearchType, ResearchFragment> fragmentCache = new HashMap<>();

    public enum ResearchType {
        panin_news,
        daily_technical,
        trading_idea
    }

    /**
     * Gson target: only the JSON "result" array is read, into results; other fields are ignored.
     */
    private class ResearchData {
        @SerializedName("result")
        private ArticleRecord[] results;
    }
    /**
     * Shared by all instances; null until the first response is parsed.
     */
    private static ResearchData researchData = null;
    /**
     * Stylesheet text shared by all instances, set only when a news-type fragment creates its
     * view.
     */
    private static String cssText;

    private ResearchType researchType;

    /**
     * Maps the type to the category value stored in each record; renderContent keeps only the
     * records whose category matches.
     */
    private String getCategoryKey() {
        switch (researchType) {
            case daily_technical:
                return "dailyTechnical";
            case trading_idea:
                return "tradingIdea";
            case panin_news:
                return "paninNews";
            default:
                return "Common Research";
        }
    }

    private void setupWebView(View root) {
        // The flag ensures the client is installed once per view. The page stays hidden behind
        // the progress bar until it finishes loading.
        if(!webLoaded) {
            WebView webView = (WebView)root.findViewById(R.id.research_web);
            ProgressBar progressBar = (ProgressBar)root.findViewById(R.id.research_progressbar);
            webView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            if(webView != null) {
                webLoaded = true;
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    }
                    // The page stays hidden behind the progress bar until loading ends, then
                    // becomes visible.
                    public void onPageFinished(WebView view, String url) {
                        webView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    // The request-based overload forwards to the string overload so both callback
                    // paths follow the same rules.
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    // A URL ending in doc.pdf?action=view splits on "?" into two parts, and the
                    // query splits on "=" into action and view, so it opens externally. A URL
                    // without a query opens only when it equals the one fixed address used by the
                    // advert block. Returning true on every path means the WebView itself never
                    // navigates away from the generated page.
                    public boolean shouldOverrideUrlLoading(WebView view, String surl) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            String[] split0 = surl.split("\\?");
                            if (split0.length > 1) {
                                String[] split1 = split0[1].split("=");
                                if (1 < split1.length) {
                                    if (split1[0].equalsIgnoreCase("action")) {
                                        if (split1[1].equalsIgnoreCase("view")) {
                                            openUrl(surl);
                                        } else if (split1[1].equalsIgnoreCase("share")) {
                                            shareText(surl);
                                        }
                                    }
                                }
                            } else {
                                if(surl.equals("https://www.e-ipo.co.id/en")) {
                                    openUrl(surl);
                                }
                            }
                        }

                        return true;
                    }
                });
            }
        }
    }

    /**
     * The shared text is a title chosen by type, a newline, then the URL, sent as plain text
     * through ACTION_SEND.
     */
    private void shareText(String surl) {
        String title;
        switch (researchType) {
            case daily_technical:
                title = "Daily Technical";
                break;
            case trading_idea:
                title = "Trading Idea";
                break;
            case panin_news:
                title = "Acme News";
                break;
            default:
                title = "Acme Research";
                break;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(title).append("\n").append(surl).toString());
        sendIntent.setType("text/plain");

        startActivity(sendIntent);
    }

    /**
     * Any exception from startActivity, such as no app able to handle the URL, is caught and
     * ignored, so the tap does nothing.
     */
    private void openUrl(String surl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
            startActivity(intent);
        } catch (Exception exc) {

        }
    }

    /**
     * String.valueOf turns null into the text "null", and htmlEncode escapes markup characters so
     * record fields show as text.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Filtering runs on the calling thread and keeps the response order. Building and loading the
     * page is posted to the UI thread. It needs researchData with non-null results, which loadNews
     * checks before calling.
     */
    private void renderContent(final View root) {
        ArrayList<ArticleRecord> orderedData = new ArrayList<>();

        for(ArticleRecord rec : researchData.results) {
            if(rec.category.equals(getCategoryKey())) {
                orderedData.add(rec);
            }
        }
        if (root != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    WebView webView = (WebView) root.findViewById(R.id.research_web);
                    if (webView != null) {
                        StringBuilder sb = new StringBuilder();

                        sb.append("<!DOCTYPE html>\n");
                        sb.append("<html>\n");
                        sb.append("<head>\n");
                        sb.append("<style>" + cssText + "</style>\n");
                        sb.append("<link href=\"https://fonts.googleapis.com/css?family=Varela+Round\" rel=\"stylesheet\">\n");
                        sb.append("</head>\n");
                        sb.append("<body>\n");

                        // The input pattern takes timestamps with milliseconds and a literal Z;
                        // because Z is quoted, the time is read in the device's default zone. The
                        // output is day, full month name and year.
                        SimpleDateFormat sdfReq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        SimpleDateFormat sdfRsp = new SimpleDateFormat("dd MMMM yyyy");
                        // A category with no matching records shows a heading instead of articles.
                        if(orderedData.isEmpty()) {
                            sb.append("<h2>No data</h2>");
                        } else {
                            // The news tab puts a fixed advert block ahead of the articles; its
                            // link goes to the one address that the WebView client opens without a
                            // query.
                            if (researchType == ResearchType.panin_news) {
                                sb.append("<div class='article advertising'>");
                                sb.append("<span class=title>");
                                    sb.append("<p class=adv1 onclick=window.open('https://www.e-ipo.co.id/en')>Electronic Initial Public Offering</p>");
                                sb.append("</span>");
                                sb.append("<p class=adv2 onclick=window.open('https://www.e-ipo.co.id/en')>Primary Market Invesment Opportunity</p>");
                                sb.append("<a href='https://www.e-ipo.co.id/en'>Get Started</a>");
                                sb.append("</div>");
                            }

                            for (ArticleRecord rec : orderedData) {
                                sb.append("<div class=article>");
                                sb.append("<span class=title>" + htmlText(rec.title) + "</span>");

                                // A date that fails to parse just leaves out the date line.
                                Date articleDate = null;
                                try {
                                    articleDate = sdfReq.parse(rec.articleDate);
                                } catch (ParseException e) {
                                    articleDate = null;
                                }
                                if (articleDate != null) {
                                    sb.append("<br><span class=datetime>" + sdfRsp.format(articleDate) + "</span>");
                                }
                                sb.append("<p>" + htmlText(rec.notes) + "</p>");
                                if (rec.filename != null) {
                                    // The link target is the configured base URL plus the escaped
                                    // filename with action=view, which the WebView client catches.
                                    sb.append(String.format("<a href='" + FeedConfig.local("https://chart.tradeview.example/") + "%s?action=view'>View more</a>", htmlText(rec.filename)));
                                }
                                sb.append("<p class=share></p>");
                                // The share link uses the same base and filename with
                                // action=share, so a tap is routed to shareText.
                                sb.append(String.format("<a class=share href='" + FeedConfig.local("https://chart.tradeview.example/") + "%s?action=share'>Share</a>", htmlText(rec.filename)));
                                sb.append("<p></p>");
                                sb.append("</div>");
                            }
                        }
                        sb.append("</body>\n");
                        sb.append("</html>\n");

                        ProgressBar pb = (ProgressBar) root.findViewById(R.id.research_progressbar);
                        if (pb != null) {
                            pb.setVisibility(View.GONE);
                        }
                        webView.setVisibility(View.VISIBLE);
                        // The finished page goes through FormatUtil.escapeForLoadData before
                        // loadData with an HTML MIME type.
                        webView.loadData(FormatUtil.escapeForLoadData(sb.toString()), "text/html", "UTF-8");

                    }
                }
            });
        } else {
            getActivity();
        }
    }

    /**
     * Builder-style setter: the type goes into both the field and the arguments, so onCreate can
     * restore it after the system recreates the fragment. Call it before the fragment is added.
     */
    public ResearchFragment setResearchType(ResearchType researchType) {
        this.researchType = researchType;
        Bundle args = new Bundle();
        args.putString("researchType", researchType.name());
        setArguments(args);
        return this;
    }

    /**
     * valueOf needs the stored name to match an enum constant exactly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getString("researchType") != null) {
            researchType = ResearchType.valueOf(getArguments().getString("researchType"));
        }
    }




    /**
     * Only the news type requests data. The other types get content only when a news response
     * re-renders them through fragmentCache; they do not read researchData when their own view is
     * created.
     */
    public void loadNews(final View root) {
        if(researchType == ResearchType.panin_news) {
            final String url = FeedConfig.local("https://chart.tradeview.example/api/v1/news/acList");
            // method 0 is GET
            StringRequest jsonObjectRequest = new StringRequest(0, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Gson gson = new Gson();
                        // If the body cannot be parsed, or rendering throws, the catch below shows
                        // the escaped raw response in this fragment's view.
                        ResearchFragment.researchData = gson.fromJson(response, ResearchFragment.ResearchData.class);

                        if(ResearchFragment.researchData.results != null) {
                            ResearchType[] targetTypes = { ResearchType.panin_news, ResearchType.daily_technical, ResearchType.trading_idea };
                            for(ResearchType rt : targetTypes) {
                                // A cached fragment without a current view passes null, which
                                // makes renderContent skip the UI step.
                                ResearchFragment frag = ResearchFragment.fragmentCache.get(rt);
                                if(frag != null) {
                                    frag.renderContent(frag.getView());
                                }
                            }
                        }


                    } catch (Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                WebView webView = (WebView) root.findViewById(R.id.research_web);
                                webView.loadData(FormatUtil.escapeForLoadData(htmlText(response)), "text/html", "UTF-8");
                                webView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the progress bar is hidden; the web view shows the
                    // exception only if that lookup itself throws.
                    try {
                        ProgressBar pb = (ProgressBar)root.findViewById(R.id.research_progressbar);
                        pb.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                WebView webView = (WebView) root.findViewById(R.id.research_web);
                                webView.loadData(FormatUtil.escapeForLoadData(htmlText(e.getClass().getSimpleName() + ":" + e.getMessage())), "text/html", "UTF-8");
                                webView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
            );


            // The request goes to the shared RequestManager queue, and the listeners above run
            // when it completes.
            RequestManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_research_common, container, false);
        v.getContext();
        switch (researchType) {
            case panin_news:
                try {
                    // Reads the CSS asset in 1024-byte chunks into the static cssText used by
                    // renderContent. An IOException is printed and other exceptions are ignored;
                    // in both cases cssText keeps its earlier value.
                    InputStream is = getActivity().getApplicationContext().getAssets().open("forpdf.css");
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    StringBuilder sb = new StringBuilder();
                    while(0 < (read = is.read(buffer, 0, buffer.length))) {
                        sb.append(new String(buffer, 0, read));
                    }
                    ResearchFragment.cssText = sb.toString();

                    is.close();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
                break;
            case daily_technical:
                break;
            case trading_idea:
                break;
        }


        // The client is installed before loading so onPageFinished can reveal the page. The
        // fragment is registered in the cache before the request so the response can reach it.
        setupWebView(v);
        fragmentCache.put(researchType, this);
        loadNews(v);
        return v;
    }

    /**
     * Clears the flag so a recreated view gets its own WebView client, since the fragment instance
     * can outlive its view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webLoaded = false;
    }
}
