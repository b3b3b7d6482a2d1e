/*
 * Holds one shared pair of Volley request queues for the process. The general queue uses Volley's
 * default setup. The message queue has a 2 MB disk cache and a single network thread, so message
 * requests run one at a time. The add methods tag each request and attach a retry policy before
 * queuing it. cancelPendingRequests cancels by tag on the general queue only.
 */
package com.lordalor.network;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class VolleyManager {
    /**
     * DefaultRetryPolicy grows the timeout by the backoff multiplier after each retry. With the
     * default multiplier of 1 the timeout doubles: 15 s, then 30 s, then 60 s, for up to 15
     * retries.
     */
    public static final int MESSAGE_TIMEOUT_MS = 15 * 1000; //15 sec
    public static final int MESSAGE_RETRY_COUNT = 15;

    public static final int TIMEOUT_MS = 30 * 1000; //30 sec

    private static VolleyManager mInstance;
    private static Context mCtx;
    private RequestQueue mRequestQueue, mMessageRequestQueue;

    public static final int MAX_SERIAL_THREAD_POOL_SIZE = 1;
    /**
     * 1024 * 1024 * 2 = 2,097,152 bytes.
     */
    public static final int MAX_CACHE_SIZE = 1024 * 1024 * 2;

    private VolleyManager(Context context) {
        mCtx = context;
        // Both queues are created as soon as the singleton is built.
        mRequestQueue = getRequestQueue();
        mMessageRequestQueue = getMessageRequestQueue();
    }

    /**
     * Synchronized so two threads cannot both create the instance. Only the first caller's context
     * is kept, and later arguments are ignored.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyManager(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public RequestQueue getMessageRequestQueue() {
        if (mMessageRequestQueue == null) {
            // Instantiate the cache - 2 MB cap
            Cache cache = new DiskBasedCache(mCtx.getCacheDir(), MAX_CACHE_SIZE);

            // Set up the network to use HttpURLConnection as the HTTP client.
            HurlStack hurlStack = new HurlStack();
            Network network = new BasicNetwork(hurlStack);

            // Instantiate the RequestQueue with the cache and network. Start the queue.
            mMessageRequestQueue = new RequestQueue(cache, network, MAX_SERIAL_THREAD_POOL_SIZE);
            // A RequestQueue built by hand does nothing until started, whereas
            // Volley.newRequestQueue starts its own queue.
            mMessageRequestQueue.start();
        }
        return mMessageRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        appendRetryPolicy(req);
        getRequestQueue().add(req);
    }

    public <T> void addToMessageRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        appendMessageRetryPolicy(req);
        getMessageRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Requests in the message queue are not cancelled here.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void appendRetryPolicy(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void appendMessageRetryPolicy(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(MESSAGE_TIMEOUT_MS,
                MESSAGE_RETRY_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
