package app.common;

import android.content.Context;

import c.b.a.n;
import c.b.a.v.l;
import c.b.a.v.m;

public class RequestManager {
    private static RequestManager instance;
    private Context context;

    public static synchronized RequestManager getInstance(Context context) {
        if(instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    private RequestManager(Context context) {
        this.context = context;
    }

    private n requestQueue = null;

    public synchronized n getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = m.a(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void addToRequestQueue(l request) {
        getRequestQueue().a(request);
    }

}
