/*
 * Lazily creates one shared Volley request queue, bound to the application context, behind a
 * process-wide instance.
 */
package app.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private static RequestManager instance;
    private Context context;

    /**
     * Only the first caller's context is stored; contexts passed later are ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if(instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    private RequestManager(Context context) {
        this.context = context;
    }

    private RequestQueue requestQueue = null;

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created on first use, with the application context.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void addToRequestQueue(StringRequest request) {
        getRequestQueue().add(request);
    }

}
