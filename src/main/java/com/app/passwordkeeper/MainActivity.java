/*
 * Start screen that optionally connects Google Drive before the unlock screen. If an account is
 * already signed in, or sign-in succeeds, a Drive client limited to the DRIVE_FILE scope is built
 * and stored in the static driveStorage. AuthActivity looks for it there when no local list loads,
 * and AuthActivity is then started. Continuing without Drive, or a failed sign-in, also starts
 * AuthActivity, without building a client. Preferences are loaded in onCreate before any of these
 * paths.
 */
package com.app.passwordkeeper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared with AuthActivity, where a null value means no Drive connection; onContinue resets it
     * to null.
     */
    public static DriveSyncHelper driveStorage = null;
    /**
     * Set by startSignIn and cleared by onContinue.
     */
    private GoogleSignInClient signInClient = null;

    private boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private void startSignIn() {
        try {
            // Requests a server auth code for the web client id, the DRIVE_FILE scope, which
            // covers only files the app creates or opens, and the email address. Any exception is
            // shown and the user stays on this screen.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(getString(R.string.web_client_id))
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .requestEmail()
                    .build();

            signInClient = GoogleSignIn.getClient(this, gso);

            // The result comes back in signInLauncher.
            signInLauncher.launch(signInClient.getSignInIntent());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explicit choice to work locally: clearing driveStorage stops AuthActivity from trying
     * downloads.
     */
    public void onContinue(View view) {
        driveStorage = null;
        signInClient = null;
        startActivity(new Intent(MainActivity.this, AuthActivity.class));
    }

    /**
     * Registered while the activity is being constructed, since the Activity Result API requires
     * registration before the activity is started.
     */
    ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        // Only an OK result with data is processed; a cancelled sign-in does
                        // nothing and leaves this screen shown. The account is resolved
                        // asynchronously and routed to onSignedIn or onSignInFailure.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            GoogleSignIn.getSignedInAccountFromIntent(result.getData())
                                    .addOnSuccessListener(account -> onSignedIn(account))
                                    .addOnFailureListener(error -> onSignInFailure(error));
                        }
                    }
                    catch (Exception e) {
                        // An exception thrown here is reported when it has a message, and the
                        // unlock screen opens anyway.
                        if (e.getMessage() != null) {
                            Log.e("SAFE", e.getMessage());
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        startActivity(new Intent(MainActivity.this, AuthActivity.class));
                    }
                }

                // Binds an OAuth2 credential for DRIVE_FILE to the signed-in account. It then
                // builds the Drive service on the HTTP and Jackson JSON stacks, named after the
                // app, and wraps it in DriveSyncHelper before opening the unlock screen.
                private void onSignedIn(GoogleSignInAccount account) {
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    MainActivity.this,
                                    Collections.singleton(DriveScopes.DRIVE_FILE)
                            );
                    credential.setSelectedAccount(account.getAccount());

                    Drive drive = new Drive.Builder(
                            new NetHttpTransport(),
                            JacksonFactory.getDefaultInstance(),
                            credential
                    ).setApplicationName(getString(R.string.app_name)).build();

                    driveStorage = new DriveSyncHelper(drive);

                    Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                    startActivity(intent);
                }

                // A sign-in failure is shown but does not block: the unlock screen opens anyway.
                private void onSignInFailure(Exception e) {
                    // sign in failed --> continue without drive
                    Log.e("SAFE", "FAILED LOG IN");
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                    startActivity(intent);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_name);
        }

        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200);
        }

        // Loaded before any route to AuthActivity, including the immediate one below.
        SafeParameterActivity.loadPreferences(getApplicationContext());

        // link to Google Drive if already signed in
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // A previously signed-in account connects Drive without a prompt and goes straight to the
        // unlock screen; this screen stays below it in the back stack.
        if (account != null) {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            this,
                            Collections.singleton(DriveScopes.DRIVE_FILE)
                    );
            credential.setSelectedAccount(account.getAccount());
            Drive drive = new Drive.Builder(
                    new NetHttpTransport(),
                    JacksonFactory.getDefaultInstance(),
                    credential
            ).setApplicationName(getString(R.string.app_name)).build();

            driveStorage = new DriveSyncHelper(drive);
            startActivity(new Intent(MainActivity.this, AuthActivity.class));
        }

        // button of connection to Google Drive
        ((SignInButton) findViewById(R.id.sign_in_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-in runs only when no Drive client exists yet, so taps after a connection do
                // nothing.
                if (driveStorage == null) {
                    startSignIn();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_option_only, menu);
        return true;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Same menu and entries as in AuthActivity.
        switch (id) {
            case R.id.action_help:
                // start help activity
                BaseActivity.showHelp(this);
                return true;
            case R.id.action_parameter:
                // start parameter activity
                Intent intent = new Intent(this, SafeParameterActivity.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 200 matches the request in onCreate and is consumed here without changing the flow;
        // other codes go to the superclass.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
