package com.valvonex.android;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * The PlusBaseActivity is a base class for an activity requiring authentication through
 * Google Play Service signin.
 */
public abstract class PlusBaseActivity extends FragmentActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = PlusBaseActivity.class.getSimpleName();

    /* Client used to interact with Google APIs. */
    private GoogleApiClient mPlusClient;

    /* Request code used to invoke sign in user interactions. */
    private static final int OUR_REQUEST_CODE = 49404;

    /* Last failed connection result that has a resolution. */
    private ConnectionResult mConnectionResult;

    /**
     * Whether a failed connection should be resolved right away.
     */
    private boolean mAutoResolveOnFail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server auth code requested for R.string.server_client_id is what onPlusClientSignIn
        // later receives as its token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestServerAuthCode(getString(R.string.server_client_id))
            .build();

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // sends unresolved failures to onConnectionFailed here, so subclasses do not connect the
        // client themselves.
        mPlusClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }

    /**
     * Checks whether Google Play Services is available on this device.
     * @return true if the user can be authenticated through Play Services.
     */
    boolean supportsGooglePlayServices() {
        // Any result other than SUCCESS counts as unsupported, including a service that is present
        // but needs updating.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS;
    }

    /**
     * Starts the Google sign in flow; the result arrives in onActivityResult.
     */
    public void signIn() {
        // Sign-in and connection resolution share OUR_REQUEST_CODE, so onActivityResult reads
        // every result under that code as a sign-in result.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mPlusClient), OUR_REQUEST_CODE);
    }

    /**
     * Connects the client unless it is already connected or connecting.
     */
    private void initiatePlusClientConnect() {
        // While a connection is open or in progress, connect() is skipped, so repeated calls start
        // at most one attempt.
        if (!mPlusClient.isConnected() && !mPlusClient.isConnecting()) {
            mPlusClient.connect();
        }
    }

    /**
     * Signs the user out of their Google account.
     */
    public void signOut() {
        Auth.GoogleSignInApi.signOut(mPlusClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                // The button is reset whatever the returned status, so a failed sign-out is not
                // reported.
                updateConnectButtonState(false);
            }
        });
    }

    /**
     * Revokes the access granted to the application, disconnecting the user from the app.
     */
    public void revokeAccess() {
        Log.e(TAG, "revoking access");
        Auth.GoogleSignInApi.revokeAccess(mPlusClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                // The subclass hook runs before the button reset, so it sees the revoke before the
                // UI changes.
                onPlusClientRevokeAccess();
                updateConnectButtonState(false);
            }
        });
    }

    /**
     * Returns whether the Google API client is currently connected.
     * @return true if connected
     */
    protected boolean isPlusClientConnected() {
        return mPlusClient.isConnected();
    }

    /**
     * Try to resolve the current failed connection.
     */
    private void startResolution() {
        // Launch an activity that should resolve the connection.
        // Note that the call to {@link ConnectionResult#startResolutionForResult()} is only
        // valid for {@link ConnectionResult} that returns true for {@link ConnectionResult#hasResolution()}.
        try {
            // Cleared before launching, so a failure reported while the resolution UI is open is
            // cached rather than starting a second resolution.
            mAutoResolveOnFail = false;
            mConnectionResult.startResolutionForResult(this, OUR_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            // The intent was canceled before it was sent.  Clear the cached connection result
            // since a new connection attempt has to be made with a fresh ConnectionResult,
            // and call connect() to attempt to re-establish the client connection.
            mConnectionResult = null;
            // Attempt to re-connect
            initiatePlusClientConnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intentData) {
        // Results with any other request code are not handled here.
        if (requestCode == OUR_REQUEST_CODE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intentData);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                // A successful result can still carry no account; then only a log entry is written
                // and the button state stays as it was.
                if (acct != null) {
                    // The subclass receives name, email and server auth code before the button
                    // switches to the signed-in state.
                    onPlusClientSignIn(acct.getDisplayName(), acct.getEmail(), acct.getServerAuthCode());
                    updateConnectButtonState(true);
                } else {
                    Log.e(TAG, "Cannot get account data from Google response.");
                }
            } else {
                Log.e(TAG, "Google sign in failed " + result.getStatus());
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        updateConnectButtonState(false);
        Log.e(TAG, "connectionfailed " + result);

        // Only failures with a resolution are cached; any other failure is logged and leaves an
        // earlier cached result in place.
        if (result.hasResolution()) {
            mConnectionResult = result;
            // Without this flag the result stays cached in mConnectionResult and no UI is shown.
            if (mAutoResolveOnFail) {
                // This is a local helper function that starts the resolution of the problem, which
                // may be showing the user an account chooser or similar.
                startResolution();
            }
        }
    }

    /**
     * Update any buttons that can be used to connect to the user's Google account
     * according to the connection state.
     * @param isSignedIn true if the user is signed in.
     */
    protected abstract void updateConnectButtonState(boolean isSignedIn);

    /**
     * The user has signed in with Google successfully.
     * @param displayName the account's display name
     * @param email the account's e-mail address
     * @param token the server auth code
     */
    protected abstract void onPlusClientSignIn(String displayName, String email, String token);

    /**
     * The user's access to the application has been revoked.
     */
    protected abstract void onPlusClientRevokeAccess();
}
