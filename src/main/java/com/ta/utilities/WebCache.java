/*
 * Holds the request-type codes and launches web requests: callWebService wraps a WebRequestInfo in
 * a new WebCacheBackground task on the shared thread-pool executor, so several requests can run at
 * once.
 */
package com.ta.utilities;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class WebCache {
    /**
     * The request-type codes for WebRequestInfo.mRequestType run consecutively from 1000.
     */
    public static final int UPDATE_MY_LOCATION = 1000;

    public static final int REGISTER_GCM = 1001;

    public static final int PLAYER_DETAILS = 1002;

    public static final int GET_NEAREST_OPPONENTS = 1003;

    public static final int GET_GPS_STATUS = 1004;

    public static final int GET_CHAT_LIST = 1005;

    public static final int SET_GPS_STATUS = 1006;

    public static final int IS_REGISTERED = 1007;

    public static final int REGISTER = 1008;

    public static final int GET_VISIBILITY = 1009;

    public static final int SET_VISIBILITY = 1010;

    public static List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    /**
     * Refers only to the most recently started task; starting another leaves earlier ones running.
     */
    public static WebCacheBackground Wbworker;

    public static String WebCacheSync = "WebCacheSync";

    public static boolean isRuning = false;
    public static void callWebService(final WebRequestInfo urlInfo) {
        Wbworker = new WebCacheBackground();
        Wbworker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlInfo);
    }

}
