/*
 * Answers the account framework's add, confirm and update requests with an Intent for
 * AuthenticatorActivity instead of a result. The framework then shows the login screen, and the
 * screen later replies through the response carried in that Intent. Requests about an existing
 * account also pass its name and stored URL. Property editing, tokens and feature checks throw,
 * and the token label is always null.
 */
package de.melrito.gssync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens AuthenticatorActivity to add an account or to confirm or update its password; no auth tokens.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * Kept to address the activity in the Intent and to reach AccountManager for the stored URL.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // No account exists yet, so the screen gets neither username nor URL and must take both
        // from the user.
        return loginScreen(response, null, authTokenType, false);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // The only path that sets the confirm flag; no token type is passed.
        return loginScreen(response, account, null, true);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return loginScreen(response, account, authTokenType, false);
    }

    /** For an existing account the screen gets its name and its URL from the user data "URL". */
    private Bundle loginScreen(AccountAuthenticatorResponse response, Account account, String authTokenType,
            boolean confirmCredentials) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // The activity needs this response to send its result or an error back to the
        // AccountManager caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, confirmCredentials);
        if (account != null) {
            intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name);
            // AccountManager gives null when no "URL" was stored, and the extra is then null too.
            intent.putExtra(AuthenticatorActivity.PARAM_URL, AccountManager.get(mContext).getUserData(account, "URL"));
        }
        final Bundle bundle = new Bundle();
        // A Bundle holding KEY_INTENT tells AccountManager to launch that activity rather than
        // treat the Bundle as the finished answer.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
