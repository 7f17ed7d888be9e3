/*
 * Callback contract for a request: one method gets the JSON reply and the other gets the failure.
 */
package com.ta.utilities;

import org.json.JSONException;
import org.json.JSONObject;

public interface WebInterface {

    public void onDataQueryDownloadComplete(JSONObject returnData)
            throws JSONException;

    public void onDataQueryDownloadError(Exception error);
}
