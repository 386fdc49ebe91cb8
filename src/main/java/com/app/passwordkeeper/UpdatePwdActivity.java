/*
 * Screen for changing the master password. onUpdPassword checks the old password, loads the saved
 * entries and makes the new password the session password. It then saves the entries with that
 * session password in place, and only after a successful save stores the new hash. If saving
 * fails, the old session password is put back. A toggle shows or masks both fields together.
 */
package com.app.passwordkeeper;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class UpdatePwdActivity extends BaseActivity {

    /**
     * Starts false, matching the masked fields of the layout.
     */
    private boolean passwordVisible = false;
    private EditText newPasswordField;
    private EditText oldPasswordField;

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the main layout
        setContentView(R.layout.activity_upd_pwd);

        oldPasswordField = findViewById(R.id.etOldPassword);
        newPasswordField = findViewById(R.id.etNewPassword);
    }

    // setup the toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    // handle the back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cart) {
            hideKeyboard();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Has the public void (View) signature used by an android:onClick handler.
     */
    public void onUpdPassword(View view) {
        try {
            hideKeyboard();

            // Both fields must be non-empty before anything is checked or loaded.
            if (oldPasswordField.getText().toString().isEmpty() || newPasswordField.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_LONG).show();
                return;
            }

            if (AuthActivity.checkPassword(this, oldPasswordField.getText().toString())) {
                // A result of 0 counts as success here, as it does for saveData below.
                if(SafeListActivity.loadPasswords(this, false)==0) {
                    AuthActivity.setSessionPassword(newPasswordField.getText().toString());
                    if(SafeActivity.saveData(this, false)== 0) {
                        AuthActivity.savePassword(this, AesCipher.hashPassword(newPasswordField.getText().toString()));
                        Toast.makeText(getApplicationContext(), R.string.pwd_updated, Toast.LENGTH_LONG).show();
                    }
                    else
                        AuthActivity.setSessionPassword(oldPasswordField.getText().toString());
                }
                else{
                    // If loading with the current session password fails, it is retried with the
                    // new password as the session password. When that load also fails,
                    // wrong_password is shown.
                    AuthActivity.setSessionPassword(newPasswordField.getText().toString());
                    if(SafeListActivity.loadPasswords(this, false)== 0){
                        if(SafeActivity.saveData(this, false)== 0) {
                            AuthActivity.savePassword(this, AesCipher.hashPassword(newPasswordField.getText().toString()));
                            Toast.makeText(getApplicationContext(), R.string.pwd_updated, Toast.LENGTH_LONG).show();
                        }
                        else
                            AuthActivity.setSessionPassword(oldPasswordField.getText().toString());
                    }
                    else
                        Toast.makeText(getApplicationContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                }
            }
            else
                AuthActivity.savePassword(this, AuthActivity.loadSavedPassword(this));
        }catch (Exception e) {
            // Exceptions, including ones from hashing, are only printed, so the user sees no
            // feedback.
            e.printStackTrace();
        }
    }

    public void onViewPasswords(View view) {
        // Flips both fields between masked and plain text, then inverts the flag so the next click
        // reverses it.
        if (passwordVisible) {
            oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            oldPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        passwordVisible = !passwordVisible;
    }
}
