/*
 * Keeps four on/off settings in the default shared preferences and mirrors them in static flags
 * read elsewhere: the default-login, default-password and biometry flags on AuthActivity, and
 * noLogo on SafeListActivity. loadPreferences copies the stored values into those flags. The
 * settings screen writes each switch change back to both the flag and the store. onCreate attaches
 * the listeners before syncSwitches sets the switches from the stored values.
 */
package com.app.passwordkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

@SuppressWarnings("ALL")
public class SafeParameterActivity extends BaseActivity {
    /**
     * Set in onCreate. The listeners and syncSwitches use it, so they rely on onCreate having run.
     * loadPreferences and saveBiometryPref fetch their own instance and work without this screen.
     */
    private static SharedPreferences prefs;

    private SwitchCompat loginSwitch;
    private SwitchCompat passwordSwitch;
    private SwitchCompat biometrySwitch;
    private SwitchCompat noLogoSwitch;

    /**
     * The defaults here (login and password on, biometry and no-logo off) match those in
     * syncSwitches, so a setting that was never saved shows on screen the same way it behaves.
     */
    public static void loadPreferences(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AuthActivity.defaultLoginEnabled = prefs.getBoolean("key_default_login", true);
        AuthActivity.defaultPasswordEnabled = prefs.getBoolean("key_default_password", true);
        AuthActivity.biometryEnabled = prefs.getBoolean("key_use_biometry", false);
        SafeListActivity.noLogo = prefs.getBoolean("key_no_logo", false);
        prefs.getInt("key_cipher_version", 1);
    }

    private void syncSwitches()
    {
        loginSwitch.setChecked(prefs.getBoolean("key_default_login", true));
        passwordSwitch.setChecked(prefs.getBoolean("key_default_password", true));
        biometrySwitch.setChecked(prefs.getBoolean("key_use_biometry", false));
        noLogoSwitch.setChecked(prefs.getBoolean("key_no_logo", false));
    }

    /**
     * Persists the current value of AuthActivity.biometryEnabled from any context. apply writes in
     * the background.
     */
    public static void saveBiometryPref(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_use_biometry", AuthActivity.biometryEnabled);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameter);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        loginSwitch = findViewById(R.id.switch_login_default);
        passwordSwitch = findViewById(R.id.switch_password_default);
        biometrySwitch = findViewById(R.id.switch_use_bio);
        noLogoSwitch = findViewById(R.id.switch_no_logo);
        loginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isPressed is true only for a user touch, so the setChecked calls in syncSwitches
                // do not write the values back.
                if (compoundButton.isPressed()) {
                    AuthActivity.defaultLoginEnabled = b;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("key_default_login", AuthActivity.defaultLoginEnabled);
                    editor.apply();
                }
            }
        });
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isPressed()) {
                    AuthActivity.defaultPasswordEnabled = b;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("key_default_password", AuthActivity.defaultPasswordEnabled);
                    editor.apply();
                }
            }
        });
        biometrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isPressed()) {
                    AuthActivity.biometryEnabled = b;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("key_use_biometry", AuthActivity.biometryEnabled);
                    editor.apply();
                }
            }
        });
        noLogoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isPressed()) {
                    // noLogo changes the row layout only when the list builds a new adapter.
                    SafeListActivity.noLogo = b;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("key_no_logo", SafeListActivity.noLogo);
                    editor.apply();
                }
            }
        });
        syncSwitches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
           // The back item only closes the screen, because each change was already saved when its
           // switch was touched.
           case R.id.action_cart:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
