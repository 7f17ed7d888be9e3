/*
 * Stateless static helpers for several separate jobs. They composite bitmaps into round or framed
 * avatars, format and compare timestamps in the "yyyy-MM-dd HH:mm:ss" pattern, read the ringer
 * mode and app version, make random ids, and derive resized-image URLs by adding a suffix to the
 * file name. The date helpers share only the DATEFORMAT pattern, and each builds its own
 * SimpleDateFormat. Several of them format the current instant and parse it back, which truncates
 * it to whole seconds and reads it in the formatter's time zone.
 */
package com.ta.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class Util {

    /**
     * The pattern uses a 24-hour clock with second precision; the date helpers format and parse
     * strings in this shape.
     */
    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns a new bitmap of the same size as the input. Only pixels inside the ellipse inscribed
     * in its bounds keep the source colour, and everything outside is transparent.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // Clearing to fully transparent keeps the area outside the oval empty in the output.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(Color.RED);
        // Only the oval's coverage matters here, because the later SRC_IN draw takes colour from
        // the source bitmap.
        canvas.drawOval(rectF, paint);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        // SRC_IN draws source pixels only where the destination already has alpha, which clips the
        // image to the oval.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
    
    public static Bitmap maskImage(Bitmap sourceImage , Bitmap frameImage)
    {
        // The output takes the frame's size. The frame is drawn first and the source is drawn on
        // top at offset 20,20, without scaling.
        Bitmap result = Bitmap.createBitmap(frameImage.getWidth(), frameImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        mCanvas.drawBitmap(frameImage, 0, 0, null);
        mCanvas.drawBitmap(sourceImage, 20, 20, null);
        return result;
    }
    
    /**
     * Scales the photo to 106x106, clips it to the mask's opaque area, then lays the result over
     * the frame; the output takes the mask's size.
     */
    public static Bitmap maskImageEx(Bitmap sourceImage , Bitmap frameImage , Bitmap maskImage){
        Bitmap ScaledsourceImage = Bitmap.createScaledBitmap(sourceImage, 106, 106, false);
        Bitmap result = Bitmap.createBitmap(maskImage.getWidth(), maskImage.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            
        // The destination rectangle spans 18 to 150 on both axes of the mask-sized canvas.
        mCanvas.drawBitmap(ScaledsourceImage, new Rect (0,0, 150,150), new Rect(18,18,150,150), null);
        // DST_IN keeps the already drawn photo pixels only where the mask has alpha, scaled by
        // that alpha.
        mCanvas.drawBitmap(maskImage, 0, 0, paint);
        paint.setXfermode(null);
        
        
        Bitmap result2 = Bitmap.createBitmap(maskImage.getWidth(), maskImage.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas mCanvas2 = new Canvas(result2);
        mCanvas2.drawBitmap(frameImage, 0, 0, null);
        // The frame goes first and the masked photo on top, so the photo covers the frame wherever
        // it has opaque pixels.
        mCanvas2.drawBitmap(result, 0, 0, null);
        
        return result2;
    }

    /**
     * Returns the current time minus the server time, in whole seconds. Both the server string and
     * the re-parsed current UTC string are read in the device's default zone, so the zone offset
     * cancels. For example, a server time of 10:00:00 against a current UTC time of 10:01:30 gives
     * 90. A server time ahead of now gives a negative value, and a parse failure gives 0.
     */
    public static long getTimeDifference(String csServerTime) {
        long difference = 0;
        try {
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            Date serverTime = simpleDateFormat1.parse(csServerTime);

            simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            String csCurrentUTCTime = simpleDateFormat1.format(new Date());

            simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            Date currentUTCTime = simpleDateFormat1.parse(csCurrentUTCTime);
            difference = (currentUTCTime.getTime() - serverTime.getTime()) / 1000;

        } catch (ParseException e) {
        }
        return difference;
    }

    public static boolean isDeviceInVibrateMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True only in vibrate mode; silent and normal modes both return false.
        return (AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode());
    }

    /**
     * Reads the input as UTC and returns local time as "hh:mm am, Today", "..., Yesterday" or
     * "..., dd-MM-yyyy". It returns null if the input does not match DATEFORMAT.
     */
    public static String changeTimeFormat(String unformattedTime) {
        try {
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date serverTimeInUTC = simpleDateFormat1.parse(unformattedTime);

            simpleDateFormat1.setTimeZone(TimeZone.getDefault());
            // Date.getHours and getMinutes read the instant in the device's default zone, so the
            // clock time shown is local.
            int hour = serverTimeInUTC.getHours();
            int minut = serverTimeInUTC.getMinutes();

            String am_pm;

            // Converts to a 12-hour clock: 0 becomes 12 am, 1 to 11 stay am, 12 is pm, and 13 to
            // 23 lose 12 and become pm. For example, 17:05 gives "05:05 pm".
            if (hour == 0) {
                am_pm = " am";
                hour = 12;
            } else if (hour < 12) {
                am_pm = " am";
            } else if (hour == 12) {
                am_pm = " pm";
            } else {
                am_pm = " pm";
                hour = hour - 12;
            }

            simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            String csCurrentUTCTime = simpleDateFormat1.format(new Date());

            simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            // Formatting now and parsing it back in the same zone gives the current instant
            // truncated to whole seconds.
            Date currentUTCTime = simpleDateFormat1.parse(csCurrentUTCTime);

            // Adding the local zone offset before dividing by the milliseconds in a day counts
            // local calendar days. In UTC+2, for example, 23:30 UTC falls on the next day number.
            long serverDay = (serverTimeInUTC.getTime() + TimeZone.getDefault().getOffset(serverTimeInUTC.getTime())) / 86400000L;
            long systemDay = (currentUTCTime.getTime() + TimeZone.getDefault().getOffset(currentUTCTime.getTime())) / 86400000L;
            
            // A difference of 0 gives Today and 1 gives Yesterday; anything else, including
            // negative values for future times, shows the date.
            long diff = systemDay - serverDay;

            String day = "";
            if (diff == 0) {
                day = ", Today";
            } else if(diff == 1) {
                day = ", Yesterday";
            } else {                
                // This formatter uses the default zone, so the printed date is the local one.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String stringDate = sdf.format(serverTimeInUTC);
                day = ", " + stringDate;
            }

            String hr = "";
            String min = "";
            // Pads the hour and minute to two digits.
            if (hour < 10) {
                hr = "0" + hour;
            } else {
                hr = hour + "";
            }

            if (minut < 10) {
                min = "0" + minut;
            } else {
                min = minut + "";
            }
            return hr + ":" + min + am_pm + day;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the current local time as "hh:mm am" or "hh:mm pm", using the same 12-hour rule as
     * changeTimeFormat; the round trip only drops the seconds.
     */
    public static String getTime() {
        try {            
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            String csCurrentUTCTime = simpleDateFormat1.format(new Date());

            simpleDateFormat1 = new SimpleDateFormat(DATEFORMAT);
            Date currentUTCTime = simpleDateFormat1.parse(csCurrentUTCTime);

            int hour = currentUTCTime.getHours();
            int minut = currentUTCTime.getMinutes();

            String am_pm;

            if (hour == 0) {
                am_pm = " am";
                hour = 12;
            } else if (hour < 12) {
                am_pm = " am";
            } else if (hour == 12) {
                am_pm = " pm";
            } else {
                am_pm = " pm";
                hour = hour - 12;
            }

            String hr = "";
            String min = "";
            if (hour < 10) {
                hr = "0" + hour;
            } else {
                hr = hour + "";
            }

            if (minut < 10) {
                min = "0" + minut;
            } else {
                min = minut + "";
            }
            return hr + ":" + min + am_pm;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Generate new UID.
     */
    public static String getUID() {
        // Each call returns a new random version-4 UUID string.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns UTC datetime as Date
     */
    public static Date GetUTCdatetimeAsDate() {
        // note: doesn't check for null

        return StringDateToUtcDate(GetUTCdatetimeAsString());
    }

    /**
     * Return current UTC date and time as string
     * @return String representation of date in DATEFORMAT
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        // With the formatter in UTC, the string shows UTC wall-clock time rather than local time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date());

        return utcTime;
    }

    /**
     * Convert string date to Date object
     * @param StrDate String Date
     * @return Date object
     */
    public static Date StringDateToUtcDate(String StrDate) {
        Date dateToReturn = null;
        // This parses in the device's default zone, so a UTC string gives a Date equal to the true
        // instant only when the device zone is UTC. It returns null on parse failure.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
        try {
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToReturn;
    }

    /**
     * Hours do not wrap at 24 and can run past two digits. For example, 3,725,000 ms gives hours
     * 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, so the result is "01:02:05".
     */
    public static String formatDuration(long ms) // convert to H:M:S
    {

        long seconds = (ms / 1000) % 60;
        long minutes = (ms / 60000) % 60;
        long hours = (ms / 3600000);
        StringBuilder b = new StringBuilder();
        // Zero is written as "00" and 1 to 9 get a leading zero; larger values print as they are.
        b.append(hours == 0 ? "00" : hours < 10 ? String.valueOf("0"+hours) : String.valueOf(hours));
        b.append(":");
        b.append(minutes == 0 ? "00" : minutes < 10 ? String.valueOf("0"+minutes) : String.valueOf(minutes));
        b.append(":");
        b.append(seconds == 0 ? "00" : seconds < 10 ? String.valueOf("0"+seconds) : String.valueOf(seconds));
        return b.toString();

    }

    /**
     * Falls back to "0.0" when the package lookup fails. SqinshFriends sends this value as the
     * "version" query parameter.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo;
        String version = "0.0";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * Inserts "_300_300" before the extension and keeps the directory prefix, so "a/b/pic.jpg"
     * becomes "a/b/pic_300_300.jpg". An empty input gives "", a name without an extension ends
     * with a dot, and a null input throws.
     */
    public static String getUserProfileImage300by300(String currentProfilePicUrl) {
        String result = "";
        if (!currentProfilePicUrl.isEmpty()) {
            String filePath = FilenameUtils.getFullPath(currentProfilePicUrl);
            String fileName = FilenameUtils.getBaseName(currentProfilePicUrl);
            String extension = FilenameUtils.getExtension(currentProfilePicUrl);

            result = filePath + fileName + "_300_300." + extension;
        }
        return result;
    }

    /**
     * Works like the 300 variant with a "_100_100" suffix.
     */
    public static String getUserProfileImage100by100(String currentProfilePicUrl) {
        String result = "";
        if (!currentProfilePicUrl.isEmpty()) {
            String filePath = FilenameUtils.getFullPath(currentProfilePicUrl);
            String fileName = FilenameUtils.getBaseName(currentProfilePicUrl);
            String extension = FilenameUtils.getExtension(currentProfilePicUrl);

            result = filePath + fileName + "_100_100." + extension;
        }
        return result;
    }

    /**
     * Works the same way with a "_75_75" suffix.
     */
    public static String getPOMImage75by75(String currentProfilePicUrl) {
        String result = "";
        if (!currentProfilePicUrl.isEmpty()) {
            String filePath = FilenameUtils.getFullPath(currentProfilePicUrl);
            String fileName = FilenameUtils.getBaseName(currentProfilePicUrl);
            String extension = FilenameUtils.getExtension(currentProfilePicUrl);

            result = filePath + fileName + "_75_75." + extension;
        }
        return result;
    }

    /**
     * Gives exactly the same result as getUserProfileImage300by300.
     */
    public static String getPOMImage300by300(String currentProfilePicUrl) {
        String result = "";
        if (!currentProfilePicUrl.isEmpty()) {
            String filePath = FilenameUtils.getFullPath(currentProfilePicUrl);
            String fileName = FilenameUtils.getBaseName(currentProfilePicUrl);
            String extension = FilenameUtils.getExtension(currentProfilePicUrl);

            result = filePath + fileName + "_300_300." + extension;
        }
        return result;
    }
}
