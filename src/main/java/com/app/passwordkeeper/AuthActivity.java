/*
 * Unlocks the password list: the user types a master password or passes a fingerprint check, and
 * on success SafeBrowserActivity is started. The typed password is hashed at once and kept in
 * static fields that every method shares: savedPassword holds the hash from preferences, and
 * sessionPassword holds the hash for the current session, from which createCipher builds the
 * AesCipher used by encrypt and decrypt. onClick tries SafeListActivity.loadPasswords with the new
 * session hash. When no list loads and Drive is connected, it asks MainActivity.driveStorage for a
 * download, whose result comes back through unlockHandler or restoreHandler on the main thread.
 * onPasswordResult and loginWithPassword then decide whether to save the hash, offer biometry or
 * report a wrong password.
 */
package com.app.passwordkeeper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import co.infinum.goldfinger.Goldfinger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.crypto.BadPaddingException;

public class AuthActivity extends AppCompatActivity {

    /**
     * Read by onCreate, onResume and loginWithPassword to decide whether the fingerprint prompt
     * replaces the password inputs. It is set from the dialog offered after a successful login,
     * and cleared when the device can no longer authenticate.
     */
    public static boolean biometryEnabled = false;
    public static boolean defaultLoginEnabled = false;
    public static boolean defaultPasswordEnabled = false;
    /**
     * Hash of the password for the current session, or an empty string after a failed or cancelled
     * check. createCipher builds every AesCipher from it, so it must be set before any encrypt or
     * decrypt call.
     */
    private static String sessionPassword;
    /**
     * Hash stored in preferences and loaded in onCreate. An empty string means no password has
     * been saved yet, which onClick treats as the first login.
     */
    private static String savedPassword;
    /**
     * Both handlers are created anew in each onCreate and kept public and static, so they can be
     * reached without a reference to this activity. The message data is read for FILE_CONTENT and
     * IS_SUCCESSFULL.
     */
    public static Handler unlockHandler;
    public static Handler restoreHandler;
    /**
     * Hash of the last typed password, kept so the handlers, which run after an asynchronous
     * download, can finish the login with it.
     */
    private String enteredPassword;

    // Views
    private Button okButton;
    private TextView titleView;
    private EditText passwordField;
    private boolean passwordVisible = false;
    /**
     * Built in onCreate with this activity and reused by every biometric check.
     */
    private static Goldfinger biometricManager = null;

    /**
     * Hides the prompt, field, OK button and eye icon while the fingerprint prompt is shown;
     * showInputs restores them.
     */
    private void hideInputs() {
        titleView.setVisibility(View.INVISIBLE);
        passwordField.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.imageSeePwd).setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the local data file with dataJson: an existing file is deleted and recreated before
     * writing. If the delete or create step fails, nothing is written and no message is shown.
     * Exceptions are printed and shown in a toast, and the writer, using the platform default
     * charset, is closed by try-with-resources.
     */
    public static void saveFileContent(Context context, String dataJson) {
        boolean isSuccess = false;
        try {
            File locFile = SafeListActivity.getDataFile(context.getString(R.string.filename), context);
            isSuccess = (!locFile.exists() || locFile.delete());
            if (isSuccess) isSuccess = locFile.createNewFile();
            if (isSuccess) {
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(locFile))) {
                    outputStreamWriter.write(dataJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showInputs() {
        titleView.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        findViewById(R.id.imageSeePwd).setVisibility(View.VISIBLE);
    }

    /**
     * Hashes its argument, so callers pass clear text here, unlike savePassword.
     */
    public static void setSessionPassword(String password) {
        sessionPassword = hashPassword(password);
    }

    /**
     * Stores the given string unchanged under key_user_password. Because apply writes
     * asynchronously, both static fields are updated as well, so the new hash takes effect at once
     * in this process.
     */
    public static void savePassword(Context context, String password) { // save already hashed password
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("key_user_password", password);
        editor.apply();
        savedPassword = password;
        sessionPassword = password;
    }

    /**
     * Checked only to decide whether onCreate requests the permission.
     */
    private boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Clears the session first, so a wrong password leaves no session; on a match the stored hash
     * becomes the session hash. Expects savedPassword to have been loaded.
     */
    public static boolean checkPassword(Context context, String password) {
        sessionPassword = "";
        String pwdHashed = hashPassword(password);
        if (savedPassword.equals(pwdHashed)) {
            sessionPassword = savedPassword;
            return true;
        }
        Toast.makeText(context, context.getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Returns an empty string when the cipher cannot be built or decryption fails, so an empty
     * result covers both an empty plaintext and a failure. A BadPaddingException, the usual sign
     * that the session hash does not match the data, is only logged under CRYPT; any other
     * exception is also shown in a toast.
     */
    public static String decrypt(Context context, String encrypted) {
        String decryptedData = "";
        try {
            AesCipher aesCipher = createCipher();
            if (aesCipher != null)
                decryptedData = aesCipher.decrypt(encrypted);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e("CRYPT", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return decryptedData;
    }

    /**
     * Same pattern as decrypt: an empty string on any failure, with the exception shown in a
     * toast.
     */
    public static String encrypt(Context context, String source) {
        String encryptedData = "";
        try {
            AesCipher aesCipher = createCipher();
            if (aesCipher != null)
                encryptedData = aesCipher.encrypt(source);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return encryptedData;
    }

    /**
     * Returns null instead of throwing when the AesCipher constructor fails, which encrypt and
     * decrypt turn into an empty result.
     */
    private static AesCipher createCipher() {
        try {
            return new AesCipher(sessionPassword);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string when no password has been stored.
     */
    public static String loadSavedPassword(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("key_user_password", "");
    }

    /**
     * An exception from AesCipher.hashPassword yields an empty string, the same value that marks a
     * missing saved password.
     */
    private static String hashPassword(String password) {
        String hashedPassword = "";
        // hash entered password
        try {
            hashedPassword = AesCipher.hashPassword(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashedPassword;
    }

    /**
     * Called when password has been entered by user
     */
    void onPasswordResult(String pwd, int result) {
        // pwd is already a hash. The list is reloaded and compared with the expected result: 0
        // when the list should load, -1 when none exists yet. A match saves the hash, and -2
        // offers to start over. Any other mismatch, such as expecting 0 and getting -1, does
        // nothing.
        int loadResult = SafeListActivity.loadPasswords(this, true);
        if (loadResult == result) {
            // first login or correct password
            savePassword(this, pwd);
            // -1 means this password starts a new, absent list, so the user is told it has been
            // saved.
            if (loadResult == -1)
                Toast.makeText(this, getString(R.string.password_saved), Toast.LENGTH_LONG).show();

            // start browser activity
            if (biometricManager.canAuthenticate()) {
                // offer to use biometry
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either answer stores the choice and then opens the browser, so declining
                        // biometry still completes the login.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                biometryEnabled = true;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                biometryEnabled = false;
                                break;
                        }
                        SafeParameterActivity.saveBiometryPref(getApplicationContext());
                        Intent intent = new Intent(AuthActivity.this, SafeBrowserActivity.class);
                        startActivity(intent);
                    }
                };

                // Shown only when the device can authenticate biometrically; otherwise the browser
                // opens directly.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.use_biometry));
                builder.setMessage(getString(R.string.use_biometry_next_time)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            } else {
                Intent intent = new Intent(this, SafeBrowserActivity.class);
                startActivity(intent);
            }
        } else if (loadResult == -2) {
            // list could not be loaded --> propose to continue with an empty list
            sessionPassword = "";
            // -2: a list exists but could not be loaded with this hash. Only the positive answer
            // acts. The negative one falls out of the switch and leaves the user on this screen
            // with an empty session.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // remove file
                            File locFile = SafeListActivity.getDataFile(getString(R.string.filename), AuthActivity.this);
                            // The unreadable list is discarded so the browser starts with an empty
                            // one.
                            if (locFile.exists()) { locFile.delete(); }
                            // An existing saved hash is kept, so the new password is stored only
                            // on a first login.
                            if (savedPassword.isEmpty()) {
                                // save password in preferences
                                savePassword(AuthActivity.this, pwd);
                            }
                            // start browser activity with empty list
                            Intent intent = new Intent(AuthActivity.this, SafeBrowserActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.wrong_password));
            builder.setMessage(getString(R.string.continue_with_empty_pwd)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
        }
    }

    /**
     * called to hide keyboard
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch while a view has focus closes the soft keyboard. The event is then passed on
        // so normal touch handling still runs.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called when OK button is clicked
     * @param view view
     */
    public void onClick(View view) {
        // Only the hash of the typed text is kept, in enteredPassword and sessionPassword.
        String pwd = passwordField.getText().toString();
        enteredPassword = hashPassword(pwd);

        // No saved hash means a first login, where an empty password is refused.
        if (savedPassword.isEmpty()) {
            if (pwd.isEmpty()) {
                Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_LONG).show();
            } else {
                // set password in session
                sessionPassword = enteredPassword;
                // data synchronisation needed after first login
                int loadResult = SafeListActivity.loadPasswords(this, true);
                // -1 means no list was loaded. With Drive connected, downloadForUnlock fetches one
                // and unlockHandler finishes the login; without Drive the password is accepted for
                // a new list. Any other result goes to onPasswordResult expecting 0: an existing
                // list that loads passes, and -2 offers an empty list.
                if (loadResult == -1) {
                    if (MainActivity.driveStorage != null) {
                        MainActivity.driveStorage.downloadForUnlock(this);
                    } else {
                        // no drive connection --> continue
                        onPasswordResult(enteredPassword, -1);
                    }
                } else {
                    onPasswordResult(enteredPassword, 0);
                }
            }
        } else {
            // set password in session
            sessionPassword = enteredPassword;
            // data synchronisation if the list can't be loaded and connected to drive
            int loadResult = SafeListActivity.loadPasswords(this, true);
            // With a saved hash, a Drive download is tried only when no list loads (-1), and
            // restoreHandler then checks the downloaded list. Every other case compares the hash
            // directly in loginWithPassword.
            if ((loadResult == -1)
                && (MainActivity.driveStorage != null)) {
                MainActivity.driveStorage.downloadForRestore(this);
            } else {
                loginWithPassword(enteredPassword);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_name);
        }

        // Request code 200 is answered by onRequestPermissionsResult, which takes no further
        // action.
        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200);
        }

        titleView = findViewById(R.id.textSafePass);
        passwordField = findViewById(R.id.editSafePass);
        okButton = findViewById(R.id.buttonOK);

        // Built before savedPassword is loaded, because the biometric check just below uses both.
        biometricManager = new Goldfinger.Builder(this).build();
        savedPassword = loadSavedPassword(this);

        // if biometry authentication enabled, launch it immediately
        if (!savedPassword.isEmpty() && biometryEnabled && biometricManager.canAuthenticate()) {
            // launch fingerprint authentication
            hideInputs();
            startBiometricAuth();
        }

        // handler called when synchronisation after first login is finished
        unlockHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Unlock after a first login. On success the downloaded content, if any, replaces
                // the local file, and the login is checked expecting a loadable list (0). On
                // failure it proceeds as a first login with no list (-1). Both handlers run on the
                // main looper, so their toasts, dialogs and activity starts are made on the UI
                // thread.
                Bundle b = msg.getData();
                String dataJson = (String)b.get("FILE_CONTENT");
                Boolean isSuccessfull = (Boolean)b.get("IS_SUCCESSFULL");
                if (isSuccessfull) {
                    if (dataJson != null) saveFileContent(AuthActivity.this, dataJson);
                    onPasswordResult(enteredPassword, 0);
                } else {
                    onPasswordResult(enteredPassword, -1);
                }
                return true;
            }
        });

        // handler called when synchronisation before login is finished
        restoreHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Restore for an existing password. An empty field stops here with password_empty.
                // Otherwise the list is reloaded with the current session hash: 0 opens the
                // browser, and any other code is shown as a number in a toast.
                Bundle b = msg.getData();
                String dataJson = (String)b.get("FILE_CONTENT");
                Boolean isSuccessfull = (Boolean)b.get("IS_SUCCESSFULL");
                if (isSuccessfull) {
                    if (dataJson != null) saveFileContent(AuthActivity.this, dataJson);
                    if (passwordField.getText().toString().isEmpty()) {
                        Toast.makeText(AuthActivity.this, getString(R.string.password_empty), Toast.LENGTH_LONG).show();
                    } else {
                        // check new saved password
                        int result = SafeListActivity.loadPasswords(AuthActivity.this, true);
                        if (result == 0) {
                            // start browser activity with updated list
                            Intent intent = new Intent(AuthActivity.this, SafeBrowserActivity.class);
                            startActivity(intent);
                            return true;
                        } else {
                            Toast.makeText(AuthActivity.this, "loadFromFile result = " + result, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // synchronisation failed, continue with entered password
                    loginWithPassword(enteredPassword);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_option_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_help:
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
        // Only code 200, used in onCreate, is consumed here; its grant result does not change the
        // flow.
        switch (requestCode) {
            case 200:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initialize inputs
        passwordVisible = false;
        // Each return to this screen masks and clears the field, so no password stays visible or
        // filled in. The fingerprint prompt is offered again under the same conditions as in
        // onCreate.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setText("");
        if (!savedPassword.isEmpty() && biometryEnabled && biometricManager.canAuthenticate()) {
            // launch fingerprint authentication
            hideInputs();
            startBiometricAuth();
        }
    }

    /**
     * Toggles the field between masked and plain text; passwordVisible tracks the current mode and
     * is reset in onResume.
     */
    public void onSeePassword(View view) {
        if (passwordVisible) {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        passwordVisible = !passwordVisible;
    }

    void startBiometricAuth() {
        // The prompt shows a cancel button as its negative action; the callback decides between
        // unlocking and falling back to the password inputs.
        Goldfinger.PromptParams promptInfo = new Goldfinger.PromptParams.Builder(this).title(getString(R.string.fingerprint_title))
                .negativeButtonText(getString(R.string.fingerprint_cancel)).description(getString(R.string.fingerprint_description))
                .subtitle(getString(R.string.fingerprint_subtitle)).build();
        biometricManager.authenticate(promptInfo, new Goldfinger.Callback() {
            @Override
            public void onError(Exception exception) {
                // An error aborts the prompt: the session is cleared and the inputs come back.
                exception.printStackTrace();
                sessionPassword = "";
                Toast.makeText(AuthActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                // show inputs to enter password
                showInputs();
            }

            @Override
            public void onResult(Goldfinger.Result authenticationResult) {
                // authentication failure or success
                if (authenticationResult.reason() == Goldfinger.Reason.AUTHENTICATION_SUCCESS) {
                    // start browser activity
                    sessionPassword = savedPassword;
                    // The stored hash was made the session hash just above, giving encrypt and
                    // decrypt the same value a typed login would.
                    Intent intent = new Intent(AuthActivity.this, SafeBrowserActivity.class);
                    startActivity(intent);
                } else {
                    // Other results show their message and restore the inputs. When the message is
                    // empty or the reason is AUTHENTICATION_START, the prompt is left as it is.
                    if (authenticationResult.message() != null && !authenticationResult.message().isEmpty()
                            && (authenticationResult.reason() != Goldfinger.Reason.AUTHENTICATION_START)) {
                        // authentication error
                        // display error message and inputs to enter password
                        Toast.makeText(AuthActivity.this, authenticationResult.message(), Toast.LENGTH_LONG).show();
                        showInputs();
                    }
                }
            }
        });
    }

    /**
     * pwd is a hash. A match with the saved hash opens the browser. Otherwise the list is tried
     * with pwd as the session hash, and if it loads (0), onPasswordResult saves pwd as the new
     * stored hash. An empty or rejected hash clears the session, then falls back to the
     * fingerprint prompt when biometry is enabled, or reports a wrong password.
     */
    void loginWithPassword(String pwd) {
        sessionPassword = "";
        if (!pwd.isEmpty()) {
            if (savedPassword.equals(pwd)) {
                // correct password
                sessionPassword = savedPassword;
                Intent intent = new Intent(this, SafeBrowserActivity.class);
                startActivity(intent);
                return;
            } else {
                // check password against the list
                sessionPassword = pwd;
                if (SafeListActivity.loadPasswords(this, true) == 0) {
                    onPasswordResult(pwd, 0);
                    return;
                }
                sessionPassword = "";
            }
        }
        // password empty or incorrect
        // start fingerprint authentication if enabled
        if (biometryEnabled) {
            if (biometricManager.canAuthenticate()) {
                // launch fingerprint authentication
                startBiometricAuth();
            } else {
                // Biometry is enabled but unavailable, so the setting is switched off and
                // SafeParameterActivity.saveBiometryPref is called; the following checks then skip
                // the fingerprint prompt.
                biometryEnabled = false;
                SafeParameterActivity.saveBiometryPref(getApplicationContext());
                // show alert
                Toast.makeText(this, getString(R.string.biometry_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            // display error message
            Toast.makeText(this, getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
        }
    }

}
