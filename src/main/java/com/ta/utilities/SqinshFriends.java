/*
 * Keeps the user's friends list as a JSON array in memory, mirrors it to a private file, and keeps
 * it in step with a remote web service. The public add, remove and fetch methods build a query URL
 * and run a POST on a new background thread. The in-memory list changes only when the reply
 * reports an error code of 0 or carries a "result" array, and always through synchronized helpers
 * that then rewrite the file and send a local broadcast. The single instance loads the saved file
 * when it is created, so reads before any network call see the last persisted list.
 */
package com.ta.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqinshFriends {

    /**
     * Broadcast action sent after the whole list is replaced from the server; both extras are
     * empty strings.
     */
    public static String sqinsh_friendlist_update = "sqinsh.friendlist.update";

    /**
     * Broadcast action sent after a removal; both the "username" and "hardware_id" extras carry
     * the removed id.
     */
    public static String sqinsh_friend_removed = "sqinsh.friend.removed";

    /**
     * Broadcast action sent after a friend is added; the extras carry that friend's username and
     * hardware id.
     */
    public static String sqinsh_friend_added_toast = "sqinsh.friend.addedmsg";

    /**
     * Created lazily by getInstatnce and kept for the life of the process, together with the first
     * Context passed in.
     */
    private static SqinshFriends mSingleInstance = null;

    /**
     * Entries are JSON objects keyed by hardware_id, username, profile_pic and gps_status. Removal
     * and server sync replace the array reference rather than editing it in place.
     */
    private JSONArray mFriendsList = new JSONArray();

    private Context mContext = null;

    private SqinshFriends(Context context) {
        this.mContext = context;
        // Loading here means the instance never starts out with an empty list while a saved file
        // exists.
        loadSavedFriendsList();
    }

    /**
     * Get single instance of the this class
     */
    public synchronized static SqinshFriends getInstatnce(Context context) {
        // Synchronized so that concurrent first calls cannot create two instances; later calls
        // ignore their context argument.
        if (mSingleInstance == null) {
            mSingleInstance = new SqinshFriends(context);
        }
        return mSingleInstance;
    }

    public synchronized JSONArray getSavedFriendsList(){
        JSONArray array = null;
        try {
            // Round-tripping through text gives callers a deep copy, so they cannot change the
            // shared array. The method returns null if that parse fails.
            array = new JSONArray(mFriendsList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Remote part :: add to list
     */
    public void addFriend(String friend_id, String friend_name, String friend_profile_pic, String gpsStatus) {

        try {
            Uri.Builder b = Uri.parse("https://webservice.example/Friends_Webservice/index.php/webservice?").buildUpon();
            b.appendQueryParameter("method", "addFriend");
            b.appendQueryParameter("user_hardware_id", DataStore.mMyHardwareId);
            b.appendQueryParameter("friend_hardware_id", friend_id);
            b.appendQueryParameter("version", Util.getAppVersion(mContext));
            b.appendQueryParameter("secret", DataStore.Secret_key);

            final String url = b.build().toString();
            // The request runs off the caller's thread, and the method returns before any reply
            // arrives.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String strResult = SqinshFriends.this.callHTTPWebCall(url);
                        if (strResult != null) {
                            // A missing "error" key defaults to 1, so only an explicit 0 counts as
                            // success; any other reply leaves the list untouched.
                            int error = new JSONObject(strResult).optInt("error", 1);
                            if (error == 0) {
                                // The stored record is built from the caller's arguments, not from
                                // the server reply.
                                JSONObject newFriend = new JSONObject();
                                try {
                                    newFriend.put("hardware_id", friend_id);
                                    newFriend.put("profile_pic", friend_profile_pic);
                                    newFriend.put("username", friend_name);
                                    newFriend.put("gps_status", gpsStatus);
                                    saveToFriendsList(newFriend);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without checking for an existing entry, so adding the same id twice yields two
     * entries. The append, file write and broadcast all happen under the instance lock.
     */
    private synchronized void saveToFriendsList(JSONObject newFriend) {
        mFriendsList.put(newFriend);
        saveFriendsList();
        sendLocalbroadcastEventMessage(sqinsh_friend_added_toast, newFriend.optString("username", ""), newFriend.optString("hardware_id", ""));
    }

    public void removeFriend(final String friend_id) {

        try {
            Uri.Builder b = Uri.parse("https://webservice.example/Friends_Webservice/index.php/webservice?").buildUpon();
            b.appendQueryParameter("method", "removeFriend");
            b.appendQueryParameter("version", Util.getAppVersion(mContext));
            b.appendQueryParameter("user_hardware_id", DataStore.mMyHardwareId);
            b.appendQueryParameter("friend_hardware_id", friend_id);
            b.appendQueryParameter("secret", DataStore.Secret_key);

            final String url = b.build().toString();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String strResult = SqinshFriends.this.callHTTPWebCall(url);
                        // Uses the same success rule as addFriend: a null reply or a non-zero or
                        // missing error code changes nothing.
                        if (strResult != null && new JSONObject(strResult).optInt("error", 1) == 0) {
                            removeFriendFromList(friend_id);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void removeFriendFromList(String friend_id) {
        try {
            JSONObject jobj = null;
            // Copies every entry whose hardware_id differs, so all duplicates of the id are
            // dropped. For example, [A, B, A] with A removed becomes [B].
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < mFriendsList.length(); i++) {
                jobj = mFriendsList.getJSONObject(i);
                if (!jobj.optString("hardware_id", "").equals(friend_id)) {
                    jArray.put(jobj);
                }
            }
            // The list is swapped only after the loop, so if any element is not an object, the
            // exception skips this line and both the list and the file stay unchanged.
            mFriendsList = jArray;
            saveFriendsList();
            sendLocalbroadcastEventMessage(sqinsh_friend_removed, friend_id, friend_id);
        } catch (Exception e) {
        }
    }

    public void getFriendListFromServer(){

        try {
            Uri.Builder b = Uri.parse("https://webservice.example/Friends_Webservice/index.php/webservice?").buildUpon();
            b.appendQueryParameter("method", "getfriendsList");
            b.appendQueryParameter("hardware_id", DataStore.mMyHardwareId);
            b.appendQueryParameter("version", Util.getAppVersion(mContext));
            b.appendQueryParameter("secret", DataStore.Secret_key);

            final String url = b.build().toString();

            new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        String result = SqinshFriends.this.callHTTPWebCall(url);
                        // A null result means callHTTPWebCall already caught and logged a failure.
                        if(result != null){
                            JSONObject mResult = new JSONObject(result);
                            processFriendsList(mResult);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
        }

    }

    private synchronized void processFriendsList(JSONObject mResult){
        // optJSONArray gives null when "result" is missing or is not an array; then nothing is
        // replaced, saved or broadcast.
        JSONArray jArray = mResult.optJSONArray("result");
        if(jArray != null){
            mFriendsList = jArray;
            saveFriendsList();
            sendLocalbroadcastEventMessage(sqinsh_friendlist_update,"","");
        }
    }

    /**
     * Does a linear scan of the current array, without taking the lock; optJSONObject returns null
     * for entries that are not objects, and those entries are skipped.
     */
    public boolean isFriend(String friend_id) {
        if (mFriendsList != null) {
            for (int i = 0; i < mFriendsList.length(); i++) {
                JSONObject jobj = mFriendsList.optJSONObject(i);
                if (jobj != null && jobj.optString("hardware_id", "").equals(friend_id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the internal array itself, not a copy. A missing file resets the list to empty. On
     * any read or parse error, the previous list is kept and returned.
     */
    public synchronized JSONArray loadSavedFriendsList()  {
        try {
            File rooDir = mContext.getDir("Sqinsh", Context.MODE_PRIVATE);
            File file = new File(rooDir, "FriendsList");

            if (file != null && file.exists()) {
                FileInputStream fileIn = new FileInputStream(file);
                try {
                    ObjectInputStream objectIn = new ObjectInputStream(fileIn);
                    // The file holds a single serialized String, as written by saveFriendsList, so
                    // the cast matches that format.
                    String data = (String) objectIn.readObject();
                    mFriendsList = new JSONArray(data);
                    objectIn.close();
                } finally {
                    // The finally block closes the file stream even when readObject or the JSON
                    // parse throws.
                    fileIn.close();
                }
            } else {
                mFriendsList = new JSONArray();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mFriendsList;
    }

    /**
     * Rewrites the whole list as one serialized String. Errors are only logged, so the file can
     * fall behind the in-memory list.
     */
    private synchronized void saveFriendsList() {
        try {
            File rooDir = mContext.getDir("Sqinsh", Context.MODE_PRIVATE);
            File file = new File(rooDir, "FriendsList");
            // Opening the stream this way truncates any previous content before the write.
            FileOutputStream fileOut = new FileOutputStream(file);
            try {
                ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
                objectOut.writeObject(mFriendsList.toString());
                objectOut.close();
            } finally {
                fileOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts with every parameter in the query string and no body. A new client is created per
     * call, with 10-second connect and read timeouts. Every exception is caught inside, so the
     * method returns null on failure instead of throwing what its signature declares.
     */
    public String callHTTPWebCall(String url) throws ClientProtocolException, IOException {
        String str = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            // Setting Timeout Parameters
            int timeoutConnection = 10000;
            httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeoutConnection);
            int timeoutSocket = 10000;
            httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, timeoutSocket);

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // The body is read whatever the HTTP status, so an error page comes back as text and
            // then fails JSON parsing in the callers.
            str = EntityUtils.toString(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * The event name is used as the intent action; receivers registered with LocalBroadcastManager
     * for that action get it within this app's process.
     */
    private void sendLocalbroadcastEventMessage(String eventName, String friendName, String friendsDeviceId) {
        Intent intent = new Intent(eventName);
        intent.putExtra("username", friendName);
        intent.putExtra("hardware_id", friendsDeviceId);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
