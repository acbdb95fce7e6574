/*
 * Shows the sign-in screen and sends a signed-in user on to the device scan screen. A token
 * arrives by one of two paths: an email and password sent through GetAccessTokenNtw, or a browser
 * redirect handed back to onNewIntent with the token in the URI fragment. Both paths store it in
 * PreferencesManager before opening DeviceScanActivity. A stored non-null token counts as logged
 * in, so the form is skipped at startup. On API 33 and up, startup may first ask for the
 * notification permission, and the jump to scanning waits until that request or its rationale
 * dialog is answered.
 */
package com.bratedex.swung.activities.login;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bratedex.swung.BuildConfig;
import com.bratedex.swung.Constants;
import com.bratedex.swung.R;
import com.bratedex.swung.activities.scan.DeviceScanActivity;
import com.bratedex.swung.network.GetAccessTokenNtw;
import com.bratedex.swung.notifications.FcmManager;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.PermissionUtils;
import com.bratedex.swung.util.PreferencesManager;
import com.bratedex.swung.util.SentryUtils;
import com.bratedex.swung.util.Try;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Bound in onCreate and read by login and validate, so neither may run before setContentView.
     */
    EditText emailText;
    EditText passwordText;
    Button loginButton;
    Button twitchLogin;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. Whether permission is granted or denied, the callback resumes the
     * deferred check for a stored token.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                Log.i(TAG, "on permissions " + isGranted);
                startScanActivityIfLoggedIn();
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark mode follows the system setting before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        Log.i(TAG, "ON_CREATE");

        setContentView(R.layout.activity_login_beta);
        emailText = findViewById(R.id.input_email);
        passwordText = findViewById(R.id.input_password);
        loginButton = findViewById(R.id.btn_login);
        twitchLogin = findViewById(R.id.btn_login_twitch);
        TextView app_version = findViewById(R.id.version);
        app_version.setText("Version " + BuildConfig.VERSION_NAME);

        initRegisterLink();
        initForgotPasswordLink();
        initBratedexTermsLink();
        initPrivacyPolicy();

        // Opens the sign-in URL in an external viewer; the resulting token is only picked up
        // later, in onNewIntent.
        twitchLogin.setOnClickListener(v -> {
            Uri uri =
                    Uri.parse("https://hrmonitor.example/oauth/twitch/initiate?redirect=https%3A%2F%2Fhrmonitor.example%2Foauth2%2Fauthorize%3Fresponse_type%3Dtoken%26client_id%3DYOUR_CLIENT_ID%26redirect_uri%3Dcom.bratedex%253A%252F%252Fcallback%26scope%3Ddata%3Aheart_rate%3Awrite%2Cnews%3Aread%26state%3Da52beaeb-c491-4cd3-b915-16fed71e17a8");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });

        loginButton.setOnClickListener(v -> login());

        // When a permission request or rationale dialog is started, navigation is left to its
        // callbacks, so the scan screen is not opened twice.
        if (!askNotificationPermission()) {
            startScanActivityIfLoggedIn();
        }

        FcmManager.getInstance().syncToken(this);
    }

    /**
     * With no stored token nothing happens and the user stays on the form.
     */
    private void startScanActivityIfLoggedIn() {
        if (loggedIn()) {
            startScanActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ON_DESTROY");
    }

    /**
     * Handles a redirect delivered to this existing activity; intents with no data or no fragment
     * are ignored silently.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() == null || intent.getData().getFragment() == null) {
            return;
        }

        // The OAuth redirect carries the access token as a parameter in the URI fragment
        Pattern compiledPattern = Pattern.compile("(?:^|[?&])([^&=]+)=([^&=]+)");
        // For a fragment such as state=x&access_token=abc, the first match has key state, and the
        // second matches &access_token=abc, giving key access_token and value abc.
        Matcher matcher = compiledPattern.matcher(intent.getData().getFragment());

        String accessToken = null;
        // Stops at the first access_token key, so any later duplicate is ignored.
        while (matcher.find()) {
            if (Objects.equals(matcher.group(1), "access_token")) {
                accessToken = matcher.group(2);
                break;
            }
        }

        // A fragment present but lacking the key leaves accessToken null, and the user stays here
        // with a message.
        if (accessToken == null) {
            Toast.makeText(this, "Failed to login. Access token not found", Toast.LENGTH_LONG).show();
        } else {
            PreferencesManager.setAccessToken(this, new AccessToken(accessToken));
            startScanActivity();
        }
    }

    private void initRegisterLink() {
        TextView link = findViewById(R.id.register_link);
        link.setClickable(true);
        link.setMovementMethod(LinkMovementMethod.getInstance());
        link.setOnClickListener(v -> {
            Uri uri = Uri.parse(Constants.registrationUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

    private void initForgotPasswordLink() {
        TextView link = findViewById(R.id.forgot_password_link);
        link.setClickable(true);
        link.setMovementMethod(LinkMovementMethod.getInstance());
        link.setOnClickListener(v -> {
            Uri uri = Uri.parse(Constants.resetPasswordUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

    private void initBratedexTermsLink() {
        TextView link = findViewById(R.id.bratedex_terms);
        link.setClickable(true);
        link.setMovementMethod(LinkMovementMethod.getInstance());
        link.setOnClickListener(v -> {
            Uri uri = Uri.parse(Constants.bratedexTerms);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

    private void initPrivacyPolicy() {
        TextView link = findViewById(R.id.privacy_policy);
        link.setClickable(true);
        link.setMovementMethod(LinkMovementMethod.getInstance());
        link.setOnClickListener(v -> {
            Uri uri = Uri.parse(Constants.privacyPolicy);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

    /**
     * Only the presence of a token is checked, not its validity or expiry.
     */
    private boolean loggedIn() {
        return PreferencesManager.getAccessToken(this) != null;
    }

    /**
     * Button handler; the button stays disabled from the start of the request until onLoginSuccess
     * or onLoginFailed enables it again, which blocks double submits.
     */
    public void login() {
        Log.d(TAG, "Login");

        if (!validate()) {
            onLoginFailed();
            return;
        }

        loginButton.setEnabled(false);

        final ProgressDialog progressDialog = startAuthProcessDialog();

        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();

        // The request runs in GetAccessTokenNtw; onPostExecute here receives a Try and must
        // dismiss the progress dialog on every branch.
        new GetAccessTokenNtw(email, password) {
            @Override
            protected void onPostExecute(Try<AccessToken> accessTokenTry) {
                progressDialog.dismiss();
                if (accessTokenTry.isOk()) {
                    AccessToken data = accessTokenTry.getValue();
                    // A successful Try can still carry a null value, which is treated as a failed
                    // login.
                    if (data == null) {
                        Toast.makeText(LoginActivity.this, "Wrong format", Toast.LENGTH_LONG).show();
                        onLoginFailed();
                    } else {
                        Toast.makeText(LoginActivity.this, "OK", Toast.LENGTH_LONG).show();
                        onLoginSuccess(data);
                    }
                } else {
                    Log.w("LOGIN", accessTokenTry.getThrowable());
                    onLoginFailed();
                }
            }
        }.execute();
    }

    /**
     * Indeterminate because the request reports no progress; the caller owns the returned dialog
     * and dismisses it.
     */
    private ProgressDialog startAuthProcessDialog() {
        ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Sends the whole task to the background rather than finishing this screen.
     */
    @Override
    public void onBackPressed() {
        // Move the task to the background instead of navigating back
        moveTaskToBack(true);
    }

    /**
     * Saves the token before opening the scan screen.
     */
    public void onLoginSuccess(AccessToken data) {
        loginButton.setEnabled(true);
        PreferencesManager.setAccessToken(this, data);
        startScanActivity();
    }

    /**
     * Syncs user data for SentryUtils before leaving; this activity is not finished, so it stays
     * on the back stack.
     */
    private void startScanActivity() {
        SentryUtils.synchronizeUser(this);
        startActivity(new Intent(this, DeviceScanActivity.class));
    }

    /**
     * Used both for local validation failures and for network results, so it re-enables the button
     * in either case.
     */
    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();
        loginButton.setEnabled(true);
    }

    /**
     * Checks only that each field is non-empty; every empty field gets its own error, not just the
     * first one found.
     */
    public boolean validate() {
        boolean valid = true;

        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();

        if (email.isEmpty()) {
            emailText.setError("enter a valid email address");
            valid = false;
        }

        if (password.isEmpty()) {
            passwordText.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        }

        return valid;
    }

    /**
     * Returns true only when a request or rationale dialog was started, meaning a callback will
     * later resume navigation. Below API 33, with the permission already granted, or when
     * PermissionUtils grants no permit, it returns false and the caller navigates at once.
     */
    private boolean askNotificationPermission() {
        // The notification permission is requested at runtime only on API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            } else if (PermissionUtils.acquireRequestNotificationPermissionPermit(this)) {
                // The rationale dialog comes first when the system says one should be shown;
                // otherwise the system prompt is launched directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationPermissionRationale();
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each way out of the dialog leads on to navigation: Ok passes through the permission launcher
     * callback, while declining or cancelling checks for a token directly.
     */
    private void showNotificationPermissionRationale() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage("Allow HeartLink to send notifications about new features, widgets, and community activities.")
                .setPositiveButton("Ok", (dialog, which) -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                })
                .setNegativeButton("No thanks!", (dialog, which) -> {
                    // Declining skips the system prompt entirely.
                    startScanActivityIfLoggedIn();
                })
                .setOnCancelListener(dialog -> {
                    Log.i(TAG, "canceled");
                    startScanActivityIfLoggedIn();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
}
