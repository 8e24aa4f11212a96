/*
 * Sends a single JSON POST, to params[0] with payloads[0] as the body, on the AsyncTask background
 * thread. It hands the full response text and the HTTP status to RequestCallback. Unlike
 * HttpPostTask, it uses only the first URL, always sets the JSON content type, sends no cookie and
 * passes the real status code on. Failures become onError messages, and onComplete follows from
 * onPostExecute in either case.
 */
package id.co.belviria.postmaterial.connection;

import android.os.AsyncTask;

import app.common.FormatUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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

public class SimpleHttpTask extends AsyncTask<String, Void, Void> {
    private final String logTag = SimpleHttpTask.class.getSimpleName();
    private RequestCallback callback;
    /**
     * Must be non-null with at least one entry; only payloads[0] is read.
     */
    private String payloads[] = null;

    public SimpleHttpTask(RequestCallback callback, String[] payloads) {
        this.callback = callback;
        this.payloads = payloads;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Any URLs or payloads after the first are ignored.
        String urlString = params[0];
        String urlParameters = payloads[0];

        // With a null URL or body, no request is made and neither onResponse nor onError fires,
        // but onComplete still does.
        if (urlString != null && urlParameters != null) {
            HttpURLConnection conn = null;
            try {
                URL url;

                if (urlString.contains("CekLogin")) {

                }

                if (urlString.contains("https://")) {
                    url = new URL(urlString);
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                }

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The handlers below recognise a timeout by the text "after 20000ms", so these
                // values and those checks must change together.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                DataOutputStream wr = new DataOutputStream(out);
                // The JSON is sent as UTF-8 bytes.
                wr.write(urlParameters.getBytes("UTF-8"));
                wr.flush();
                // Closing the writer ends the request body before getResponseCode sends the
                // request and waits for the reply.
                wr.close();

                int code = conn.getResponseCode();
                InputStream in;
                // Any status below 400 reads the normal stream, including 3xx. A 404 or a 500
                // reads the error stream.
                if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = conn.getInputStream();
                } else {
                    in = conn.getErrorStream();
                    // A missing error stream is replaced by an empty one, so a failed status still
                    // reaches onResponse, with body "" and its code.
                    if (in == null)
                        in = new ByteArrayInputStream(new byte[0]);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    // Every line gains a trailing "\n". A one-line body "ok" arrives as "ok\n",
                    // and any CRLF breaks become "\n".
                    sb.append(line).append("\n");
                }

                if (callback != null)
                    callback.onResponse(sb.toString(), code);

                reader.close();
                in.close();
            } catch (MalformedURLException e) {
                if (callback != null) {
                    callback.onError("Malformed URL Exception");
                }
                FormatUtil.log(logTag, "URL Malformed with Error Message : " + e.getMessage());
                FormatUtil.log(logTag, urlString);
                for (int y = 0; y < e.getStackTrace().length; y++) {
                    if (e.getStackTrace()[y].getClassName().contains("id.co.belviria.postmaterial")) {
                        FormatUtil.log(logTag, "Caused By : " + e.getStackTrace()[y]);
                        break;
                    }
                }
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
            } finally {
                // Disconnects after both success and failure.
                if (conn != null)
                    conn.disconnect();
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
