/*
 * Base activity for the app's screens. In onCreate it sets up the image loader, the data store,
 * preferences and a web-service handler, and registers itself as the push, web-reply and
 * image-cache callback. It also listens for picture-of-the-moment upload broadcasts from onCreate
 * until onDestroy; chat and friend broadcasts are heard only between
 * registerForLocalBroadcastEvents and unregisterLocalBroadcastEvents, which subclasses call. Web
 * replies go through onDataQueryDownloadComplete into handleWebserviceSuccessCase, which branches
 * on the reply's "method" field and stores results in shared preferences or DataStore. It also
 * builds the sliding menu and runs a pick-then-crop image flow across two onActivityResult calls,
 * keeping state in fields between them.
 */
package com.ta.sqinsh;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ta.pom.POMHandler;
import com.ta.utilities.BadgeView;
import com.ta.utilities.DataStore;
import com.ta.utilities.GPS;
import com.ta.utilities.ImageCache;
import com.ta.utilities.ImageCacheInterface;
import com.ta.utilities.LocationBroadcaster;
import com.ta.utilities.NetworkUtils;
import com.ta.utilities.OnSwipeTouchListener;
import com.ta.utilities.PushNotificationListenerInterface;
import com.ta.utilities.SqinshFriends;
import com.ta.utilities.WebInterface;
import com.ta.utilities.WebServiceHandler;
import com.caltelix.chat.SqinshChat;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the push, web-reply and image-cache callback interfaces, so every subclass gets the
 * same callbacks. Subclasses change behaviour by overriding the protected hooks, several of which
 * are empty here.
 */
public class BaseActivity extends FragmentActivity implements PushNotificationListenerInterface, WebInterface, ImageCacheInterface {

    /**
     * Stays null until addMenu runs, so code that uses the menu needs addMenu to have been called
     * first.
     */
    protected SlidingMenu mMenu = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, so upload events are heard for the
     * whole life of the activity.
     */
    private BroadcastReceiver mPOMUpdateBroadcastReceiver;
    /**
     * Holds the most recently shown retry toast; the Retry click dismisses whatever this field
     * refers to at click time.
     */
    private SuperActivityToast mSuperActivityToast;
    /**
     * Request codes that onActivityResult uses to tell the picker result from the crop result.
     */
    final int PICK_IMAGE = 1;
    final int PIC_CROP = 2;
    int CAMERA_REQUEST = 0, GALLERY_PICTURE = 1;
    /**
     * Image chosen in the picker, or the camera output file when the picker returned no data;
     * performCrop uses it as the crop input.
     */
    Uri mUserPickedImageUri;
    WebServiceHandler objWebServiceHandler;
    /**
     * Location read from the picked image's EXIF between the pick and crop results; it is written
     * into the cropped file and then cleared.
     */
    LatLng mLatlngFromImage;
    /**
     * These paths carry state from one startActivityForResult round-trip to the next. An empty
     * string means no such file was prepared, and the cancel branch of onActivityResult checks for
     * that.
     */
    private String mTempPicPathFromCamera = "", mPickAndCropImageFilePrefix = "", mTempCroppedImage = "";
    /**
     * Edge length in pixels of the square crop output; pickAndCropImage overwrites the 512 default
     * before each flow.
     */
    private int mnCropImageOutputSize = 512;

    /**
     * Progress dialog that subclasses may set; it is dismissed on a null web reply or on a web
     * error.
     */
    ProgressDialog dialog;
    File file;
    protected String NETWORK_ISSUE_ERR_MSG = "It looks like you've lost connection to " + "the server. Please check that you have a working network connection " + "and try again.";
    SharedPreferences.Editor mEditor;

    /**
     * Runs on every return to the foreground. It warns when there is no network and switches
     * tracking off when location is unavailable.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {

            Toast.makeText(getBaseContext(), NETWORK_ISSUE_ERR_MSG, Toast.LENGTH_SHORT).show();
        }

        // getSystemWideLocationServiceStatus also returns false while DataStore holds a zero
        // coordinate, so tracking is switched off until a position exists.
        // updateGPSTrackingButton(0) also saves the value and reports it to the server.
        if (!getSystemWideLocationServiceStatus()) {
            updateGPSTrackingButton(0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting a window feature has to happen before content is set, so subclasses must call
        // setContentView after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // The shared ImageLoader is initialised again on each activity creation, using a default
        // configuration.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        ImageLoader.getInstance().init(config);

        // The returned instance is discarded; the call is made only for what getInstance does with
        // this context.
        DataStore.getInstance(this);

        // Cached for getGPSstatus, which reads "GpsStatus" from the same default preferences that
        // updateGPSTrackingButton writes.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The device's ANDROID_ID serves as the hardware id; a getUserDetails reply is accepted
        // only when its "hardware_id" matches this value.
        DataStore.mMyHardwareId = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Hands this activity to GCMIntentService as the push handler, whose callback is
        // onReceivedPushNotification.
        GCMIntentService.setPushNotificationHandler(this);

        // The activity is passed both as context and as WebInterface listener, which ties replies
        // to onDataQueryDownloadComplete and onDataQueryDownloadError.
        objWebServiceHandler = new WebServiceHandler(this, this);

        // This is to make sure that image cache object is truly a signleton
        ImageCache.getInstance(this);
        // The static callback is overwritten each time an activity is created, so the newest one
        // receives onImageDownloadComplete.
        ImageCache.callback = BaseActivity.this;

        // Created here but registered only by registerForLocalBroadcastEvents; both receivers pass
        // every intent to the same dispatcher.
        mNewChatBroadcast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                onReceiveLocalbroadcastEvent(intent);

            }

        };

        // POM registartion
        mPOMUpdateBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                onReceiveLocalbroadcastEvent(intent);

            }

        };

        // Covers only the three upload outcomes. New-POM messages go through the other filter.
        IntentFilter filterForPOMUpdates = new IntentFilter();

        filterForPOMUpdates.addAction(POMHandler.sqinsh_pom_upload_failed_message);
        filterForPOMUpdates.addAction(POMHandler.sqinsh_pom_upload_complete_message);
        filterForPOMUpdates.addAction(POMHandler.sqinsh_pom_upload_progress_message);

        LocalBroadcastManager.getInstance(this).registerReceiver(mPOMUpdateBroadcastReceiver, filterForPOMUpdates);

    }

    @Override
    protected void onDestroy() {

        // Toasts are cancelled first so none outlives the activity. The chat receiver is left to
        // unregisterLocalBroadcastEvents.
        SuperActivityToast.cancelAllSuperActivityToasts();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPOMUpdateBroadcastReceiver);

        super.onDestroy();
    }

    BroadcastReceiver mNewChatBroadcast;

    /**
     * Registers the chat, friend, user-list and new-POM actions on mNewChatBroadcast; each call
     * should be matched by one unregisterLocalBroadcastEvents call.
     */
    public void registerForLocalBroadcastEvents() {

        IntentFilter filterRefreshUpdate = new IntentFilter();

        filterRefreshUpdate.addAction(SqinshFriends.sqinsh_friend_added_toast);

        filterRefreshUpdate.addAction(SqinshChat.sqinsh_new_chat_message);
        filterRefreshUpdate.addAction(SqinshChat.sqinsh_chat_updated);
        filterRefreshUpdate.addAction(SqinshChat.sqinsh_chat_sent_message);
        filterRefreshUpdate.addAction(SqinshFriends.sqinsh_friendlist_update);

        filterRefreshUpdate.addAction(DataStore.EVENT_USER_LIST_UPDATED);

        filterRefreshUpdate.addAction(POMHandler.sqinsh_new_pom_message);

        LocalBroadcastManager.getInstance(this).registerReceiver(mNewChatBroadcast, filterRefreshUpdate);

    }

    /**
     * New or updated chats refresh the badge; upload success and failure go to their handlers.
     * Other registered actions, such as friend-list updates, do nothing here unless a subclass
     * overrides this method.
     */
    public void onReceiveLocalbroadcastEvent(Intent intent) {

        if (SqinshChat.sqinsh_new_chat_message.equals(intent.getAction()) || SqinshChat.sqinsh_chat_updated.equals(intent.getAction())) {

            updateChatCount();

        } else if (POMHandler.sqinsh_pom_upload_complete_message.equals(intent.getAction())) {

            handlePOMUploadSucess();

        } else if (POMHandler.sqinsh_pom_upload_failed_message.equals(intent.getAction())) {

            // The system notification is posted only when the app is in the background; in the
            // foreground the retry toast from handlePOMUploadFailure is used instead.
            if (!GCMIntentService.isAppOnForeground(BaseActivity.this)) {

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseActivity.this);

                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

                mBuilder.setAutoCancel(true);

                mBuilder.setWhen(System.currentTimeMillis());

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                mBuilder.setSound(soundUri);

                mBuilder.setSmallIcon(R.drawable.ic_app_small);

                mBuilder.setContentTitle("Sqinsh");
                mBuilder.setContentText("Failed to upload picture of the moment");
                mBuilder.setTicker("Failed to upload picture of the moment");

                Intent resultIntent = new Intent(BaseActivity.this, MapActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                resultIntent.setAction(intent.getAction());
                // Copying the broadcast's extras, including "value" and "caption", lets
                // MapActivity see the same upload data when it is opened from the notification.
                resultIntent.putExtras(intent);

                // With FLAG_UPDATE_CURRENT, a matching pending intent that already exists gets its
                // extras replaced rather than a new one being created.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(pendingIntent);

                final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Uses the same notification id as the success case, so a later upload result
                // replaces the earlier notification.
                mNotificationManager.notify(POMHandler.NOTIFICATION_ID_POM, mBuilder.build());

            }

            // Called whether or not a notification was posted; the handler itself checks whether
            // the app is in the foreground.
            handlePOMUploadFailure(intent);

        }

    }

    // Allow derived classes to implement

    protected void handlePOMUploadFailure(Intent intent) {

        // Shows a retry toast only in the foreground. The failed file path comes from the "value"
        // extra; if it is empty, no toast is shown because there is nothing to retry.
        if (GCMIntentService.isAppOnForeground(BaseActivity.this)) {

            final String pomFilePath = intent.getExtras().getString("value", "");

            final String pomCaption = intent.getExtras().getString("caption", "");

            if (!pomFilePath.isEmpty()) {

                OnClickWrapper onClickWrapper = new OnClickWrapper("Retry", new SuperToast.OnClickListener() {

                    @Override
                    public void onClick(View view, Parcelable token) {

                        mSuperActivityToast.dismiss();

                        // Retrying uploads the same file and caption again; the outcome comes back
                        // as a new broadcast.
                        POMHandler.getInstance(BaseActivity.this).uploadPOM(pomFilePath, pomCaption);

                    }

                });

                mSuperActivityToast = new SuperActivityToast(BaseActivity.this, SuperToast.Type.BUTTON);
                mSuperActivityToast.setDuration(SuperToast.Duration.EXTRA_LONG);
                mSuperActivityToast.setText("Failed to upload picture of the moment.");
                mSuperActivityToast.setButtonIcon(SuperToast.Icon.Dark.REDO, "Retry");
                mSuperActivityToast.setOnClickWrapper(new OnClickWrapper("Retry", onClickWrapper));
                mSuperActivityToast.setBackground(SuperToast.Background.RED);
                mSuperActivityToast.setTextSize(SuperToast.TextSize.MEDIUM);
                mSuperActivityToast.setTextColor(Color.WHITE);
                mSuperActivityToast.setTouchToDismiss(true);
                mSuperActivityToast.show();

            }

        }

    }

    /**
     * Posts a notification only when the app is in the background; a foreground success shows
     * nothing unless a subclass overrides this.
     */
    protected void handlePOMUploadSucess() {

        if (!GCMIntentService.isAppOnForeground(BaseActivity.this)) {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseActivity.this);

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

            mBuilder.setAutoCancel(true);

            mBuilder.setWhen(System.currentTimeMillis());

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            mBuilder.setSound(soundUri);

            mBuilder.setSmallIcon(R.drawable.ic_app_small);

            mBuilder.setContentTitle("Sqinsh");
            mBuilder.setContentText("Picture of the moment uploaded successfully");
            mBuilder.setTicker("Picture of the moment uploaded successfully");

            Intent resultIntent = new Intent(BaseActivity.this, MapActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);

            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(POMHandler.NOTIFICATION_ID_POM, mBuilder.build());

        }

    }

    /**
     * Counterpart of registerForLocalBroadcastEvents; it removes only the chat and friend
     * receiver.
     */
    public void unregisterLocalBroadcastEvents() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewChatBroadcast);

    }

    /**
     * A null result only dismisses the dialog. Otherwise the branch is chosen by the "method"
     * field, and most branches also require "error" to be "0". optString turns a numeric 0 into
     * "0", so a number or a string both match.
     */
    protected void handleWebserviceSuccessCase(JSONObject result) {

        if (result == null) {

            if (dialog != null) dialog.dismiss();

        } else {

            try {
                if (result.optString("method", "").equals("getUserDetails") && result.optString("error", "").equals("0")) {

                    JSONArray userDetails = result.optJSONArray("result");

                    if (userDetails != null) {

                        JSONObject userDetail = userDetails.optJSONObject(0);

                        // Only the first entry is used, and only when it belongs to this device;
                        // replies about another hardware id are ignored.
                        if (userDetail != null && DataStore.mMyHardwareId.equals(userDetail.optString("hardware_id", ""))) {

                            String name = userDetail.optString("username", "Unknown");
                            String profile_pic = userDetail.optString("profile_pic", "");

                            // Saves the name, picture URL and user id; the picture falls back to
                            // an empty string and the name to "Unknown".
                            DataStore.saveUserDetailstoSharedPreference(BaseActivity.this, name, profile_pic, userDetail.optString("user_id", ""));

                            // Cache profile pics immediately after saving
                            ImageCache.getImage(DataStore.mMyProfilePicUrl);
                            ImageCache.getImage(DataStore.mMyProfilePicUrlMedium);

                        }

                    }

                } else if (result.optString("method", "").equals("getnearestUsers")) {

                    // The result array is passed on as is, including null when "result" is
                    // missing.
                    if ("0".equals(result.optString("error", ""))) {

                        DataStore.saveNearestPlayerDetails(getApplicationContext(), result.optJSONArray("result"));

                    }

                } else if (result.optString("method", "").equals("getGPSStatus") && result.optString("error", "").equals("0")) {

                    // getJSONObject and getInt throw JSONException when "result" is not an object
                    // or "status" is missing or not numeric; the exception is caught below.
                    int status = result.getJSONObject("result").getInt("status");

                    // Applying the server's value also sends it back through setGPSStatus inside
                    // updateGPSTrackingButton.
                    updateGPSTrackingButton(status);

                } else if (result.optString("method", "").equals("getVisibility") && result.optString("error", "").equals("0")) {

                    JSONObject res = result.optJSONObject("result");

                    if (res != null) {

                        // A missing "visibility" is read as 0, which saveVisibility stores as
                        // "all".
                        int nVisibilty = res.optInt("visibility", 0);

                        saveVisibility(nVisibilty);

                    }

                }

            } catch (JSONException e) {

                // A malformed reply is only logged; nothing is saved and the error hook is not
                // called.
                e.printStackTrace();
            }

        }

    }

    /**
     * Maps 1 to "friends" and 0 to "all" under "seeMapStatus"; any other value leaves the stored
     * preference unchanged.
     */
    protected void saveVisibility(int nVisibilty) {

        if (1 == nVisibilty) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            SharedPreferences.Editor sharedEdit = sharedPref.edit();
            sharedEdit.putString("seeMapStatus", "friends");
            sharedEdit.commit();

        } else if (nVisibilty == 0) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            SharedPreferences.Editor sharedEdit = sharedPref.edit();
            sharedEdit.putString("seeMapStatus", "all");
            sharedEdit.commit();

        }

    }

    /**
     * Saves the status, updates the header icon when the layout has one, starts
     * LocationBroadcaster for status 1, and reports the status to the server. Status 0 changes the
     * icon but does not stop the service here.
     */
    protected void updateGPSTrackingButton(int nStatus) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor sharedEdit = sharedPref.edit();
        sharedEdit.putInt("GpsStatus", nStatus);
        sharedEdit.commit();

        ImageView gpsButton = (ImageView) findViewById(R.id.header_iv_gps_tracking);

        if (gpsButton != null) {

            if (nStatus == 1) {

                gpsButton.setBackgroundResource(R.drawable.btn_visible);

                startService(new Intent(BaseActivity.this, LocationBroadcaster.class));

            } else {

                gpsButton.setBackgroundResource(R.drawable.btn_invisible);

            }
        }

        // The server is updated even on screens without the header button.
        objWebServiceHandler.setGPSStatus(getApplicationContext(), nStatus);

    }

    /**
     * Empty hook for subclasses, called after the dialog is dismissed on a web error.
     */
    protected void handleWebserviceErrorCase() {

    }

    /**
     * Hides the keyboard only when the input method is accepting text, using the window token of
     * the focused view.
     */
    private void closeSoftKeyBoard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isAcceptingText()) {

            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

    }

    /**
     * Needs the header_menu_layout view in the current layout, so call it after setContentView.
     * The menu slides in from the left, can be swiped open anywhere on screen, and uses
     * activity_menu as its content.
     */
    protected void addMenu() {

        mMenu = new SlidingMenu(getApplicationContext());

        mMenu.setMode(SlidingMenu.LEFT);
        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        mMenu.setFadeDegree(0.35f);
        mMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mMenu.setMenu(R.layout.activity_menu);

        mMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {

                // The picture is refreshed on each opening, sized to the ImageView's measured
                // width once the menu has been laid out.
                ImageView profilePic = (ImageView) mMenu.getMenu().findViewById(R.id.sliding_iv_profile_pic);

                DataStore.setMyProfilePicWithoutBorder(mMenu.getMenu().getContext(), profilePic.getMeasuredWidth(), profilePic);

            }

        });

        // These rows use the swipe listener's onItemClick as their tap handler instead of a click
        // listener.
        mMenu.getMenu().findViewById(R.id.profileLayout).setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {

            public void onItemClick(View view) {

                openProfileScreen();

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_screen_message_layout).setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {

            public void onItemClick(View view) {

                openChatScreen();

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_screen_friends_layout).setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {

            public void onItemClick(View view) {

                openfriendScreen();

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_screen_map_layout).setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {

            public void onItemClick(View view) {

                openMapScreen();

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_screen_settings_layout).setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {

            public void onItemClick(View view) {

                openSettingScreen();

            }

        });

        findViewById(R.id.header_menu_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The keyboard is closed before the menu is shown so it does not cover the menu.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        closeSoftKeyBoard();

                        mMenu.showMenu();

                    }

                });

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_about).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openAboutScreen();

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_privacy_policy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openPrivacyPolicyScreen();

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_license).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openLicenseScreen();

            }

        });

        mMenu.getMenu().findViewById(R.id.menu_terms_of_use).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openTermsOfUseScreen();

            }

        });

    }

    /**
     * Starts the friend list with a fade and finishes this activity, so menu navigation replaces
     * the current screen rather than stacking on it.
     */
    protected void openfriendScreen() {

        Intent i = new Intent(this, FriendListActivity.class);

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    protected void openMapScreen() {

        Intent i = new Intent(this, MapActivity.class);

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();

    }

    protected void openProfileScreen() {

        Intent i = new Intent(this, ProfileActivity.class);

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    protected void openChatScreen() {

        Intent i = new Intent(this, ChatListActivity.class);

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();

    }

    /**
     * The about, licence, privacy and terms screens open WebActivity with a "url" and "heading"
     * extra and do not finish this activity, which stays underneath.
     */
    protected void openAboutScreen() {

        Intent i = new Intent(this, WebActivity.class);

        i.putExtra("url", getResources().getString(R.string.about_web_link));
        i.putExtra("heading", "About");

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    protected void openLicenseScreen() {

        Intent i = new Intent(this, WebActivity.class);

        i.putExtra("url", getResources().getString(R.string.licenses_web_link));
        i.putExtra("heading", "Licences");

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    protected void openPrivacyPolicyScreen() {

        Intent i = new Intent(this, WebActivity.class);

        i.putExtra("url", getResources().getString(R.string.privacy_policy_web_link));
        i.putExtra("heading", "Privacy Policy");

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    protected void openTermsOfUseScreen() {

        Intent i = new Intent(this, WebActivity.class);

        i.putExtra("url", getResources().getString(R.string.terms_of_use_web_link));
        i.putExtra("heading", "Terms of Use");

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Like the other main menu targets, it finishes the current screen after starting settings.
     */
    protected void openSettingScreen() {

        Intent i = new Intent(this, SettingsActivity.class);

        startActivity(i);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    /**
     * Left empty, so the back key does nothing in any subclass that does not override this.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * runOnUiThread ensures handlePushNotification runs on the UI thread whichever thread delivers
     * the push.
     */
    @Override
    public void onReceivedPushNotification(final Intent msgIntent) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                handlePushNotification(msgIntent);

            }

        });

    }

    @Override
    public void onDataQueryDownloadComplete(JSONObject result) {

        handleWebserviceSuccessCase(result);

    }

    /**
     * The exception is not used; the dialog is dismissed only if it is showing, and then the
     * subclass hook runs.
     */
    @Override
    public void onDataQueryDownloadError(Exception e) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        handleWebserviceErrorCase();

    }

    protected void handlePushNotification(Intent msg) {

        // A missing "messagetype" becomes -1 and goes to the default branch. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        int typeOfMessage = Integer.valueOf(msg.getExtras().getString("messagetype", "-1"));

        switch (typeOfMessage) {

            // Only new-chat pushes are handled here; subclasses can override this method to handle
            // other types.
            case DataStore.PUSH_NOTIFICATION_MSG_TYPE_NEW_CHAT:

                SqinshChat.getInstance(getApplicationContext()).refreshChat();

                break;

            default:
                break;

        }
    }

    /**
     * Shows a dark Holo alert titled "Sqinsh" whose single OK button closes it.
     */
    public void showMessage(String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        alertDialog.setTitle("Sqinsh");

        alertDialog.setMessage(message);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * In the foreground, MapActivity is brought forward with REORDER_TO_FRONT, which reuses a
     * running instance. This activity is finished whether or not the app is in the foreground.
     */
    protected void moveToHomeScreen() {

        if (GCMIntentService.isAppOnForeground(this)) {

            Intent homeScreen = new Intent(BaseActivity.this, MapActivity.class);
            homeScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(homeScreen);

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        }

        finish();

    }

    /**
     * Forwards the ImageCache callback to a hook that subclasses override.
     */
    @Override
    public void onImageDownloadComplete(String url) {

        imageDownloadComplete(url);

    }

    protected void imageDownloadComplete(String url) {

    }

    /**
     * Needs both header views in the layout; findViewById returning null here would throw.
     */
    protected void hideHeaderContent() {

        findViewById(R.id.header_iv_chat_notification).setVisibility(View.INVISIBLE);
        findViewById(R.id.header_iv_gps_tracking).setVisibility(View.INVISIBLE);

    }

    /**
     * Hides the menu icon as well as the two icons hidden by hideHeaderContent.
     */
    protected void hideMenuContent() {

        findViewById(R.id.header_iv_chat_notification).setVisibility(View.INVISIBLE);
        findViewById(R.id.header_iv_gps_tracking).setVisibility(View.INVISIBLE);
        findViewById(R.id.header_iv_menu).setVisibility(View.INVISIBLE);

    }

    SharedPreferences prefs;

    /**
     * Defaults to 1, so tracking counts as on until a status has been stored.
     */
    protected boolean getGPSstatus() {

        int status = prefs.getInt("GpsStatus", 1);

        return status == 1 ? true : false;
    }

    /**
     * Returns false when there is no location manager, when the GPS and network providers are both
     * off, or when either DataStore coordinate is exactly 0, for example latitude 0.0 before the
     * first fix.
     */
    protected boolean getSystemWideLocationServiceStatus() {

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (locationManager == null || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) || (DataStore.mMyLatitude == 0 || DataStore.mMyLongitude == 0)) {

            return false;
        } else {

            return true;

        }

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Location reporting is disabled before the Flurry session starts; the session ends in
        // onStop.
        FlurryAgent.setReportLocation(false);

        FlurryAgent.onStartSession(this, DataStore.FLURRY_API_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Updates the header badge with the unread count. A count of zero hides the badge and cancels
     * the chat notification through GCMIntentService.
     */
    protected void updateChatCount() {

        int nCount = SqinshChat.getInstance(this).getUnReadChatCount();

        BadgeView chatCount = (BadgeView) findViewById(R.id.chatCount_Textview);

        if (chatCount != null) {

            chatCount.setText(String.valueOf(nCount));

            if (nCount > 0) {
                chatCount.setVisibility(View.VISIBLE);

            } else {
                chatCount.setVisibility(View.INVISIBLE);

                GCMIntentService.cancelNotfication(getApplicationContext());

            }

        }

    }

    /**
     * Toggles tracking using the stored status: a stored 1, or nothing stored, sends 0; a stored 0
     * sends 1. When location is unavailable it shows a prompt and changes nothing.
     */
    protected void onGPSButtonClick() {

        if (!getSystemWideLocationServiceStatus()) {

            showMessage("Please enable the location access service from Android settings option.");

        } else {

            boolean status = getGPSstatus();

            if (status) {

                updateGPSTrackingButton(0);

            } else {

                updateGPSTrackingButton(1);
            }

        }

    }

    /**
     * Opens a chooser for a gallery pick, adding a camera capture option when some app handles
     * ACTION_IMAGE_CAPTURE. The prefix and size are kept in fields for performCrop and the
     * PIC_CROP step, and the prefix also names the crop files.
     */
    protected void pickAndCropImage(String imageFilePrefix, String pickerTitle, int nOutputImageSize) {

        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_PICK);

        mPickAndCropImageFilePrefix = imageFilePrefix;
        mnCropImageOutputSize = nOutputImageSize;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File rootDir = new File(Environment.getExternalStorageDirectory(), "/com.ta.sqinsh/images/");

            rootDir.mkdirs();

            UUID idOne = UUID.randomUUID();

            // A random UUID keeps each capture file unique; with prefix "avatar" the file is
            // "<uuid>_avatar.jpg" under com.ta.sqinsh/images on external storage.
            File mTempPictureFromCamera = new File(rootDir, idOne.toString() + "_" + imageFilePrefix + ".jpg");

            mTempPicPathFromCamera = mTempPictureFromCamera.getAbsolutePath();

            if (mTempPictureFromCamera.exists()) {

                mTempPictureFromCamera.delete();
            }

            try {

                // The capture file is created empty in advance; if this fails, the error is only
                // logged and the flow continues.
                mTempPictureFromCamera.createNewFile();

            } catch (IOException e1) {

                e1.printStackTrace();
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPictureFromCamera));
        }

        Intent chooserIntent = Intent.createChooser(pickIntent, pickerTitle);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        }

        // The result comes back to onActivityResult under PICK_IMAGE, whichever option the user
        // chose.
        startActivityForResult(chooserIntent, PICK_IMAGE);

    }

    /**
     * Empty hook that gets the absolute path of the final cropped file once the crop step
     * succeeds.
     */
    protected void onImageCropSuccess(String croppedImageFilePath) {

    }

    /**
     * Both steps share this method. PICK_IMAGE reads the location and starts the crop; PIC_CROP
     * moves the output into private storage, restores the location and calls the hook. Any result
     * other than OK deletes the temporary files.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            if (requestCode == PICK_IMAGE) {

                // A null data intent is taken to mean the camera wrote to the file prepared in
                // pickAndCropImage.
                if (data != null) {
                    mUserPickedImageUri = data.getData();

                } else {
                    mUserPickedImageUri = Uri.fromFile(new File(mTempPicPathFromCamera));

                }

                // getImageMetadata catches every exception, so a path that cannot be resolved just
                // gives no location instead of stopping the crop.
                String path = getRealPathFromURI(getApplicationContext(), mUserPickedImageUri);

                mLatlngFromImage = getImageMetadata(path);

                performCrop();

            } else if (requestCode == PIC_CROP) {

                final File tempCroppedImageFile = new File(mTempCroppedImage);

                // Stored in the private "temp_images" directory under a fixed per-prefix name, so
                // repeating the flow with the same prefix overwrites the earlier crop.
                final File croppedFile = new File(getDir("temp_images", MODE_PRIVATE), "cropped_image_" + mPickAndCropImageFilePrefix + ".JPEG");

                try {

                    if (croppedFile.exists()) croppedFile.delete();

                    // FileUtils.moveFile refuses an existing destination, which is why the old
                    // file is deleted first. On IOException the hook is not called.
                    FileUtils.moveFile(tempCroppedImageFile, croppedFile);

                    // delete the temp file

                    tempCroppedImageFile.delete();

                    // Writes the location from the original image into the cropped file, then
                    // clears it so a later crop does not inherit it.
                    if (mLatlngFromImage != null) {

                        MarkGeoTagImage(croppedFile.getAbsolutePath(), mLatlngFromImage);

                        mLatlngFromImage = null;
                    }

                    // Posting to a Handler created on this thread runs the hook after
                    // onActivityResult has returned.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {

                            onImageCropSuccess(croppedFile.getAbsolutePath());
                        }
                    };

                    handler.post(runnable);

                } catch (IOException e) {

                    e.printStackTrace();
                }

                // The camera capture is deleted after the crop step, whether or not the move
                // succeeded.
                File tempImageFromCamera = new File(mTempPicPathFromCamera);

                if (tempImageFromCamera.exists()) {

                    tempImageFromCamera.delete();

                }

            }

        } else {
            // cleanup
            if (!mTempCroppedImage.isEmpty()) {

                File tempCroppedImage = new File(mTempCroppedImage);

                if (tempCroppedImage.exists()) {

                    tempCroppedImage.delete();

                }

            }

            // On cancel or failure, whichever temporary files were prepared are removed; empty
            // paths are skipped.
            if (!mTempPicPathFromCamera.isEmpty()) {

                File tempImageFromCamera = new File(mTempPicPathFromCamera);

                if (tempImageFromCamera.exists()) {

                    tempImageFromCamera.delete();

                }

            }

        }

    }

    /**
     * Starts a square crop (aspect 1:1, output mnCropImageOutputSize on each side) through the
     * "com.android.camera.action.CROP" action. Any exception, such as no app handling the action,
     * is only logged, and the flow ends without onImageCropSuccess.
     */
    private void performCrop() {

        try {

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(mUserPickedImageUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", mnCropImageOutputSize);
            cropIntent.putExtra("outputY", mnCropImageOutputSize);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("scaleUpIfNeeded", true);

            File rootDir = new File(Environment.getExternalStorageDirectory(), "/com.ta.sqinsh/images/");

            // The crop output goes to external storage under a per-prefix name, and its path is
            // kept for the PIC_CROP branch to move.
            File tempCropFile = new File(rootDir, "temp_cropped_pic_" + mPickAndCropImageFilePrefix + ".jpg");

            mTempCroppedImage = tempCropFile.getAbsolutePath();

            if (tempCropFile.exists()) tempCropFile.delete();

            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempCropFile));

            startActivityForResult(cropIntent, PIC_CROP);
        } catch (Exception anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * Returns null when the file has no GPS tags or cannot be read.
     */
    protected LatLng getImageMetadata(String fileName) {

        LatLng latlng = null;

        try {

            ExifInterface exif = new ExifInterface(fileName);

            float[] latlong = new float[2];

            if (exif.getLatLong(latlong)) {

                latlng = new LatLng(latlong[0], latlong[1]);
            }

        } catch (Exception e) {
            e.printStackTrace();

            latlng = null;
        }

        return latlng;

    }

    /**
     * Reads the MediaStore DATA column from the first row; returns null when there is no cursor or
     * no rows. The cursor is closed in every case.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {

        Cursor cursor = null;

        try {

            String[] proj = {MediaStore.Images.Media.DATA};

            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

            if (cursor == null || !cursor.moveToPosition(0)) return null;

            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            return cursor.getString(column_index);

        } finally {
            if (cursor != null) cursor.close();
        }

    }

    /**
     * Writes latitude, longitude and their reference tags using the GPS helper, then rewrites the
     * file with saveAttributes; an IOException is only logged, leaving the file untagged.
     */
    public void MarkGeoTagImage(String imagePath, LatLng latlng) {

        try {

            ExifInterface exif = new ExifInterface(imagePath);

            double exifLat = latlng.latitude;
            double exifLong = latlng.longitude;

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(exifLat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(exifLat));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(exifLong));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(exifLong));

            exif.saveAttributes();

        } catch (IOException e) {
            e.printStackTrace();

        }

    }

}
