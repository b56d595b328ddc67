/*
 * Ties the account's stored data to the network client and ContactManager for each sync. All
 * arguments of syncContacts are evaluated first, so the fetch either fails before any contact is
 * touched or hands over a complete list.
 */
package de.melrito.gssync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

import de.melrito.gssync.client.NetworkUtilities;
import de.melrito.gssync.platform.ContactManager;

/**
 * Fetches the account's contacts from its server and hands them to ContactManager. A failed fetch
 * leaves the contacts as they are and is counted in the SyncResult.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    private final AccountManager mAccountManager;
    private final Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        try {
            // The URL comes from the account's "URL" user data, the same key Authenticator reads.
            ContactManager.syncContacts(mContext, account, NetworkUtilities.fetchContacts(
                    mAccountManager.getUserData(account, "URL"), account.name,
                    NetworkUtilities.getPwHash(account.name, mAccountManager.getPassword(account))));
        } catch (AuthenticatorException e) {
            Log.e(TAG, "refused", e);
            // Auth and parse exceptions count as hard errors and I/O exceptions as soft errors, so
            // SyncResult.hasError reports each one. Runtime exceptions, such as one from
            // ContactManager, are not caught here.
            syncResult.stats.numAuthExceptions++;
        } catch (IOException e) {
            Log.e(TAG, "no server", e);
            syncResult.stats.numIoExceptions++;
        } catch (JSONException e) {
            Log.e(TAG, "bad answer", e);
            syncResult.stats.numParseExceptions++;
        }
    }
}
