/*
 * Plain holder for one request's URL, type code and weakly held callback.
 */
package com.ta.utilities;

import java.lang.ref.WeakReference;

public class WebRequestInfo {

    public String mUrl = "";

    /**
     * A weak reference does not keep the callback object alive while the request runs.
     */
    public WeakReference<WebInterface> mCallback = null;

    public int mRequestType = -1;

    public WebRequestInfo() {

    }
}
