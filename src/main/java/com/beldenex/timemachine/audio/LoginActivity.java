/*
 * Login screen that validates two text fields, calls the application's ApiManager and returns the
 * result to its caller. A tap on OK runs check, which marks each empty field with an error. login
 * then shows progress, hides the keyboard and sends the credentials. The callback either finishes
 * with RESULT_OK and the LoginData serialized under KEY_EXTRAS, or shows a message in a Snackbar
 * and re-enables the button. Callers open the screen with startActivityForResult and read the
 * returned data with getExtras.
 */
package com.beldenex.timemachine.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.app.api.ApiManager;
import com.beldenex.timemachine.data.LoginData;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AnLibActivity implements View.OnClickListener {

    private static final String KEY_EXTRAS = "EXTRAS";
    @InjectView(R.id.activity_login_edit_text_password)
    private EditText mPasswordEditText;
    @InjectView(R.id.activity_login_edit_text_login)
    private EditText mLoginEditText;
    @InjectView(R.id.activity_login_frame_layout_progress)
    private View mProgressFrame;
    @InjectView(R.id.activity_login_frame_layout_main_content)
    private View mMainContentFrame;
    @InjectView(R.id.activity_login_button_ok)
    private Button mOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mOkButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Validation runs only for the OK button, so field errors appear only when the user
        // submits.
        if (v.getId() == R.id.activity_login_button_ok && check()) {
            login();
        }
    }

    private void login() {
        mLoginEditText.clearFocus();
        mPasswordEditText.clearFocus();
        // Disables OK while the request is in flight; onLoginFailed re-enables it.
        showProgress(true);
        ApiManager apiManager = ((TimeMachineApplication) getAnLibApplication()).getApiManager();
        hideSoftKeyboard();
        apiManager.login(mLoginEditText.getText().toString(), mPasswordEditText.getText().toString(), new Callback<LoginData>() {
            @Override
            public void success(LoginData loginData, Response response) {
                // A successful response with no body counts as a failure with an empty message.
                if (loginData == null) {
                    LoginActivity.this.onLoginFailed("");
                } else {
                    // Authenticated data closes the screen; otherwise the server's return message
                    // is shown.
                    if (loginData.isAuthenticated()) {
                        LoginActivity.this.onLoginSuccess(loginData);
                    } else {
                        LoginActivity.this.onLoginFailed(loginData.getReturnMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network and HTTP errors show their localized message in the Snackbar.
                LoginActivity.this.onLoginFailed(error.getLocalizedMessage());
            }
        });
    }

    private void showProgress(boolean show) {
        mOkButton.setEnabled(!show);
        mProgressFrame.setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    private boolean check() {
        // both fields are checked so that each one shows its own error
        boolean loginValid = checkNotEmpty(mLoginEditText);
        return checkNotEmpty(mPasswordEditText) && loginValid;
    }

    private boolean checkNotEmpty(EditText editText) {
        boolean isValid = !TextUtils.isEmpty(editText.getText());
        // Passing null clears an earlier error once the field has text.
        editText.setError(isValid ? null : getString(R.string.login_activity_empty_field_message));
        return isValid;
    }

    private void onLoginFailed(String message) {
        showProgress(false);
        // Only the progress overlay is hidden; the screen stays open so the user can try again.
        Snackbar.make(mMainContentFrame, message, Snackbar.LENGTH_LONG).show();
    }

    private void onLoginSuccess(LoginData loginData) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable(KEY_EXTRAS, loginData);
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        finish();
    }

    public static LoginData getExtras(Intent data) {
        // Returns null when the intent, its extras or the stored value is missing, for example
        // when the activity ends without a result intent.
        return (data != null && data.getExtras() != null && data.getExtras().getSerializable(KEY_EXTRAS) != null) ? ((LoginData) data.getExtras().getSerializable(KEY_EXTRAS)) : null;
    }

    public static void startActivityForResult(Activity activity, int reqeustCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, reqeustCode);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        final View currentFocus = this.getCurrentFocus();
        // The keyboard calls need a focused view's window token; with no focused view nothing is
        // hidden.
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            inputMethodManager.hideSoftInputFromInputMethod(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            inputMethodManager.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }
}
