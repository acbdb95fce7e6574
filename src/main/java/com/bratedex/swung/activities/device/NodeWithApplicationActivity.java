/*
 * Screen for a device that runs the companion app: it shows the device name, puts it into the
 * "{device}" placeholder of the label, creates a Footer, sets the contact link and then sends the
 * access token through WearCommunication.
 */
package com.bratedex.swung.activities.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratedex.swung.Constants;
import com.bratedex.swung.R;
import com.bratedex.swung.wear.WearCommunication;

public class NodeWithApplicationActivity extends AppCompatActivity {
static Integer i = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_node_with_application_beta);

        final Intent intent = getIntent();
        String deviceName = intent.getStringExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME);

        TextView deviceNameTextView = findViewById(R.id.device_name);
        deviceNameTextView.setText(deviceName);

        TextView mainText = findViewById(R.id.main_text);
        // String.replace throws NullPointerException when the name extra is absent, so the caller
        // must always supply it.
        mainText.setText(getString(R.string.label_node_with_application).replace("{device}", deviceName));

        // Built after setContentView because Footer looks up its views in this layout.
        new Footer(this);

        initContactUsLink();


        // Sends the token as soon as the screen opens, apart from the request path that
        // BratedexApplication answers. This call passes no node id.
        new WearCommunication().respondWithToken(this);
    }


    private void initContactUsLink() {
        TextView contactUsLink = findViewById(R.id.device_activity_contact_us_link);
        contactUsLink.setClickable(true);
        contactUsLink.setMovementMethod(LinkMovementMethod.getInstance());

        // LinkMovementMethod makes the anchors in this HTML respond to taps.
        contactUsLink.setText(Html.fromHtml(Constants.DeviceActivityContactUs));
    }

}
