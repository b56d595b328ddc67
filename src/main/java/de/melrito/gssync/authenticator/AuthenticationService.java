/*
 * Creates one Authenticator when the service starts and returns its binder on every bind, so all
 * clients of the account type talk to that same instance.
 */
package de.melrito.gssync.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that Android binds to reach the account type's Authenticator.
 */
public class AuthenticationService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
