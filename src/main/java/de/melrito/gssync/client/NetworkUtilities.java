/*
 * attemptAuth runs a /login request on its own thread and hands true or false to
 * AuthenticatorActivity on the Handler's thread. fetchContacts runs /contacts on the calling
 * thread and maps the JSON array to Contact objects. Both go through post, where any status but
 * 200 or 401 becomes an IOException. The hash they send must come from getPwHash beforehand.
 */
package de.melrito.gssync.client;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import de.melrito.gssync.authenticator.AuthenticatorActivity;

/**
 * Talks to the contacts server: each request posts the username and password hash to a path below
 * the account's URL.
 */
public class NetworkUtilities {
    private static final String TAG = "NetworkUtilities";

    /** The lower-case hex SHA-256 of "username:password" in UTF-8. */
    public static String getPwHash(String username, String password) {
        try {
            final StringBuilder hex = new StringBuilder();
            // For jane and secret the digest covers the 11 bytes of "jane:secret". Each of the 32
            // digest bytes becomes two hex digits, 64 characters in all, and the mask makes a
            // negative byte such as -1 print as ff.
            for (byte b : MessageDigest.getInstance("SHA-256").digest((username + ":" + password).getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 and UTF-8 are required on every Java platform, so this path is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    /** Asks the server in a new thread and, unless it was interrupted, posts the outcome to the activity. */
    public static Thread attemptAuth(final String url, final String username, final String pwhash,
            final Handler handler, final Context context) {
        final Thread thread = new Thread() {
            public void run() {
                boolean ok = false;
                try {
                    post(url, "/login", username, pwhash);
                    // Reached only when post returned normally, which needs a 200. A 401, any
                    // other status, a timeout or a bad URL leaves ok false.
                    ok = true;
                } catch (Exception e) {
                    Log.e(TAG, "attemptAuth: " + e);
                }
                final boolean result = ok;
                // An interrupted thread posts nothing, so a login that was given up does not
                // report to the activity.
                if (!isInterrupted()) {
                    // The callback runs on the Handler's thread, and context must be an
                    // AuthenticatorActivity or the cast throws there.
                    handler.post(new Runnable() {
                        public void run() {
                            ((AuthenticatorActivity) context).onAuthenticationResult(result);
                        }
                    });
                }
            }
        };
        thread.start();
        return thread;
    }

    /** The user's contacts; one without "info" gets a null info. */
    public static List<Contact> fetchContacts(String url, String username, String pwhash)
            throws IOException, AuthenticatorException, JSONException {
        // The body must be a JSON array; an object or an empty body makes the constructor throw
        // JSONException.
        final JSONArray array = new JSONArray(post(url, "/contacts", username, pwhash));
        final List<Contact> contacts = new ArrayList<Contact>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final Contact contact = new Contact();
            // A contact missing lastname, firstname or phone throws JSONException and fails the
            // whole list, while a missing info or id just stays null.
            contact.setLastName(o.getString("lastname"));
            contact.setFirstName(o.getString("firstname"));
            contact.setPhonenumber(o.getString("phone"));
            contact.setInfo(o.optString("info", null));
            contact.setId(o.optString("id", null));
            contacts.add(contact);
        }
        return contacts;
    }

    /** Returns the answer's body; a refusal (401) throws AuthenticatorException. */
    private static String post(String url, String path, String username, String pwhash)
            throws IOException, AuthenticatorException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            // Writing a body makes HttpURLConnection send a POST. The username is form-encoded;
            // the hash needs no encoding, as getPwHash yields only hex digits.
            connection.getOutputStream().write(("username=" + URLEncoder.encode(username, "UTF-8")
                    + "&pwhash=" + pwhash).getBytes("UTF-8"));
            final int code = connection.getResponseCode();
            // Keeping a refusal apart from other failures lets callers tell a wrong password from
            // server or network trouble.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticatorException("refused");
            } else if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // \A matches only at the start of input, so next() returns the whole stream as one
            // token. An empty body has no token and gives "".
            final Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
