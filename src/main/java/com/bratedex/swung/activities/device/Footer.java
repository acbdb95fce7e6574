/*
 * Drives the "read more" footer on the device screens. The constructor finds the footer views in
 * the given activity, hides the footer and starts LastUpdateNtw with the saved access token and
 * this footer. showLastUpdate fills in the title, points the button at the update's link and makes
 * the footer visible.
 */
package com.bratedex.swung.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratedex.swung.R;
import com.bratedex.swung.network.LastUpdateNtw;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.LastUpdate;
import com.bratedex.swung.util.PreferencesManager;

public class Footer {

    private final Activity activity;

    private TextView readMoreTitle;

    private Button readMoreButton;

    private BottomNavigationView container;

    /**
     * The activity must already have its layout set, because the views are looked up here.
     */
    public Footer(Activity activity) {
        readMoreTitle = activity.findViewById(R.id.read_more_title);
        readMoreButton = activity.findViewById(R.id.read_more_button);
        container = activity.findViewById(R.id.footer);

        this.activity = activity;
        // INVISIBLE keeps the footer's space in the layout while it waits for data.
        this.container.setVisibility(View.INVISIBLE);

        AccessToken accessToken = PreferencesManager.getAccessToken(activity);
        new LastUpdateNtw(this, accessToken).execute();
    }


    public void showLastUpdate(LastUpdate lastUpdate) {


        readMoreTitle.setText(lastUpdate.getTitle());

        // The link is read when tapped and opened with ACTION_VIEW, so any app that handles the
        // URI can open it.
        readMoreButton.setOnClickListener(event -> {
            //open on web browser
            String link = lastUpdate.getLink();
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link)));
        });

        container.setVisibility(View.VISIBLE);

    }
}
