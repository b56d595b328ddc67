/*
 * Login screen for the account authenticator. It reads the URL, username, token type and a confirm
 * flag from the launching intent and fills the form. On login it hashes the password and starts a
 * background authentication thread while a progress dialog is shown. onAuthenticationResult then
 * creates or updates the device account, only stores the password when confirming credentials, or
 * shows a failure message. A missing username means a new account, and the confirm flag selects
 * the confirm path.
 */
package de.melrito.gssync.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import de.melrito.de.gssync.R;
import de.melrito.gssync.Constants;
import de.melrito.gssync.client.NetworkUtilities;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	/**
	 * Created on the UI thread and passed to attemptAuth together with this activity.
	 */
	private final Handler mHandler = new Handler();
	private static final String TAG = "AuthenticatorActivity";
	
	/** parameter key to request a credentials confirmation */
	public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
	/** parameter key to get password */
	public static final String PARAM_PASSWORD = "password";
	/** parameter key to get username */
	public static final String PARAM_USERNAME = "username";
	/** parameter key to get authtoken type */
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	/** parameter key to get url data */
	public final static String PARAM_URL = "url";
	
	private AccountManager mAccountManager;
	/** Was the original caller asking for an entirely new account? */
	protected boolean mRequestNewAccount = false;
	/** Keep track of the confirm credentials thread */
	private Thread mAuthThread;
	/**
	 * Set from PARAM_CONFIRMCREDENTIALS; when true, a successful login only stores the password
	 * and returns a boolean result instead of creating or updating the account.
	 */
	private Boolean mConfirmCredentials = false;
	private String mPassword;
	private EditText mPasswordEdit;
	private EditText mUsernameEdit;
	private EditText mURLEdit;
	private String mUsername;
	private String mURL;
	private TextView mMessage;
	private String mAuthtokenType;
	private String mAuthtoken;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mAccountManager = AccountManager.get(this);

		final Intent intent = getIntent();
		mURL = intent.getStringExtra(PARAM_URL);
		mUsername = intent.getStringExtra(PARAM_USERNAME);
		mAuthtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
		// A missing username marks a new-account request; handleLogin then reads username and URL
		// from the form, and finishLogin uses addAccountExplicitly.
		mRequestNewAccount = mUsername == null;
		mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.login_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		
		mMessage = findViewById(R.id.message);
		mURLEdit = findViewById(R.id.url_edit);
		mUsernameEdit = findViewById(R.id.username_edit);
		mPasswordEdit = findViewById(R.id.password_edit);
		
		mURLEdit.setText(mURL);
		mUsernameEdit.setText(mUsername);
		
		// getMessage gives the new-account prompt when no username was passed and null otherwise,
		// which leaves the message view empty.
		mMessage.setText(getMessage());
		
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.ui_activity_authenticating));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				if (mAuthThread != null) {
					mAuthThread.interrupt();
					finish();
				}
			}
		});
		return dialog;
	}
	
	public void handleLogin(final View view) {
		if (mRequestNewAccount) {
			// Only a new account takes username and URL from the form; an existing one keeps the
			// values from the launching intent.
			mUsername = mUsernameEdit.getText().toString();
			mURL = mURLEdit.getText().toString();
		}
		mPassword = mPasswordEdit.getText().toString();
		// The password is sent hashed, while mPassword keeps the plain text that the finish
		// methods store in the account.
		String pwhash = NetworkUtilities.getPwHash(mUsername, mPassword);
		showProgress();
		// The returned thread is kept so that cancelling the progress dialog can interrupt it.
		mAuthThread = NetworkUtilities.attemptAuth(mURL, mUsername, pwhash, mHandler, this);
	}
	
	protected void finishConfirmCredentials(final boolean result) {
		// Stores the entered password on the account named by mUsername and returns the
		// confirmation result both to the authenticator response and as the activity result.
		final Account account = new Account(mUsername, Constants.ACCOUNT_TYPE);
		mAccountManager.setPassword(account, mPassword);
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	
	protected void finishLogin() {
		final Account account = new Account(mUsername, Constants.ACCOUNT_TYPE);

		// Creating the account on the device, or updating the stored credentials

		final Bundle params = new Bundle();
        // The server URL is kept as account user data under the key URL: through this bundle on
        // creation, or through setUserData for an existing account.
        params.putString("URL", mURL);
	    if (mRequestNewAccount) {
	    	mAccountManager.addAccountExplicitly(account, mPassword, params);
	    	// New accounts are switched on for automatic contacts sync.
	    	ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);	    	

	    } else {
	    	mAccountManager.setPassword(account, mPassword);
	    	mAccountManager.setUserData(account, "URL", mURL);
	    }
	    
	    // Return to the original activity
	    final Intent intent = new Intent();
	    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
	    intent.putExtra(AccountManager.KEY_USERDATA, mURL);
	    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
	    intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
	    // Handing these extras to setAccountAuthenticatorResult reports the account back to the
	    // caller that asked AccountManager for it.
	    setAccountAuthenticatorResult(intent.getExtras());

	    setResult(RESULT_OK, intent);
	    finish();
	}

		
	protected void hideProgress() {
		// Id 0 matches the dialog opened by showProgress; dismissing an id that was never shown
		// throws, so this call must follow showProgress.
		dismissDialog(0);
	}

	public void onAuthenticationResult(final boolean result) {
		hideProgress();
		if (result) {
			// On success the account is created or updated, or in confirm mode only the password
			// is recorded.
			if (!mConfirmCredentials) {
				finishLogin();
			} else {
				finishConfirmCredentials(true);
			}
		} else {
			Log.e(TAG, "onAuthenticationResult: failed to authenticate");
			// For a new account either the username or the password may be wrong, so the message
			// names both.
			if (mRequestNewAccount) {
				mMessage.setText(getText(R.string.login_activity_loginfail_text_both));
			} else {
				// The account already exists, so only the password can be wrong
				mMessage.setText(getText(R.string.login_activity_loginfail_text_pwonly));
			}
		}
	}
	
	private CharSequence getMessage() {
		getString(R.string.label);
		if (TextUtils.isEmpty(mUsername)) {
			// If no username, then we ask the user to log in using an
			// appropriate service.
			return getText(R.string.login_activity_newaccount_text);
		}
		return null;
	}
		
	protected void showProgress() {
		showDialog(0);
	}
}
