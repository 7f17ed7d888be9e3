/*
 * Collects a player name at registration and passes it on to RegistrationJoinActivity. onCreate
 * pre-fills the field from an optional "user_name" extra, applies fonts and hides the header menu.
 * Join with a non-blank name hands over the trimmed name and finishes this screen. The typed name
 * is kept across activity recreation through saved state, and the back button needs two presses
 * within three seconds to leave the app.
 */
package com.ta.sqinsh;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.utilities.DataStore;

public class RegisterActivity extends BaseActivity {

    SharedPreferences.Editor editor;
    Button join;
    EditText name;
    ProgressDialog pDialog;
    TextView tvRegisterationLabel;
    /**
     * True for three seconds after a first back press; a second press inside that window exits.
     */
    boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        join = (Button) findViewById(R.id.register_btn_join);
        name = (EditText) findViewById(R.id.register_et_name);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Defaults to "" when the extra is missing, leaving the field empty.
            name.setText(extras.getString("user_name", ""));
        }

        tvRegisterationLabel = (TextView) findViewById(R.id.tv_registeration_label);

        DataStore.setAppNameFont(this);
        TextView header = (TextView) findViewById(R.id.header_tv);
        header.setText(R.string.register);
        header.setTextColor(getResources().getColor(R.color.register_header_colour));

        Typeface asenine_regular = Typeface.createFromAsset(getAssets(),"fonts/asenine_regular.ttf");
        Typeface noodle_titling = Typeface.createFromAsset(getAssets(),"fonts/big_noodle_titling.ttf");
        Typeface Eurostile_roman = Typeface.createFromAsset(getAssets(),"fonts/Eurostile_Roman.ttf");

        header.setTypeface(asenine_regular);
        join.setTypeface(noodle_titling);
        tvRegisterationLabel.setTypeface(Eurostile_roman);
        name.setTypeface(asenine_regular);

        hideHeaderContent();
        // move the cursor to end of the text in name text field
        name.setSelection(name.getText().length());
        findViewById(R.id.header_iv_menu).setVisibility(View.INVISIBLE);

        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimming rejects a whitespace-only name as well as an empty one.
                if (name.getText().toString().trim().length() == 0) {
                    Toast.makeText(RegisterActivity.this,"Please enter Name", Toast.LENGTH_LONG).show();
                } else {

                    Intent i = new Intent(RegisterActivity.this,RegistrationJoinActivity.class);
                    // Passes the trimmed value, so " Ann " arrives as "Ann".
                    i.putExtra("user_name", name.getText().toString().trim());
                    startActivity(i);
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    // Finishing removes this screen, so going back from the join screen doesn't
                    // return here.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putString("profile_name", name.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so a restored name overrides any value taken from the intent
        // extra.
        name.setText(savedInstanceState.getString("profile_name"));
    }

    @Override
    public void onBackPressed() {
        Toast toast = Toast.makeText(RegisterActivity.this,
                "Press back again to exit.", Toast.LENGTH_SHORT);
        // Second press inside the window: sends the user to the launcher home screen and finishes
        // this activity.
        if (exit) {
            toast.cancel();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            finish();
        } else {
            toast.show();
            exit = true;
            // Resets the flag after 3000 ms; presses at 0 s and 2 s exit, while presses at 0 s and
            // 4 s only show the toast twice.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }
}
