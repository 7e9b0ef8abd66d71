/*
 * Runs sign-in and registration in one activity; an intent flag picks the mode, and login mode
 * opens a second copy of itself for registration and relays its result. Email and password, or a
 * Google access token delivered through signIn and the onPlusClientSignIn callback, reach
 * attemptLogin, which checks the form and starts UserLoginTask. That task calls the server off the
 * main thread, stores the session in the shared Settings singleton, logs Firebase Analytics and
 * Intercom identity, then opens MainActivity. The fields mAuthTask, accessToken and
 * googleTokenRequested carry state between these callbacks, while GetIntroTask fills the intro
 * pager and layout listeners size the pager and scroll the form.
 */
package com.valvonex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;
import com.valvonex.android.Business.ApiIntroCard;
import com.valvonex.android.Business.ApiIntroResult;
import com.valvonex.android.Business.ApiLoginResult;
import com.valvonex.android.Business.ApiUser;
import com.valvonex.android.Business.ValvonexAPI;

import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends PlusBaseActivity {

    private static final String TAG = LoginActivity.class.getName();

    /**
     * Request codes let onActivityResult tell apart the register screen, a renewed Google
     * authorization and the first-run help screen.
     */
    private static final int REGISTER_ACTIVITY_REQUEST_CODE = 101;
    private static final int AUTH_CODE_REQUEST_CODE = 102;
    private static final int INTRO_ACTIVITY_REQUEST_CODE = 103;

    /**
     * Intent keys: IS_LOGOUT triggers a Google sign-out in onCreate, EXIT is put on every cancel
     * result, EMAIL prefills the email field, and IS_REGISTER switches this screen into register
     * mode.
     */
    public static final String EXTRA_IS_LOGOUT = "extra.IS_LOGOUT";
    public static final String EXTRA_EXIT = "extra.EXIT";
    public static final String EXTRA_EMAIL = "extra.EMAIL";
    public static final String EXTRA_IS_REGISTER = "extra.IS_REGISTER";

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mPhoneView;
    /**
     * Snapshot of the form taken in attemptLogin and read by UserLoginTask on its background
     * thread; mPhone is only refreshed in register mode, and mEmail is also overwritten by a
     * Google sign-in.
     */
    private String mEmail;
    private String mPassword;
    private String mPhone;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    /**
     * A non-null token means the next attempt uses Google: in login mode it skips form checks and
     * calls the token login, and in register mode it is sent along with the form; it is cleared
     * before each new Google sign-in and after any failed attempt.
     */
    private String accessToken;
    private FirebaseAnalytics mFirebaseAnalytics;

    private Button mPlusSignInButton;
    private Button btnLoginRegister;
    private View mSignOutButtons;
    private ScrollView mLoginFormView;
    /**
     * Fixed from the intent in onCreate; nearly every branch on this screen, from labels and menus
     * to the server call and error titles, depends on it.
     */
    private boolean isRegister;
    /**
     * Non-null only while a request is running; attemptLogin returns early while it is set, which
     * stops a double tap from sending two requests, and both onPostExecute and onCancelled reset
     * it.
     */
    private UserLoginTask mAuthTask = null;

    private ViewPager mPager;
    private  IntroSlidePagerAdapter mPagerAdapter;
    /**
     * Remembers the last keyboard state seen by the layout listener so the form scrolls only when
     * the keyboard first opens.
     */
    private boolean isKeyboardVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_login);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);
        mSignOutButtons = findViewById(R.id.plus_sign_out_buttons);

        mPlusSignInButton = findViewById(R.id.plus_sign_in_button);
        // Google sign-in is offered only where Google Play Services are supported;
        // updateConnectButtonState keeps the button hidden otherwise.
        if (supportsGooglePlayServices()) {

            mPlusSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dropping any earlier token first means a failed or cancelled Google sign-in
                    // can't leave an old token to be reused by the next attempt.
                    accessToken = null;
                    signIn();
                }
            });

        } else {
            // Don't offer Google sign in if Google Play Services are not supported.
            mPlusSignInButton.setVisibility(View.GONE);
        }

        // The email passed by the caller prefills the field, so switching between login, register
        // and forgot-password screens keeps what the user typed.
        mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        mEmailView = findViewById(R.id.email);
        mEmailView.setText(mEmail);

        // Register mode changes the title and button labels and reveals the phone field, which
        // attemptLogin then requires.
        isRegister = getIntent().getBooleanExtra(EXTRA_IS_REGISTER, false);
        mPhoneView = findViewById(R.id.phone);
        btnLoginRegister = findViewById(R.id.sign_in_button);
        if (isRegister) {
            setTitle(R.string.title_activity_register);
            btnLoginRegister.setText(R.string.action_register);
            mPlusSignInButton.setText(R.string.sign_up_with_google);
            mPhoneView.setVisibility(View.VISIBLE);
        } else {
            mPlusSignInButton.setText(R.string.sign_in_with_google);
        }

        // The up arrow is only shown when registering; tapping it reaches onMenuItemSelected,
        // which calls onBackPressed and cancels back to the login screen.
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(isRegister);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Go action submits; returning false for any other action leaves it to
                // the default editor handling.
                if (id == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        TextView forgotPasswordText = findViewById(R.id.textViewForgotPassword);
        // Password recovery is only offered on the login screen.
        if (isRegister) {
            forgotPasswordText.setVisibility(View.GONE);
        } else {
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgotPassword();
                }
            });
        }

        TextView registerText = findViewById(R.id.textViewRegister);
        if (isRegister)
            registerText.setText(R.string.action_already_a_user_log_in);

        // In register mode this link cancels back to the login screen that opened this one; in
        // login mode it opens the register screen.
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRegister) {
                    finishViewWithCancel();
                } else {
                    showRegister();
                }
            }
        });

        btnLoginRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // The adapter starts with no cards, so the pager is empty until GetIntroTask delivers
        // them.
        mPagerAdapter = new IntroSlidePagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.pager_slides);
        mPager.setAdapter(mPagerAdapter);

        SpringDotsIndicator dotsIndicator = findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(mPager);

        // Called after the pager is found so its height can be derived from its width once it is
        // measured.
        setIntroPagerSize();

        // get intro cards
        new GetIntroTask(LoginActivity.this).execute();

        // listen to soft keyboard being opened
        listenToRootViewLayoutChanges();

        // check if we should sign out
        Boolean isLogout = getIntent().getBooleanExtra(EXTRA_IS_LOGOUT, false);
        // Sign-out is only attempted when the Google client reports it is connected.
        if (isLogout) {
            if (isPlusClientConnected()) {
                // sign user out of google
                signOut();
            }
        }
    }

    /**
     * Treats a large gap between the window's root height and the content height as an open soft
     * keyboard and scrolls the form so the submit button stays in view.
     */
    private void listenToRootViewLayoutChanges() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Example: a root view 1920 px high with content 1200 px high gives 720, above the
                // threshold, so the keyboard counts as open.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 200) { // if more than 200 px, it's probably a keyboard...
                    // Scrolling only on the hidden-to-visible change matters because this listener
                    // fires on every layout pass; without the flag, each pass while typing would
                    // jump the form back to the bottom.
                    if (!isKeyboardVisible) {
                        scrollToBottom();
                    }
                    isKeyboardVisible = true;
                } else {
                    if (isKeyboardVisible) {
                        isKeyboardVisible = false;
                    }
                }
            }
        });
    }

    /**
     * Posting defers the scroll until the queued layout work has run, so getBottom reflects the
     * form's height at that point.
     */
    private void scrollToBottom() {
        mLoginFormView.post(new Runnable() {
            @Override
            public void run() {
                mLoginFormView.scrollTo(0, mLoginFormView.getBottom());
            }
        });
    }

    /**
     * Cancels with EXIT set; the login screen that opened a register screen acts on that request
     * code only for RESULT_OK, so a cancel simply returns the user there.
     */
    private void finishViewWithCancel() {
        Intent result = new Intent();
        result.putExtra(EXTRA_EXIT, true);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first-run intro is shown once; the flag is saved as soon as the help screen is
        // started, so leaving it early still counts as shown.
        if (!Settings.getInstance().isIntroShownBefore()) {
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, params);
            startActivityForResult(new Intent(this, HelpActivity.class), INTRO_ACTIVITY_REQUEST_CODE);
            Settings.getInstance().setIntroShownBefore();
            Settings.getInstance().save();
        }
    }

    @Override
    protected void onStop() { super.onStop(); }

    @Override
    protected void onResume() { super.onResume(); }

    /**
     * Back never uses the default handling; it always ends this screen with a cancel result.
     */
    @Override
    public void onBackPressed() {
        Log.d("backpressed", "onoback pressed");
        finishViewWithCancel();
    }

    /**
     * Results of unknown request codes go to the base class, which may run its own Google sign-in
     * flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

        boolean isSuccess = (responseCode == RESULT_OK);
        switch (requestCode) {
            case REGISTER_ACTIVITY_REQUEST_CODE:
                // A successful registration finishes this login screen too, passing RESULT_OK on
                // to whatever opened it.
                if (isSuccess) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
            case AUTH_CODE_REQUEST_CODE:
                // After the user grants access, a fresh token is requested, which ends back in
                // onPlusClientSignIn.
                if (isSuccess) {
                    getGoogleAccessToken();
                }
                break;

            case INTRO_ACTIVITY_REQUEST_CODE:
                // Tutorial completion is logged whatever result code the help screen returns.
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, params);
                break;

            default:
                super.onActivityResult(requestCode, responseCode, intent);
                break;
        }
    }

    /**
     * Allows one automatic token refresh after an "Invalid code" failure; it is set before the
     * retry and cleared when a second such failure shows the error.
     */
    boolean googleTokenRequested;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The menu file is chosen by mode so each screen offers only the matching forgot-password
        // and switch-screen actions.
        if (isRegister) {
            getMenuInflater().inflate(R.menu.register, menu);
        } else {
            getMenuInflater().inflate(R.menu.login, menu);
        }

        return true; //true is necessary to show the menu
    }

    @Override
    public boolean onMenuItemSelected(int i, MenuItem menuItem) {
        Log.d("ONMENU", "menu item selected " + i + " " + menuItem.getItemId());
        // The home arrow goes through onBackPressed so it cancels like the back key.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_forgot_password:
                showForgotPassword();
                return true;
            case R.id.action_not_user_register:
                showRegister();
                return true;
            case R.id.action_already_a_user_log_in:
                finishViewWithCancel();
                return true;
        }
        return super.onMenuItemSelected(i, menuItem);
    }

    /**
     * Sets the pager height from its measured width with a one-time layout listener, because the
     * width is unknown until layout runs.
     */
    private void setIntroPagerSize() {
        if (mPager == null) return;
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = mPager.getMeasuredWidth();
                        // Before the first measure the width is 0; returning keeps the listener
                        // registered so the next layout pass tries again.
                        if (width == 0) return;

                        ViewGroup.LayoutParams params = mPager.getLayoutParams();
                        // Example: a width of 1080 px gives 1080 / 1.6842105 = 641.25, stored as
                        // 641 px.
                        params.height = (int)(width/1.6842105F);
                        mPager.setLayoutParams(params);
                        mPager.requestLayout();

                        // Removing the listener stops the height being set again on each later
                        // layout pass caused by setLayoutParams and requestLayout.
                        mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new one-time listener recomputes the height for the new width after the configuration
        // change.
        setIntroPagerSize();
    }

    /**
     * Opens password recovery with whatever email is typed; CLEAR_TOP reuses an existing recovery
     * screen above this one instead of stacking another.
     */
    public void showForgotPassword() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_EMAIL, mEmailView.getText().toString());
        startActivity(intent);
    }

    /**
     * Registration runs in a second instance of this activity; its result returns under
     * REGISTER_ACTIVITY_REQUEST_CODE.
     */
    public void showRegister() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(EXTRA_IS_REGISTER, true);
        intent.putExtra(EXTRA_EMAIL, mEmailView.getText().toString());
        startActivityForResult(intent, REGISTER_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // A request is already running; the tap is ignored rather than queued.
        if (mAuthTask != null) {
            return;
        }

        boolean validate = true;
        // Form checks are skipped only for a Google login; registering with a Google token still
        // needs password, email and phone.
        if (accessToken != null && !isRegister) {
            validate = false;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mPhoneView.setError(null);
        btnLoginRegister.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        if (isRegister)
            mPhone = mPhoneView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Each failing check overwrites focusView, so focus goes to the last failing field in
        // check order: phone, then email, then password. Example: empty email and password focus
        // the email field.
        if (validate) {
            // Check for a valid password and error if not set
            if (TextUtils.isEmpty(mPassword)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for a valid email address and error if not set
            if (TextUtils.isEmpty(mEmail)) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            } else if (!mEmail.contains("@")) {
                mEmailView.setError(getString(R.string.error_invalid_email));
                focusView = mEmailView;
                cancel = true;
            }

            // if Registering check for phone #
            if (isRegister && TextUtils.isEmpty(mPhone)) {
                mPhoneView.setError(getString(R.string.error_field_required));
                focusView = mPhoneView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.

            View currentFocusedView = null;
            // The keyboard is closed from whichever field holds focus so it doesn't cover the
            // progress view.
            if (mEmailView.isFocused()) {
                currentFocusedView = mEmailView;
            }else if (mPhoneView != null && mPhoneView.isFocused()) {
                currentFocusedView = mPhoneView;
            }else if (mPasswordView.isFocused()) {
                currentFocusedView = mPasswordView;
            }

            if (currentFocusedView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }

            // The email is saved before the request because UserLoginTask's failure path reads it
            // back from Settings.
            Settings.getInstance().getUser().setEmail(mEmail);
            Settings.getInstance().save();

            if (isRegister) {
                mLoginStatusMessageView.setText(R.string.login_progress_signing_up);
            } else {
                mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            }
            // The progress view replaces the form before the task starts, and stays until
            // onPostExecute or onCancelled calls showProgress(false).
            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Both views are made visible first so the cross-fade is seen, then each end listener sets
        // the final state: the status view shown with the form gone, or the reverse.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Revoking Google access needs no change on this screen.
     */
    @Override
    protected void onPlusClientRevokeAccess() {

    }

    /**
     * Called once Google sign-in yields an account and token; it sets mEmail to the account's
     * email and wires the sign-out and disconnect buttons.
     */
    @Override
    protected void onPlusClientSignIn(String accountName, String email, String accessToken) {

        mEmail = email;

        Button signOutButton = findViewById(R.id.plus_sign_out_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        Button disconnectButton = findViewById(R.id.plus_disconnect_button);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                revokeAccess();
            }
        });

        // In register mode a Google sign-in only fills in the account and keeps its code; the
        // server call waits for the register button.
        if (!isRegister) {
            // In login mode the token triggers attemptLogin at once via onAccessTokenSuccess.
            onAccessTokenSuccess(accessToken);
        } else {
            this.accessToken = accessToken;
            mEmailView.setText(mEmail);
        }
    }

    /**
     * Clears the old token and starts Google sign-in again; the new token arrives through
     * onPlusClientSignIn.
     */
    protected void getGoogleAccessToken() {
        accessToken = null;
        signIn();
    }

    /**
     * Stores the token, shows the account's email and submits, which skips form checks because a
     * token is now set and this is login mode.
     */
    protected void onAccessTokenSuccess(String accessToken)
    {
        this.accessToken = accessToken;
        mEmailView.setText(mEmail);
        attemptLogin();
    }

    @Override
    protected void updateConnectButtonState(boolean connected) {
        Log.e(TAG, "update button state " + connected);

        // When Google disconnects, the email it filled in is cleared from the form.
        if (!connected) {
            mEmailView.setText("");
        }

        // The sign-out buttons and the sign-in button are shown in turn, never both.
        mSignOutButtons.setVisibility(connected ? View.VISIBLE : View.GONE);
        // Without Google Play Services the sign-in button stays hidden, as onCreate left it.
        mPlusSignInButton.setVisibility(connected || !supportsGooglePlayServices() ? View.GONE : View.VISIBLE);
    }

    /**
     * Represents an asynchronous login task
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set on the background thread and read in onPostExecute to route the failure to a field
         * or a dialog.
         */
        private String errorMessage;
        /**
         * Records whether a push token existed when the request was made, so only then is it
         * marked as sent after success.
         */
        private boolean pushTokenSet = false;

        @Override
        protected Boolean doInBackground(Void... voids) {

            Settings appSettings = Settings.getInstance();

            String pushToken = appSettings.getMessagingRegId();
            // A token counts as set only when it is non-null and non-empty.
            pushTokenSet = pushToken != null && !appSettings.getMessagingRegId().isEmpty();
            errorMessage = null;
            // Captured once so the call chosen, the stored Google login flag and the analytics
            // method all match even if the field changes later.
            boolean usingToken = accessToken != null;

            try {
                ApiLoginResult loginResult;
                // Registration sends the Google token as well, which may be null when the user
                // registered with a password.
                if (isRegister) {
                    // Register the new account and return true if it succeeds.
                    loginResult = ValvonexAPI.getInstance().register(mEmail, mPassword, mPhone, accessToken);
                } else {
                    if (usingToken) {
                        loginResult = ValvonexAPI.getInstance().loginWithGoogleAuthToken(accessToken);
                    } else {
                        loginResult = ValvonexAPI.getInstance().login(mEmail, mPassword);
                    }
                }

                // Success needs both status "ok" and a user object; any other reply falls through
                // to the failure path.
                ApiUser user = loginResult.getUser();

                if (loginResult.getStatus().equals("ok") && user != null) {
                    // track login
                    appSettings.getUser().setData(user.getEmail(), loginResult.getToken(), true);
                    // The Google login flag, default URL and user id saved here are what later
                    // screens read from Settings.
                    appSettings.getUser().setGoogleLogin(usingToken);
                    appSettings.setDefaultUrl(loginResult.getUrl());
                    appSettings.getUser().setId(user.getId());
                    appSettings.save();

                    // Registering user in Analytics system
                    Bundle params = new Bundle();
                    // The analytics method is "Google" for token logins and "E-Mail" otherwise.
                    params.putString(FirebaseAnalytics.Param.METHOD, usingToken ? "Google" : "E-Mail");

                    // A sign-up identifies the user in Intercom and also sends name, email,
                    // company and type; a login only identifies the user by id.
                    if (isRegister) {
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
                        //Customer Support Chat
                        Registration registration = Registration.create().withUserId(Integer.toString(user.getId()));
                        Intercom.client().registerIdentifiedUser(registration);

                        Company intercomCompany = new Company.Builder()
                                .withCompanyId(Integer.toString(user.getCompany_id()))
                                .build();

                        UserAttributes attributes = new UserAttributes.Builder()
                                .withName(user.getName())
                                .withEmail(user.getEmail())
                                .withCompany(intercomCompany)
                                .withCustomAttribute("type", user.getType())
                                .build();
                        Intercom.client().updateUser(attributes);
                    } else {
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
                        //Customer Support Chat
                        Registration registration = Registration.create().withUserId(Integer.toString(user.getId()));
                        Intercom.client().registerIdentifiedUser(registration);
                    }

                    // Launch the app
                    return true;
                }

                // remember who it was and what we got from the server
                String email = Settings.getInstance().getUser().getEmail();
                // On failure the saved email is kept, the session token is cleared and the
                // logged-in flag is false, but the default URL from the reply is still stored.
                appSettings.getUser().setData(email, null, false);
                appSettings.getUser().setGoogleLogin(usingToken);
                appSettings.setDefaultUrl(loginResult.getUrl());
                appSettings.save();

                // set error message
                errorMessage = isRegister ? "Register failed" : "Login failed";
                // A server message replaces the generic text and decides which field shows the
                // error.
                if (loginResult.getMessage() != null) {
                    errorMessage = loginResult.getMessage();
                }

            } catch (Exception e) {
                // Any exception, including a null reply or status, ends here with a generic
                // message and a false result.
                errorMessage = "Login failed with server or network error :(";
                Log.e(TAG, e.getMessage(), e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the user can try again whatever the outcome.
            mAuthTask = null;


            if (success) {
                // The push token is marked as sent only after a successful login, since the
                // request made with it succeeded.
                if (pushTokenSet) {
                    // update our status about having sent the token to valvonex server
                    Settings appSettings = Settings.getInstance();
                    appSettings.setMessagingRegIdSent();
                    appSettings.save();
                }

                // Login successful, start Main Activity
                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(mainIntent);
                // A register screen's result lets the login screen that opened it finish too.
                setResult(RESULT_OK);
                finish();

            } else {
                // Failures are routed by the message text: one mentioning "password",
                // "e-mail"/"email" or "phone" is shown on that field, and anything else gets a
                // dialog. Example: "Invalid password" sets the password field's error.
                showProgress(false);

                if (errorMessage != null && errorMessage.length() > 0) {
                    if (errorMessage.contains("password")) {
                        mPasswordView.setError(errorMessage);
                        mPasswordView.requestFocus();
                    } else if (errorMessage.contains("e-mail") || errorMessage.contains("email")) {
                        mEmailView.setError(errorMessage);
                        mEmailView.requestFocus();
                    } else if (errorMessage.contains("phone")) {
                        mPhoneView.setError(errorMessage);
                        mPhoneView.requestFocus();
                    } else {
                        btnLoginRegister.requestFocus();

                        // An "Invalid code" reply during a Google attempt first triggers one
                        // silent token refresh and a fresh attempt; returning here skips the
                        // dialog and the token clearing below. A second such failure resets the
                        // flag and shows the dialog.
                        if ((accessToken != null) && errorMessage.equalsIgnoreCase("Invalid code")) {
                            // retry once with a fresh Google token
                            if (!googleTokenRequested) {
                                googleTokenRequested = true;
                                getGoogleAccessToken();
                                return;
                            }

                            googleTokenRequested = false;
                        }

                        // No dialog is shown if the activity is already finishing, since its
                        // window is going away.
                        if (!isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            String title = isRegister ? "Register failed" : "Login failed";
                            // The title is left out when it would repeat the message. Example: a
                            // login with no server message has errorMessage "Login failed", so
                            // only the message is shown.
                            if (!title.equalsIgnoreCase(errorMessage)) {
                                builder.setTitle(title);
                            }
                            builder.setMessage(errorMessage);
                            builder.setPositiveButton("OK", null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                } else {
                    // An empty or missing message is shown as an incorrect password.
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                }

                // Clearing the token makes the next tap a password attempt unless Google sign-in
                // runs again.
                if (accessToken != null)
                {
                    accessToken = null;
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled request releases the guard and brings the form back.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Loads intro cards in the background; it is static and holds the activity only weakly, so a
     * pending request doesn't keep a closed screen alive.
     */
    public static class GetIntroTask extends AsyncTask<Void, Void, ApiIntroResult> {
        private WeakReference<LoginActivity> activityReference;
        private GetIntroTask(LoginActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected ApiIntroResult doInBackground(Void... params) {
            // Any error is logged and gives a null result, which leaves the pager empty.
            try {
                // Fetch the intro cards from the server.
                return ValvonexAPI.getInstance().intro();

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(ApiIntroResult result) {

            LoginActivity activity = activityReference.get();
            // The result is dropped if the activity is gone or closing.
            if (activity == null || activity.isFinishing())
                return;

            ArrayList<ApiIntroCard> introCards = null;
            if (result != null) {
                // Tablets get the iPad card list and other devices the iPhone card list from the
                // same reply.
                introCards = Constants.isTablet(activity) ? result.getIpad_cards() : result.getIphone_cards();
            }

            // A null list reaches the adapter as well, which then shows no pages.
            activity.mPagerAdapter.setIntroCards(introCards);
        }
    }


    /**
     * Also pages HelpActivity's sign-up cards.
     */
    static class IntroSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The adapter owns this list; setIntroCards copies into it and never keeps the caller's
         * list.
         */
        private ArrayList<ApiIntroCard> introCards = new ArrayList<>();

        IntroSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            notifyDataSetChanged();
        }

        void setIntroCards(@Nullable ArrayList<? extends ApiIntroCard> cardsList) {

            // Clearing first means a null or empty list gives zero pages rather than keeping the
            // old cards.
            introCards.clear();

            if (cardsList != null && cardsList.size() > 0)
                introCards.addAll(cardsList);

            notifyDataSetChanged();
        }
        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to getCount() - 1, so each maps to one card in the current
            // list.
            return IntroSlidePageFragment.create(position, introCards.get(position));
        }

        @Override
        public int getCount() {
            return introCards.size();
        }
    }
}
