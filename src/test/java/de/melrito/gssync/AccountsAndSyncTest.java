/*
 * Drives the account and sync flows end to end under Robolectric. The authenticator and the sync
 * adapter are reached through their services' binders. The login screen is built from the Intent
 * the authenticator returns. Network calls go to a local HTTP server process started once for the
 * whole class. The provider is an instance field, so every test starts with an empty one and
 * asserts on the inserted ContentValues.
 */
package de.melrito.gssync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.ContactsContract;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;

import de.melrito.de.gssync.R;
import de.melrito.gssync.authenticator.*;
import de.melrito.gssync.client.Contact;
import de.melrito.gssync.platform.ContactManager;
import de.melrito.gssync.syncadapter.SyncService;

/** Account screens and sync, started as Android starts them, against stubs/ContactsServer.java. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndSyncTest {
    private static java.lang.Process server;
    private static String url;
    /**
     * A port that was bound and then released, so connecting there is refused and post throws an
     * IOException.
     */
    private static String closedUrl;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accountManager = AccountManager.get(context);
    private final Account jane = new Account("jane", Constants.ACCOUNT_TYPE);
    /**
     * Registered under the contacts authority, so ContactManager's batches land here and the test
     * reads the stored values directly.
     */
    private final ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    private Bundle answer; // what the authenticator, then the login screen, answers
    private int error;
    /**
     * Takes the caller's side of an AccountManager request: onResult keeps the last Bundle and
     * onError the code.
     */
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        public void onResult(Bundle result) { answer = result; }
        public void onRequestContinued() { }
        public void onError(int code, String message) { error = code; }
    };

    /** The phone's contacts provider; row id = index + 1. */
    public static class ContactsProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        final List<Uri> deleted = new ArrayList<Uri>();
        int batches;

        /**
         * Counts batches, then lets the default applyBatch run each operation, which calls insert
         * and delete below.
         */
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
            batches++;
            return super.applyBatch(ops);
        }
        /**
         * Ids follow the list size, so the first insert gets 1 and later back references see these
         * ids.
         */
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Only records the URI and reports no rows deleted.
         */
        public int delete(Uri uri, String selection, String[] args) { deleted.add(uri); return 0; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server source in a separate JVM with port 0, so the server picks a free port.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContactsServer.java", "0",
                "stubs/contacts.tsv").start();
        url = "http://" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().substring(13);
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        closedUrl = "http://127.0.0.1:" + closed.getLocalPort();
    }

    @AfterClass
    public static void stopServer() { server.destroy(); }

    private IAccountAuthenticator authenticator() {
        // The authenticator's binder checks this permission on each call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // asInterface on a local binder calls the authenticator directly. By the time each request
        // returns, it has delivered its Bundle to response.onResult, and so to answer.
        return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticationService.class).onBind(null));
    }

    /** Opens the screen that the authenticator asked for, fills it in and presses OK. */
    private Activity open(String url, String password) {
        // setup() runs create, start and resume so the views can be filled.
        final Activity screen = Robolectric.buildActivity(AuthenticatorActivity.class,
                (Intent) answer.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        ((EditText) screen.findViewById(R.id.url_edit)).setText(url);
        ((EditText) screen.findViewById(R.id.username_edit)).setText("jane");
        ((EditText) screen.findViewById(R.id.password_edit)).setText(password);
        // The click starts the login in the background while a dialog shows; open does not wait
        // for it.
        screen.findViewById(R.id.ok_button).performClick();
        return screen;
    }

    /** As open, then waits for the answer and returns the message shown. */
    private String login(String url, String password) throws Exception {
        final Activity screen = open(url, password);
        // Up to 400 rounds of 50 ms, about 20 seconds. Idling the main looper runs the posted
        // login result, after which the dialog is gone.
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A finishing screen means the login succeeded; otherwise the text of the message view is
        // returned.
        return screen.isFinishing() ? "finished" : ((TextView) screen.findViewById(R.id.message)).getText().toString();
    }

    private void addJane(String password, String url) {
        accountManager.addAccountExplicitly(jane, password, null);
        accountManager.setPassword(jane, password);
        // The "URL" key is the one Authenticator and SyncAdapter read.
        accountManager.setUserData(jane, "URL", url);
    }

    @Test
    public void addAccount() throws Exception {
        authenticator().addAccount(response, Constants.ACCOUNT_TYPE, Constants.AUTHTOKEN_TYPE, null, null);
        assertEquals("finished", login(url, "secret"));
        assertEquals("secret", accountManager.getPassword(jane));
        assertEquals(url, accountManager.getUserData(jane, "URL"));
        // The screen turned on automatic sync for the new account.
        assertTrue(ContentResolver.getSyncAutomatically(jane, ContactsContract.AUTHORITY));
        // answer now holds the screen's result, which replaced the Bundle with the Intent.
        assertEquals("jane " + Constants.ACCOUNT_TYPE + " " + url, answer.getString(AccountManager.KEY_ACCOUNT_NAME) + " "
                + answer.getString(AccountManager.KEY_ACCOUNT_TYPE) + " " + answer.getString(AccountManager.KEY_USERDATA));
    }

    @Test
    public void failedAddAccountKeepsTheScreenOpen() throws Exception {
        // A wrong password gets a 401 and the closed port a refused connection; both must show the
        // same message.
        for (String[] attempt : new String[][] {{url, "wrong"}, {closedUrl, "secret"}}) {
            authenticator().addAccount(response, Constants.ACCOUNT_TYPE, Constants.AUTHTOKEN_TYPE, null, null);
            assertEquals(context.getString(R.string.login_activity_loginfail_text_both), login(attempt[0], attempt[1]));
            assertEquals(0, accountManager.getAccounts().length);
        }
    }

    @Test
    public void confirmCredentials() throws Exception {
        addJane("secret", url);
        authenticator().confirmCredentials(response, jane, null);
        // The account's URL is asked, not the one typed.
        assertEquals(context.getString(R.string.login_activity_loginfail_text_pwonly), login(closedUrl, "wrong"));
        authenticator().confirmCredentials(response, jane, null);
        assertEquals("finished", login(closedUrl, "secret"));
        // The confirmation reaches the caller as a true KEY_BOOLEAN_RESULT.
        assertTrue(answer.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void updateCredentials() throws Exception {
        addJane("old", url);
        authenticator().updateCredentials(response, jane, Constants.AUTHTOKEN_TYPE, null);
        // The closed URL typed here is never asked, so success shows that the stored URL is used
        // and, by the next assertion, kept.
        assertEquals("finished", login(closedUrl, "secret"));
        assertEquals("secret", accountManager.getPassword(jane));
        assertEquals(url, accountManager.getUserData(jane, "URL"));
    }

    @Test
    public void cancelALoginInProgress() throws Exception {
        final ServerSocket silent = new ServerSocket(0); // takes the connection, never answers
        authenticator().addAccount(response, Constants.ACCOUNT_TYPE, Constants.AUTHTOKEN_TYPE, null, null);
        final Activity screen = open("http://127.0.0.1:" + silent.getLocalPort(), "secret");
        // Cancelling while the request still waits on the silent socket must finish the screen and
        // report a cancel error.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(AccountManager.ERROR_CODE_CANCELED, error);
        silent.close();
    }

    private SyncResult sync(String password, String url) throws Exception {
        addJane(password, url);
        // The sync adapter binder is called as if from the system uid, the way the sync manager
        // calls it.
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // as the sync manager
        final BlockingQueue<SyncResult> result = new LinkedBlockingQueue<SyncResult>();
        // startSync runs onPerformSync on the adapter's own thread and reports through onFinished,
        // which feeds the queue.
        ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(null)).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() { }
            public void onFinished(SyncResult syncResult) { result.add(syncResult); }
        }, ContactsContract.AUTHORITY, jane, new Bundle());
        // poll gives null if no result arrives within 30 seconds.
        return result.poll(30, TimeUnit.SECONDS);
    }

    /** A raw contact's SOURCE_ID, or a data row's raw contact id, mimetype, data1-3 and sync1. */
    private String row(int i) {
        final ContentValues v = contacts.rows.get(i);
        // Only raw contact rows carry "sourceid"; an absent key in a data row prints as "null".
        return v.containsKey("sourceid") ? v.getAsString("sourceid") : v.get("raw_contact_id") + " " + v.get("mimetype")
                + " " + v.get("data1") + " " + v.get("data2") + " " + v.get("data3") + " " + v.get("data_sync1");
    }

    @Test
    public void syncContacts() throws Exception {
        assertFalse(sync("secret", url).hasError());
        final Uri deleted = contacts.deleted.get(0);
        // The old rows are removed for jane's account only, as a sync adapter call.
        assertEquals("jane true", deleted.getQueryParameter("account_name") + " " + deleted.getQueryParameter("caller_is_syncadapter"));
        assertEquals(12, contacts.rows.size()); // jane's four contacts: raw contact, name and phone rows
        assertEquals("Doe, John", row(0));
        // In a name row, data1 is the display name, data2 the given name and data3 the family
        // name.
        assertEquals("1 vnd.android.cursor.item/name Doe, John John Doe null", row(1));
        // No info, empty info, a text as info.
        assertEquals("1 vnd.android.cursor.item/phone_v2 +49 30 1234567 12 null null", row(2));
        // Raw contact ids run 1, 4, 7, 10 because every contact takes three rows, its raw contact
        // first.
        assertEquals("4 vnd.android.cursor.item/phone_v2 +49 40 7654321 12 null 2", row(5));
        assertEquals("7 vnd.android.cursor.item/phone_v2 +49 89 5550100 0 work 3", row(8));
        assertEquals("Eve", row(9)); // no last name, no comma
    }

    @Test
    public void failedSyncIsCountedAndLeavesTheContactsAlone() throws Exception {
        // Each sync call adds jane again with the given password and URL; a 401 counts as an auth
        // exception.
        assertEquals(1, sync("wrong", url).stats.numAuthExceptions);
        assertEquals(1, sync("secret", closedUrl).stats.numIoExceptions);
        // Both fetches fail before ContactManager runs, so nothing is deleted or inserted.
        assertTrue(contacts.deleted.isEmpty() && contacts.rows.isEmpty());
    }

    @Test
    public void manyContactsGoInSeveralBatches() {
        final List<Contact> list = new ArrayList<Contact>();
        // 18 contacts give 54 operations, one contact more than the first batch takes.
        for (int i = 0; i < 18; i++) {
            final Contact contact = new Contact();
            contact.setLastName("Last" + i);
            contact.setPhonenumber("555" + i);
            list.add(contact);
        }
        ContactManager.syncContacts(context, jane, list);
        assertEquals(2, contacts.batches); // 17 contacts of three rows fill the first
        // Row 53 is the phone row of the 18th contact, whose rows are 51 to 53. Its raw contact at
        // index 51 has id 52, so ids keep counting across batches.
        assertEquals("52 vnd.android.cursor.item/phone_v2 55517 12 null null", row(53));
    }
}
