package com.ta.utilities;

/*
 Interface provided by the MarkerImageCache to update the GetImage complete status
 */

public interface MarkerImageCacheInterface
{
    /**
     * Called with the url whose image has finished downloading, so getImage for it can now
     * succeed.
     */
    void onMarkerImageDownloadComplete(String url);
}
