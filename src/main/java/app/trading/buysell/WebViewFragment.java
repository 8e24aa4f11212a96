/*
 * Shows a research web page in a WebView and turns the page's file downloads into system
 * downloads. The view and WebView are set up once per instance: a progress dialog is shown before
 * the page starts loading and dismissed when a page finishes. Download requests whose URL matches
 * the research file request are queued with the system DownloadManager under a .pdf name; other
 * downloads are ignored.
 */
package app.trading.buysell;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.common.FeedConfig;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import id.co.belviria.postmaterial.R;

import java.util.Locale;

public class WebViewFragment extends Fragment {
    private WebView webView;
    private View rootView;
    /**
     * Built once by showProgress and reused; dismissProgress acts only after it exists.
     */
    private MaterialDialog progressDialog;
    
    public WebViewFragment(){}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view makes setupWebView, and with it the page load, run once per instance.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
            webView = (WebView) rootView.findViewById(R.id.webView_display);
            
            setupWebView();
        }
        
        return rootView;
    }
    
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }
        
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire for every page or redirect, so the same dialog may be
                // dismissed several times.
                dismissProgress();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                dialog.title("SSL Handler");
                dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            handler.proceed();
                        }
                    });
                dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            handler.cancel();
                        }
                    });
                dialog.positiveText("Continue");
                dialog.negativeText("Cancel");
                dialog.content("Do You Want to Proceed?");
                dialog.build().show();				
            }
        });
        // Shown before loadUrl so the dialog covers the first load.
        showProgress();
        
        // Overview mode with a wide viewport fits the page to the screen width, and built-in zoom
        // lets the user enlarge it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
   
        String urlRoot = FeedConfig.local("https://www.broker.example/"), servlet = "mi3/researchTab.html";        
        webView.loadUrl(urlRoot+servlet);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Any other download the page starts is dropped with no feedback to the user.
                if (!url.contains("www.broker.example/mi3/researchFile?request=getFile"))
                    return;                

                Uri finalUrl = Uri.parse(url);
                Log.e("ER", String.valueOf(contentDisposition));
                String fileName;
                // The name is guessed from the URL, the Content-Disposition header and the MIME
                // type.
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManager.Request request = new DownloadManager.Request(finalUrl);
                
                request.allowScanningByMediaScanner();
                // The system notification stays visible after the download completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);                
                
                // The upper-cased copy makes the check case-insensitive while fileName keeps its
                // case: "report" becomes "report.pdf", "report." becomes "report.pdf", and
                // "Report.Pdf" stays as it is. ".PDF" is looked for anywhere in the name, not only
                // at the end.
                String temp = fileName.toUpperCase(Locale.getDefault());
                if (!temp.contains(".PDF")){
                    String tempChar = temp.substring(temp.length()-1);
                    if (tempChar.equals("."))
                        fileName+="pdf";
                    else                        
                        fileName+=".pdf";
                }
                
                // Saved in a folder of that name under the public external storage root.
                request.setDestinationInExternalPublicDir("Broker Mobile Research Files", fileName);
 
                // get download service and enqueue file
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue returns at once and the download runs in the background, so the toast
                // only reports that it was queued.
                manager.enqueue(request);
                
                Toast.makeText(getActivity(), "Downloading...\n"+fileName, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void showProgress() {
        if (progressDialog == null){
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
            dialog.progress(true, 0);
            dialog.cancelable(false);
            dialog.content("Please Wait...");
            progressDialog = dialog.build();
            progressDialog.setCancelable(true);
        }
        
        // The dialog is still built, but showing it is skipped while the host activity is
        // finishing.
        if (!getActivity().isFinishing())
            progressDialog.show();
    }
}
