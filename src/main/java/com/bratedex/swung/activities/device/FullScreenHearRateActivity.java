/*
 * Full-screen heart rate display that keeps the screen on and can show over the lock screen.
 * onCreate sets the layout, makes the exit area finish the activity and adds the window flags.
 * Between onResume and onPause a receiver listens for BleService data and disconnect broadcasts:
 * data shows the value and the connected heart image, and a disconnect hides the value and shows
 * the reconnecting label and image. onResume also sends a STATUS broadcast.
 */
package com.bratedex.swung.activities.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bratedex.swung.BleService;
import com.bratedex.swung.R;

public class FullScreenHearRateActivity extends AppCompatActivity {

    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_screen_heart_rate);

        ConstraintLayout exit = findViewById(R.id.exitFsLayout);
        exit.setOnClickListener(v -> this.finish());

        // These flags keep the display on while this window is visible, allow locking during that
        // time, turn the screen on, and show the window over the keyguard or dismiss it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(this, gattUpdateReceiver,
                makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Sent only after the receiver is registered, so any broadcast it prompts can already
        // arrive.
        sendBroadcast(new Intent(BleService.STATUS));
    }



    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(gattUpdateReceiver);
    }

    /**
     * The views are looked up again on each broadcast; until the first one arrives, the layout's
     * initial state is what shows.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            TextView heartRate = findViewById(R.id.heartrate_value);
            TextView connectionLabel = findViewById(R.id.reconnectingLabel);
            ImageView heartImage = findViewById(R.id.heartrate_image);

            if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The value becomes visible only once data arrives; the EXTRA_TEXT string is shown
                // as it is.
                heartRate.setVisibility(View.VISIBLE);
                connectionLabel.setVisibility(View.INVISIBLE);
                String text = intent.getStringExtra(BleService.EXTRA_TEXT);
                heartImage.setImageResource(R.drawable.fsheartconnected);
                heartRate.setText(text);
            }

            if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // INVISIBLE keeps the value's space, so the layout does not shift when the data
                // comes back.
                heartRate.setVisibility(View.INVISIBLE);
                connectionLabel.setVisibility(View.VISIBLE);
                heartImage.setImageResource(R.drawable.fsheartreconnecting);
            }
        }
    };

    /**
     * Only data and disconnect are handled here; connection, battery and network broadcasts are
     * not received on this screen.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        return intentFilter;
    }
}
