/*
 * Shows a plain information screen for a device chosen as a connected node: the device name from
 * the intent is shown and put into the "{device}" placeholder of the label, a Footer is created,
 * and the contact text is shown as HTML with working links.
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

public class ConnectedNodeActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connected_node_beta);

        final Intent intent = getIntent();
        String deviceName = intent.getStringExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME);

        TextView deviceNameTextView = findViewById(R.id.device_name);
        deviceNameTextView.setText(deviceName);

        TextView mainText = findViewById(R.id.main_text);
        // String.replace throws NullPointerException if the name extra is absent, so callers must
        // always supply it.
        mainText.setText(getString(R.string.label_connected_node).replace("{device}", deviceName));

        new Footer(this);

        initContactUsLink();
    }


    private void initContactUsLink() {
        TextView contactUsLink = findViewById(R.id.device_activity_contact_us_link);
        contactUsLink.setClickable(true);
        contactUsLink.setMovementMethod(LinkMovementMethod.getInstance());

        // LinkMovementMethod is what makes the anchors in this HTML respond to taps.
        contactUsLink.setText(Html.fromHtml(Constants.DeviceActivityContactUs));
    }

}
