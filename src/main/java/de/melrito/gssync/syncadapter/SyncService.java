/*
 * Builds a single SyncAdapter from the application context when the service is created and returns
 * its binder on every bind, with automatic initialization requested.
 */
package de.melrito.gssync.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that Android binds to reach the contacts SyncAdapter.
 */
public class SyncService extends Service {
    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
