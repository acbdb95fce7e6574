/*
 * Robolectric tests of the device screens: the two watch screens opened with a device name extra,
 * and the troubleshooting screen in light and night themes. Each check taps a view or calls a
 * ClickableSpan, then reads the intent of the next started activity. Robolectric records started
 * activities instead of opening them.
 */
package com.bratedex.swung.activities.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratedex.swung.Constants;
import com.bratedex.swung.Phone;
import com.bratedex.swung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends Phone {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the clickable spans across the whole text. The tests pick links by index, so they
     * rely on the order in which getSpans returns them.
     */
    private static ClickableSpan[] links(TextView text) {
        return ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void watchScreensShowTheNameTheirLabelTheFooterAndTheContactLink() throws Exception {
        logIn();
        // The same checks run for both watch screens; only the expected label resource differs.
        for (Class<? extends Activity> screen : new Class[]{ConnectedNodeActivity.class, NodeWithApplicationActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen)
                    .putExtra(BleDeviceActivity.EXTRAS_DEVICE_NAME, "Pixel Watch")).setup().get();
            // The footer shows once the news answer has arrived, so waiting for it lets that
            // background request finish first.
            waitFor(() -> activity.findViewById(R.id.footer).getVisibility() == View.VISIBLE);

            assertEquals("Pixel Watch", text(activity, R.id.device_name));
            String label = app.getString(screen == ConnectedNodeActivity.class
                    ? R.string.label_connected_node : R.string.label_node_with_application);
            // The label resource holds a {device} placeholder that the screen fills with the name
            // from the extra.
            assertEquals(label.replace("{device}", "Pixel Watch"), text(activity, R.id.main_text));
            TextView contact = activity.findViewById(R.id.device_activity_contact_us_link);
            // trim drops whitespace around the link text.
            assertEquals("Contact us", contact.getText().toString().trim());
            // Calling the span's onClick does what a tap on the link does.
            links(contact)[0].onClick(contact);
            assertEquals(Constants.contactUrl, nextActivity().getDataString());
        }
    }

    @Test
    public void troubleshootingOpensSupportedDevicesMailAndDiscordAndFollowsNightMode() {
        // Without a night qualifier, the light image is used.
        TroubleshootingActivity light = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        assertEquals(R.drawable.monitors_position_light,
                shadowOf(((ImageView) light.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
        light.findViewById(R.id.button_supported_devices).performClick();
        assertEquals(Constants.compatibleDevice, nextActivity().getDataString());
        TextView help = light.findViewById(R.id.troubleshooting_text);
        // In the help text, span 0 starts a SENDTO mail intent and span 1 opens
        // Constants.discordLink.
        links(help)[0].onClick(help);
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        links(help)[1].onClick(help);
        assertEquals(Constants.discordLink, nextActivity().getDataString());

        // Adding the night qualifier affects activities built after it, so a second screen is
        // built to check the dark image.
        RuntimeEnvironment.setQualifiers("+night");
        TroubleshootingActivity dark = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        assertEquals(R.drawable.monitors_position_dark,
                shadowOf(((ImageView) dark.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
    }
}
