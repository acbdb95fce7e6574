/*
 * Help screen: onCreate sets the layout, makes a button open the compatible-devices page, turns
 * two phrases of the help text into email and Discord links, and picks the monitor-position image
 * that matches night mode. Each link is an implicit intent started from this activity.
 */
package com.bratedex.swung.activities.device;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bratedex.swung.Constants;
import com.bratedex.swung.R;

public class TroubleshootingActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_troubleshooting);

        setupSupportedDeviceButton();
        setupHelpInfo();

        setupImageDependsOnMode();

    }

    /**
     * The image is chosen only when the activity is created; a night-mode switch changes it only
     * if that change recreates the activity.
     */
    private void setupImageDependsOnMode() {
        ImageView imageView = findViewById(R.id.imageView2);

        if (isNightMode(this)) {
            imageView.setImageResource(R.drawable.monitors_position_dark);
        } else {
            imageView.setImageResource(R.drawable.monitors_position_light);
        }
    }

    public boolean isNightMode(Context context) {
        // uiMode packs several fields, so the mask keeps only the night bits; only
        // UI_MODE_NIGHT_YES counts as night, and NO or UNDEFINED both give the light image.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }


    private void setupHelpInfo() {

        TextView uiText = findViewById(R.id.troubleshooting_text);
        uiText.setClickable(true);

        // Each phrase appears once here, so each span covers exactly that phrase: the email
        // address spans 12 to 34 and "Discord" spans 44 to 51.
        createLink(uiText,
                "Email us to support@vendor.example\n or join Discord to get help",
                "support@vendor.example",
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        // ACTION_SENDTO with a mailto: URI is answered only by email apps; if none
                        // is installed, startActivity throws ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"));
                        startActivity(intent);
                    }
                },
                "Discord",
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Uri webpage = Uri.parse(Constants.discordLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent);
                    }
                }
        );
    }

    private void setupSupportedDeviceButton() {
        Button supportedDeviceButton = findViewById(R.id.button_supported_devices);
        supportedDeviceButton.setClickable(true);

        // Opens Constants.compatibleDevice with ACTION_VIEW in any app that can handle the URI.
        supportedDeviceButton.setOnClickListener((View view) -> {
            Uri uri = Uri.parse(Constants.compatibleDevice);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });

    }


    /**
     * Applies the two spans from the first occurrence of each phrase to the end of its last
     * occurrence, then sets LinkMovementMethod so taps reach the ClickableSpans. Both phrases must
     * appear: a missing one makes indexOf return -1, and setSpan then throws
     * IndexOutOfBoundsException.
     */
    public static TextView createLink(TextView tv, String textToDisplay, String phraseToLink1, ClickableSpan onClick1, String phraseToLink2, ClickableSpan onClick2) {
        SpannableString spannableString = new SpannableString(textToDisplay);

        int startPos1 = textToDisplay.indexOf(phraseToLink1);
        int endPos1 = textToDisplay.lastIndexOf(phraseToLink1) + phraseToLink1.length();

        int startPos2 = textToDisplay.indexOf(phraseToLink2);
        int endPos2 = textToDisplay.lastIndexOf(phraseToLink2) + phraseToLink2.length();


        spannableString.setSpan(onClick1, startPos1, endPos1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(onClick2, startPos2, endPos2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        tv.setText(spannableString);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return tv;
    }
}
