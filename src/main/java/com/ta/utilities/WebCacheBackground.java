/*
 * One-shot AsyncTask for a single web request. doInBackground posts to the request's URL on a
 * worker thread and parses the body as JSON. onPostExecute then runs on the UI thread and delivers
 * either the result or the stored exception. The two fields carry state from the worker phase to
 * the UI phase, so each instance serves one execute call. The callback is fetched through get()
 * only at delivery time.
 */
package com.ta.utilities;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one WebRequestInfo's URL in the background and hands the parsed JSON answer, or the
 * exception, to the request's callback on the UI thread. A callback that is gone is skipped.
 */
public class WebCacheBackground extends AsyncTask<WebRequestInfo, Void, JSONObject> {

    WebRequestInfo mRequestInfo;

    Exception mError = null;

    @Override
    protected JSONObject doInBackground(WebRequestInfo... requests) {
        // Only the first request is used; any further arguments are ignored.
        mRequestInfo = requests[0];
        try {
            // Setting Timeout Parameters
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect phase and each socket read give up after 10000 ms, so an
            // unreachable server ends in an exception instead of a hang.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // The POST carries no body, so any parameters must already be part of the URL.
            HttpPost httpPost = new HttpPost(mRequestInfo.mUrl);

            HttpResponse response = httpclient.execute(httpPost);
            return new JSONObject(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            // No answer, or an answer that is not JSON, goes to onDataQueryDownloadError.
            e.printStackTrace();
            mError = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        WebInterface callback = mRequestInfo.mCallback != null ? mRequestInfo.mCallback.get() : null;
        if (callback == null)
            return;

        // mError is set exactly when doInBackground returned null, so onDataQueryDownloadComplete
        // only ever receives a parsed object.
        if (mError != null) {
            callback.onDataQueryDownloadError(mError);
        } else {
            try {
                // A JSONException thrown by the callback is printed and goes no further.
                callback.onDataQueryDownloadComplete(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
