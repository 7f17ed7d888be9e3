/*
 * Drains the shared URL queue in MarkerImageCache.downloadingList on a background thread. Each
 * image is saved into the app-private "MarkerImageCache" directory under a random UUID name that
 * keeps the URL's extension. The URL-to-file mapping is then recorded, and three framed PNG marker
 * variants are rendered next to the file. Queue access is guarded by
 * MarkerImageCache.ImageCacheSync. Finished URLs collect in pRemovedList and are removed from the
 * queue after each pass. The task repeats passes until the queue is empty, then cancels itself.
 */
package com.ta.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.ta.sqinsh.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class MarkerDownloadTask extends AsyncTask<Void, String, Void> {
    /**
     * URLs that were downloaded or failed during the current pass. This list is static, so every
     * instance shares it. doInBackground drains it into the queue under ImageCacheSync after each
     * pass.
     */
    static ArrayList<String> pRemovedList = new ArrayList<String>();

    private Bitmap friendFrame = null;
    private Bitmap notFriendFrame = null;
    private Bitmap pomFrame = null;

    /**
     * MarkerImageCache.context must already be set, because all three frame bitmaps are decoded
     * from its resources here. createMarkerIcons later uses them as masks.
     */
    MarkerDownloadTask() {
        friendFrame = BitmapFactory.decodeResource(MarkerImageCache.context.getResources(),
                R.drawable.marker_friend_frame);
        notFriendFrame = BitmapFactory.decodeResource(MarkerImageCache.context.getResources(),
                R.drawable.marker_not_friend_frame);
        pomFrame = BitmapFactory.decodeResource(MarkerImageCache.context.getResources(),
                R.drawable.marker_pom_frame);
    }

    @Override
    protected void finalize() throws Throwable {
        if (friendFrame != null) {
            friendFrame = null;
        }

        if (notFriendFrame != null) {
            notFriendFrame = null;
        }

        if (pomFrame != null) {
            pomFrame = null;
        }
        super.finalize();
    }

    protected void onPreExecute() {
        // Runs on the UI thread before any download starts. The flag is cleared again in
        // onPostExecute or onCancelled.
        MarkerImageCache.isDownloading = true;
    }

    @Override
    protected Void doInBackground(Void... param) {
        // After each pass, finished URLs are removed under the lock. If URLs remain, including any
        // added during the pass, another pass starts. Otherwise the task cancels itself and exits.
        while (!isCancelled()) {
            try {
                startDownloading();
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (MarkerImageCache.ImageCacheSync) {
                if (pRemovedList.size() > 0) {
                    MarkerImageCache.downloadingList.removeAll(pRemovedList);
                    pRemovedList.clear();
                }
                if (MarkerImageCache.downloadingList.size() > 0) {
                    continue;
                }
                // cancel(true) makes isCancelled() true, so AsyncTask calls onCancelled instead of
                // onPostExecute.
                cancel(true);
                break;
            }
        }
        return null;
    }

    protected void onProgressUpdate(String... url) {
        // Runs on the UI thread with each URL published after its file and marker icons were
        // written.
        MarkerImageCache.downloadComplete(url[0]);
    }

    protected void onPostExecute(Void param) {
        MarkerImageCache.isDownloading = false;
    }

    // The task cancels itself when the queue is empty, so onPostExecute does not run.
    @Override
    protected void onCancelled() {
        MarkerImageCache.isDownloading = false;
    }

    private void createDirectory() {
        File directory = MarkerImageCache.context.getDir("MarkerImageCache", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
    }

    private String getUniqueFileName() {
        UUID idOne = UUID.randomUUID();
        return idOne.toString();
    }

    /**
     * For example, "x.png" becomes the absolute path of the private directory followed by the
     * separator and "x.png".
     */
    private String getFullFilePath(String fileName) {
        File directory = MarkerImageCache.context.getDir("MarkerImageCache", Context.MODE_PRIVATE);
        return directory.getAbsolutePath() + File.separator + fileName;
    }

    private void startDownloading() throws IOException {
        // Working on a snapshot keeps the lock free during network I/O. URLs queued meanwhile are
        // picked up by the next outer pass.
        ArrayList<String> pTempDownloadingArray = new ArrayList<String>();
        synchronized (MarkerImageCache.ImageCacheSync) {
            pTempDownloadingArray.addAll(MarkerImageCache.downloadingList);
        }
        while (pTempDownloadingArray.size() != 0 && !isCancelled()) {
            String pUrl = pTempDownloadingArray.get(0);
            try {
                createDirectory();
                String[] fileNameParts = FilenameUtils.getName(pUrl).split("\\.");
                String pFileName = getUniqueFileName() + "." + fileNameParts[fileNameParts.length - 1];
                String pngFilePath = getFullFilePath(pFileName);
                URL url = new URL(pUrl);
                URLConnection ucon = url.openConnection();
                InputStream is = ucon.getInputStream();
                BufferedInputStream inputThumbnailImage = new BufferedInputStream(is);

                FileOutputStream outputThumbnailImage = null;
                try {
                    outputThumbnailImage = new FileOutputStream(pngFilePath);
                    byte[] data = new byte[1024];
                    int nBytesReceived = 0;
                    // Copies in 1024-byte chunks. On cancellation the copy stops early and a
                    // partial file stays on disk.
                    while ((nBytesReceived = inputThumbnailImage.read(data, 0, 1024)) != -1) {
                        if (isCancelled()) {
                            break;
                        }
                        outputThumbnailImage.write(data, 0, nBytesReceived);
                    }
                } finally {
                    if (outputThumbnailImage != null) {
                        outputThumbnailImage.close();
                    }
                    inputThumbnailImage.close();
                }
                // Only when not cancelled is the URL recorded, rendered, published and taken off
                // the snapshot. A URL whose download was cancelled stays in the shared queue.
                if (!isCancelled()) {
                    MarkerImageCache.updateDownloadedList(pUrl, pFileName);

                    createMarkerIcons(pngFilePath);

                    pRemovedList.add(pUrl);
                    pTempDownloadingArray.remove(pUrl);
                    publishProgress(pUrl);
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    pRemovedList.add(pUrl);
                    pTempDownloadingArray.remove(pUrl);
                }
            }
        }
    }

    /**
     * Decodes the saved file, rounds it with RoundedAvatarDrawable and draws it into an ARGB
     * bitmap of the drawable's intrinsic size. That bitmap is masked with each frame. The results
     * are written as "<uuid>_friend.png", "<uuid>_not_friend.png" and "<uuid>_pom.png" beside
     * "<uuid>.<ext>". If decoding returns null, no icons are written.
     */
    private void createMarkerIcons(String pngFilePath) {
        Bitmap profileImage = getImageFromDownloadedPath(pngFilePath);
        if (profileImage != null) {
            RoundedAvatarDrawable drawable = new RoundedAvatarDrawable(profileImage, 86);
            Bitmap roundedProfileImage = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedProfileImage);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            Bitmap friendMarker = Util.maskImage(roundedProfileImage, friendFrame);
            String filePath = FilenameUtils.getFullPath(pngFilePath);
            String fileName = FilenameUtils.getBaseName(pngFilePath);
            try {
                FileOutputStream out = new FileOutputStream(filePath + fileName + "_friend" + ".png");
                // PNG is lossless, so Bitmap.compress ignores the quality value 80 for this
                // format.
                friendMarker.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap notFriendMarker = Util.maskImage(roundedProfileImage, notFriendFrame);
            try {
                FileOutputStream out = new FileOutputStream(filePath + fileName + "_not_friend" + ".png");
                notFriendMarker.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap pomMarker = Util.maskImage(roundedProfileImage, pomFrame);
            try {
                FileOutputStream out = new FileOutputStream(filePath + fileName + "_pom" + ".png");
                pomMarker.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private Bitmap getImageFromDownloadedPath(String pFilePath) {
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inDither = false; // Disable Dithering mode
        bfOptions.inPurgeable = true; // Tell to gc that whether it needs free
        // memory, the Bitmap can be cleared
        bfOptions.inInputShareable = true;
        bfOptions.inTempStorage = new byte[16 * 1024]; // Allocate some temporary storage
        // The first decodeFile call only reads the bounds and returns no bitmap. The second
        // decodes at full size because inSampleSize is 1.
        bfOptions.inJustDecodeBounds = true;

        Bitmap bitmapImage = null;
        try {
            BitmapFactory.decodeFile(pFilePath, bfOptions);
            bfOptions.inSampleSize = 1;
            bfOptions.inJustDecodeBounds = false;

            bitmapImage = BitmapFactory.decodeFile(pFilePath, bfOptions);
        } catch (OutOfMemoryError e) {
            System.gc();
            bitmapImage = null;
        }
        return bitmapImage;
    }

}
