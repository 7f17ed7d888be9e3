/*
 * Lets the user change their display name and profile picture and sends the changes to a web
 * service. onCreate fills the name field and image from DataStore values. It also routes taps on
 * the image and its label to a pick-and-crop flow, and onImageCropSuccess records the cropped file
 * path and shows a preview. Done either returns home when nothing changed or calls updateProfile,
 * which checks the name, shows a modal progress dialog and starts a worker thread running
 * uploadFile. mUserEnteredName and mCroppedImageFilePath are written on the UI thread before that
 * thread starts, and uploadFile reports back through runOnUiThread to go home or offer a retry.
 */
package com.ta.sqinsh;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ta.utilities.DataStore;
import com.ta.utilities.ImageCache;
import com.ta.utilities.RoundedAvatarDrawable;
import com.ta.utilities.Util;
import com.ta.utilities.WebInterface;
import com.ta.utilities.WebServiceHandler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements WebInterface {

    EditText player_name;
    TextView pictureUpload;
    /**
     * Modal progress dialog for the current update attempt; a new one is created on each attempt,
     * and uploadFile's UI-thread callbacks dismiss it.
     */
    ProgressDialog dialog;
    WebServiceHandler objWebServiceHandler;
    RelativeLayout mDoneLayout;
    ImageView profileImage;
    /**
     * Copy of the name field taken on the UI thread in updateProfile, so the worker thread sends
     * this value rather than reading the EditText.
     */
    String mUserEnteredName = "";
    /**
     * Empty means no new picture is pending; the Done handler and uploadFile both treat an empty
     * path as "name only".
     */
    String mCroppedImageFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        addMenu();

        DataStore.setAppNameFont(this);
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/asent_thin.ttf");

        pictureUpload = (TextView) findViewById(R.id.upload_picture);
        pictureUpload.setTypeface(custom_font);
        // A non-empty stored picture URL means a picture already exists, so the label offers to
        // change it instead of uploading one.
        if(!DataStore.mMyProfilePicUrl.isEmpty()){
            pictureUpload.setText("Change Picture");
        }

        player_name = (EditText) findViewById(R.id.player_name);
        player_name.setTypeface(custom_font);
        player_name.setText(DataStore.mMyUserName);

        profileImage = (ImageView) findViewById(R.id.profile_image);

        TextView header = (TextView) findViewById(R.id.header_tv_appname);
        header.setText(R.string.profile);

        Typeface asenine_regular = Typeface.createFromAsset(getAssets(),
                "fonts/asenine_regular.ttf");
        header.setTypeface(asenine_regular);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageClick();
            }
        });

        pictureUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                imageClick();
            }
        });

        mDoneLayout = (RelativeLayout) findViewById(R.id.profile_screen_done_layout);
        mDoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name comparison is exact, so a stored "Sam" with the field showing "Sam" and
                // no crop goes straight home without a request, while "Sam " counts as a change
                // and triggers an update.
                if (mCroppedImageFilePath.isEmpty()
                        && DataStore.mMyUserName.equals(player_name.getText()
                        .toString())) {
                    moveToHomeScreen();
                } else {
                    updateProfile();
                }
            }
        });

        // Draws the current picture at the profile image size; imageDownloadComplete redraws it
        // once the matching download finishes.
        DataStore.setMyProfilePicWithoutBorder(this, getResources()
                        .getDimensionPixelSize(R.dimen.profilepage_ImageViewsize),
                profileImage);
        player_name.setText(DataStore.mMyUserName);
        // Places the cursor after the last character so typing appends to the existing name.
        player_name.setSelection(player_name.getText().length());

        objWebServiceHandler = new WebServiceHandler(this, this);
    }

    @Override
    protected void openProfileScreen() {
        // This screen is already the profile screen, so the menu entry only closes the menu when
        // it is open.
        if (mMenu.isMenuShowing()) {
            mMenu.toggle();
        }
    }

    @Override
    public void onBackPressed() {
        moveToHomeScreen();
    }

    public void imageClick() {
        // Called when add image is clicked
        mCroppedImageFilePath = "";
        pickAndCropImage("profile_pic", "Pick or take a new profile picture",
                512);
    }

    @Override
    protected void imageDownloadComplete(String url) {
        // Other downloads also arrive here; only the user's own picture URL, compared
        // case-insensitively, causes a redraw.
        if (DataStore.mMyProfilePicUrl.equalsIgnoreCase(url)) {
            DataStore.setMyProfilePicWithoutBorder(this, getResources()
                            .getDimensionPixelSize(R.dimen.profilepage_ImageViewsize),
                    profileImage);
        }
    }

    @Override
    protected void onImageCropSuccess(String croppedImageFilePath) {
        mCroppedImageFilePath = croppedImageFilePath;
        // If the file can't be decoded, bitmap is null and the old image stays visible, but the
        // path is still set, so Done will still try to upload the file.
        Bitmap bitmap = BitmapFactory.decodeFile(mCroppedImageFilePath);
        if (bitmap != null) {
            RoundedAvatarDrawable roundedDrawable = new RoundedAvatarDrawable(
                    bitmap, getResources().getDimensionPixelSize(
                    R.dimen.profilepage_ImageViewsize));
            profileImage.setImageDrawable(roundedDrawable);
            bitmap.recycle();
        }
    }

    private void updateProfile() {

        // Trimming rejects a whitespace-only name such as "   "; pressing OK puts the stored name
        // back into the field.
        if (player_name.getText().toString().trim().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this,AlertDialog.THEME_HOLO_DARK);
            builder.setTitle("Sqinsh");
            builder.setMessage("Please enter Name");

            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            player_name.setText(DataStore.mMyUserName);
                            player_name.setSelection(player_name.getText()
                                    .length());

                        }
                    });

            builder.show();
        } else {
            // Retry calls this method again while an earlier dialog may still be held, so it is
            // dismissed before a new one is made.
            if (dialog != null)
                dialog.dismiss();

            dialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
            dialog.setTitle("Please Wait");
            dialog.setMessage("Updating your profile.");
            // The dialog can't be cancelled, so the screen stays blocked until uploadFile posts a
            // result back.
            dialog.setCancelable(false);
            dialog.show();

            // The name is sent as typed, not trimmed, so " Sam" is sent with its leading space.
            mUserEnteredName = player_name.getText().toString();

            // Android does not allow network access on the main thread, so the upload runs on its
            // own thread.
            Thread newThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadFile(mCroppedImageFilePath);
                }
            });

            newThread.start();
        }
    }

    /**
     * Runs on the worker thread. bError starts true and is cleared only when the reply parses and
     * reports success, so any exception along the way, including bad JSON, leads to the failure
     * dialog.
     */
    public void uploadFile(String sourceFileUri) {

        boolean bError = true;
        try {
            Uri.Builder b = Uri.parse("https://webservice.example/Sqinsh_Webservice/index.php/webservice?").buildUpon();
            // Uri.Builder encodes each query value, so spaces or symbols in the name are escaped
            // in the request URL.
            b.appendQueryParameter("method", "updateProfile");
            b.appendQueryParameter("version",
                    Util.getAppVersion(getApplicationContext()));
            b.appendQueryParameter("hardware_id", DataStore.mMyHardwareId);
            b.appendQueryParameter("username", mUserEnteredName);
            b.appendQueryParameter("secret", DataStore.Secret_key);

            // Validates the built URL
            new URL(b.build().toString());

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(b.build().toString());
            // Sets the connection timeout to 10000 milliseconds.
            httpclient.getParams().setParameter("http.connection.timeout",
                    10000);

            File sourceFile = new File(sourceFileUri);
            // An empty path gives a File whose isFile() is false, so the POST is sent with no body
            // and only the query parameters update the profile.
            if (sourceFile.isFile()) {

                MultipartEntity multipartContent = new MultipartEntity();
                multipartContent.addPart("profile", new FileBody(sourceFile));

                httpPost.setEntity(multipartContent);
            }

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);
            // Reads the whole reply as a string; if it isn't a JSON object, the JSONObject
            // constructor throws and the generic catch handles it.
            String serverResponse = EntityUtils.toString(response
                    .getEntity());
            // Json
            JSONObject obj = new JSONObject(serverResponse);

            JSONObject result = obj.optJSONObject("result");
            // optString returns "" when "error" is missing, so only a reply like
            // {"error":"0","result":{...}} counts as success; {"error":"1"} or a missing result
            // object fails.
            if (result != null && "0".equals(obj.optString("error"))) {
                // Updating user details into SharedPreference
                DataStore.saveUserDetailstoSharedPreference(
                        ProfileActivity.this,
                        result.optString("username", ""),
                        result.optString("profile_pic", ""),
                        result.optString("user_id", ""));
                // Download Images
                ImageCache.getInstance(getApplicationContext());
                // Requests both profile picture URLs held in DataStore from ImageCache after the
                // new details are saved.
                ImageCache.getImage(DataStore.mMyProfilePicUrl);
                ImageCache.getImage(DataStore.mMyProfilePicUrlMedium);
                bError = false;
            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dialogs and screen changes must happen on the main thread, so both outcomes are posted
        // back with runOnUiThread.
        if (bError) {
            // ProfileUpdation failed
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dialog was assigned before the worker started, so it is set here.
                    dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ProfileActivity.this,AlertDialog.THEME_HOLO_DARK);
                    builder.setTitle("Sqinsh");
                    builder.setMessage("Failed to update profile");

                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Retry runs the whole flow again: the name is checked again
                                    // and the same cropped file path is uploaded.
                                    updateProfile();
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // Cancel leaves the changes unsaved and returns to the home
                                    // screen.
                                    moveToHomeScreen();
                                }
                            });
                    builder.show();
                }
            });
        } else {
            // ProfileUpdation Success
            runOnUiThread(new Runnable() {
                @Override

                public void run() {
                    // The new details are already saved, so the dialog is closed and the user goes
                    // home.
                    dialog.dismiss();
                    moveToHomeScreen();
                }
            });
        }
    }
}
