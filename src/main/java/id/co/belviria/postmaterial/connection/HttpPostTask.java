/*
 * Posts to each URL passed to execute, one after another on the AsyncTask background thread, and
 * reports every reply to TaskCallback with that URL's index. A body comes from payloads[i], sent
 * as JSON, or else from the URL's query string, sent with StockData.sessionCookie. In line mode
 * each response line is delivered separately, followed by an empty string; otherwise the whole
 * body is delivered once. A buffered login request stores the Set-Cookie header in
 * StockData.sessionCookie, which later query-string requests send. The first caught exception
 * reports onError and skips the remaining URLs; onComplete still follows on the main thread.
 */
package id.co.belviria.postmaterial.connection;

import android.os.AsyncTask;

import app.common.FormatUtil;
import app.common.StockData;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class HttpPostTask extends AsyncTask<String, Void, Void> {
    private final String logTag = HttpPostTask.class.getSimpleName();
    private TaskCallback callback;
    /**
     * True hands each line to the callback as it is read; false buffers the whole body and sends
     * it in one call.
     */
    private boolean streamLines = true;
    /**
     * When non-null, payloads[i] is the body for params[i], so it needs at least as many entries
     * as URLs passed to execute.
     */
    private String payloads[] = null;

    HttpPostTask(boolean streamLines, TaskCallback callback, String[] payloads) {
        this.callback = callback;
        this.streamLines = streamLines;
        this.payloads = payloads;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The index i goes to every callback, so callers can tell which URL a reply belongs to.
        for (int i = 0; i < params.length; i++) {
            String urlString = params[i];
            String urlParameters = "";
            if (payloads != null) {
                urlParameters = payloads[i];
            } else if (urlString.contains("?")) {
                urlParameters = urlString.substring(urlString.indexOf("?") + 1);
                urlString = urlString.substring(0, urlString.indexOf("?"));
            }

            // Only a null entry in payloads makes this false; that URL is then skipped with no
            // callback at all.
            if (urlString != null && urlParameters != null) {
                HttpURLConnection conn = null;
                try {
                    URL url;

                    if (!urlParameters.contains("isLogin") && !urlParameters.contains("login&user")) {
                        if (urlParameters.contains("request=storePin")) {

                        }
                    }

                    if (urlString.contains("https://")) {
                        url = new URL(urlString);
                        conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        url = new URL(urlString);
                        conn = (HttpURLConnection) url.openConnection();
                    }

                    conn.setRequestMethod("POST");
                    // JSON bodies get a content type but no cookie. Query-string bodies get the
                    // session cookie, once one has been stored, but no content type.
                    if (payloads != null) {
                        conn.setRequestProperty("Content-Type", "application/json");
                    } else {
                        if (StockData.sessionCookie != null) {
                            conn.setRequestProperty("Cookie", StockData.sessionCookie);
                        }
                    }
                    // The error handlers detect a timeout by finding "after 20000ms" in the
                    // exception text, so changing these values means changing those checks too.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(out);
                    // The body is sent as UTF-8 bytes.
                    wr.write(urlParameters.getBytes("UTF-8"));
                    wr.flush();

                    // getResponseCode completes the request after the flushed body, and it blocks
                    // for at most the read timeout.
                    int code = conn.getResponseCode();
                    InputStream in;
                    // Any status outside 2xx reads the error stream instead. Its text still
                    // reaches onResponse like a normal reply, and the status code is not passed
                    // on.
                    if (code >= 200 && code < 300) {
                        in = conn.getInputStream();
                    } else {
                        in = conn.getErrorStream();
                    }

                    // If getErrorStream returned null, this constructor throws
                    // NullPointerException, which the last handler reports as "Unknown Error!".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // In line mode, logging happens only when a callback is set.
                        if (streamLines) {
                            if (callback != null) {
                                callback.onResponse(line, i);
                                FormatUtil.log(logTag, line);
                            }
                        } else {
                            sb.append(line).append("\n");
                        }
                    }

                    if (!streamLines) {
                        // The cookie is read only in buffered mode and only when the body contains
                        // "request=login". It replaces any earlier cookie, even with null when the
                        // header is absent.
                        if (urlParameters.contains("request=login")) {
                            StockData.sessionCookie = conn.getHeaderField("Set-Cookie");
                        }

                        if (callback != null) {
                            // Bodies containing "isLogin", and replies from contact.json or
                            // corpact.json URLs, are delivered but not logged.
                            if (!urlParameters.contains("isLogin") && !(urlString.contains("contact.json") || urlString.contains("corpact.json"))) {
                                FormatUtil.log(logTag, sb.toString());
                            }
                            callback.onResponse(sb.toString(), i);
                        }
                    } else {
                        // This empty string marks the end of one URL's reply in line mode.
                        callback.onResponse("", i);
                    }

                    // The streams are closed only on the success path; the finally block
                    // disconnects in every case.
                    reader.close();
                    in.close();
                } catch (MalformedURLException e) {
                    if (callback != null) {
                        callback.onError("Malformed URL Exception");
                    }
                    FormatUtil.log(logTag, "URL Malformed with Error Message : " + e.getMessage());
                    FormatUtil.log(logTag, urlString);
                    // Only the first stack frame from the app's own package is logged, so the log
                    // points at the calling code and not into library frames.
                    for (int y = 0; y < e.getStackTrace().length; y++) {
                        if (e.getStackTrace()[y].getClassName().contains("id.co.belviria.postmaterial")) {
                            FormatUtil.log(logTag, "Caused By : " + e.getStackTrace()[y]);
                            break;
                        }
                    }
                    return null;
                } catch (EOFException e) {
                    if (callback != null) {
                        if (e.getMessage() != null && e.getMessage().contains("after " + 20000 + "ms")) {
                            callback.onError("Transaction Server is Not Responding");
                        } else {
                            callback.onError("Transaction Connection Problem\n" + e.getMessage());
                        }
                    }
                    FormatUtil.log(logTag, "EOFException with Error Message : " + e.getMessage() + " - " + e.getCause());
                    FormatUtil.log(logTag, urlString);
                    for (int y = 0; y < e.getStackTrace().length; y++) {
                        if (e.getStackTrace()[y].getClassName().contains("id.co.belviria.postmaterial")) {
                            FormatUtil.log(logTag, "Caused By : " + e.getStackTrace()[y]);
                            break;
                        }
                    }
                    return null;
                } catch (IOException e) {
                    if (callback != null) {
                        if (e.getMessage() != null) {
                            // Checked in order: the timeout text, then a DNS failure, then the raw
                            // message. A null message gets a generic text.
                            if (e.getMessage().contains("after " + 20000 + "ms")) {
                                callback.onError("Transaction Server is Not Responding");
                            } else if (e.getMessage().contains("Unable to resolve host")) {
                                callback.onError("Connection to Server is Unstable\nPlease Check Your Internet Connection and Try Again!");
                            } else {
                                callback.onError("Transaction Connection Problem\n" + e.getMessage());
                            }
                        } else
                            callback.onError("Transaction Connection Problem\nUnknown IOException Error!");
                    }
                    FormatUtil.log(logTag, "IO Exception with Error Message : " + e.getMessage() + " - " + e.getCause());
                    FormatUtil.log(logTag, urlString);
                    for (int y = 0; y < e.getStackTrace().length; y++) {
                        if (e.getStackTrace()[y].getClassName().contains("id.co.belviria.postmaterial")) {
                            FormatUtil.log(logTag, "Caused By : " + e.getStackTrace()[y]);
                            break;
                        }
                    }
                    return null;
                } catch (NullPointerException e) {
                    if (callback != null) {
                        callback.onError("Unknown Error!\n" + e.getMessage());
                    }
                    FormatUtil.log(logTag, "Null Pointer Exception with Error Message : " + e.getMessage() + " - " + e.getCause());
                    FormatUtil.log(logTag, urlString);
                    for (int y = 0; y < e.getStackTrace().length; y++) {
                        if (e.getStackTrace()[y].getClassName().contains("id.co.belviria.postmaterial")) {
                            FormatUtil.log(logTag, "Caused By : " + e.getStackTrace()[y]);
                            break;
                        }
                    }
                    return null;
                } finally {
                    // Runs after success and after every handled failure, so no connection stays
                    // open.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (callback != null)
            callback.onComplete();
        super.onPostExecute(aVoid);
    }
}
