/*
 * Replaces the contacts of one account in the platform contacts provider with a given list.
 * syncContacts first deletes every raw contact of that account. For each contact it then queues
 * inserts of a new raw contact with name and phone rows; when a raw contact with the same display
 * name already exists, it queues only a phone row for it. The inserts go through a shared
 * BatchOperation, which runs whenever it holds at least 50 operations and once more at the end.
 */
package de.melrito.gssync.platform;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

import de.melrito.gssync.client.Contact;

public class ContactManager {
    private static final String TAG = "ContactManager";

    /**
     * Query parts for finding a raw contact by its SOURCE_ID, which addContact sets to the display
     * name; only the _ID column is read, at index 0.
     */
    private interface UserQuery {
        String SELECTION = ContactsContract.RawContacts.SOURCE_ID + "=?";
        String[] PROJECTION = new String[]{ContactsContract.RawContacts._ID};
        int COLUMN_ID = 0;
    }

	
    /**
     * Synchronized on the class, so two syncs never interleave their delete and inserts.
     */
    public static synchronized void syncContacts(Context context, Account account, List<Contact> contacts) {
        final ContentResolver resolver = context.getContentResolver();

        final BatchOperation batchOperation = new BatchOperation(context, resolver);
        // The account name and type parameters limit the lookup queries and the delete made
        // through this URI to that account's raw contacts.
        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
        // Remove all raw contacts of this account before re-inserting them
        resolver.delete(rawContactUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true").build(), null, null);
        // The lookup sees only rows already written, including batches executed earlier in this
        // loop. A later contact with the same display name as a flushed one therefore gets its
        // phone row attached to that raw contact.
        for (Contact contact : contacts) {
        	String DisplayName = contact.getDisplayName();
            long rawContactId;
            rawContactId = lookupRawContact(resolver, rawContactUri, DisplayName);
            if (rawContactId == 0) {
                addContact(rawContactUri, contact, batchOperation);
            } else {
                    addContactData(rawContactId, contact, batchOperation);
            }
            // The check runs after all operations of a contact are queued, so a flush never
            // separates a raw contact insert from the data rows that back-reference it.
            if (batchOperation.size() >= 50) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }
    
    private static void addContact(Uri rawContactUri, Contact contact, BatchOperation batchOperation) {
        // SOURCE_ID holds the display name so lookupRawContact can find this raw contact again.
        ContentProviderOperation.Builder cpob = ContentProviderOperation.newInsert(rawContactUri);
        cpob.withValue(RawContacts.SOURCE_ID, contact.getDisplayName());
        batchOperation.add(cpob.build());

        // Index of the raw contact insert just added; for example it is 3 when three operations
        // were queued before. The data inserts reference it to get the new raw contact id.
        int backId = batchOperation.size() - 1;

        cpob = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        cpob.withValueBackReference(StructuredName.RAW_CONTACT_ID, backId);
        cpob.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        cpob.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName());
        cpob.withValue(StructuredName.FAMILY_NAME, contact.getLastName());
        cpob.withValue(StructuredName.GIVEN_NAME, contact.getFirstName());
        batchOperation.add(cpob.build());

        cpob = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        cpob.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backId);
        cpob.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        cpob.withValue(Phone.NUMBER, contact.getPhonenumber());
        // Phone type follows info: null gives TYPE_MAIN without SYNC1, and an empty string gives
        // TYPE_MAIN with the id in SYNC1. Any other text, such as "Office", gives a custom type
        // with that label plus the id in SYNC1.
        String info = contact.getInfo();
        if (info != null) {
			if (!"".equals(info)) {
				cpob.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
				cpob.withValue(Phone.LABEL, info);
			} else {
				cpob.withValue(Phone.TYPE, Phone.TYPE_MAIN);
			}
			cpob.withValue(Data.SYNC1, contact.getId());
        } else {
			cpob.withValue(Phone.TYPE, Phone.TYPE_MAIN);			
        }
        batchOperation.add(cpob.build());
    }
    
    private static void addContactData(long rawContactId, Contact contact, BatchOperation batchOperation) {
        String info = contact.getInfo();
    	// Uses the existing raw contact id directly instead of a back-reference and adds only a
    	// phone row, with the same type rules as addContact.
    	ContentProviderOperation.Builder cpob = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        cpob.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        cpob.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        cpob.withValue(Phone.NUMBER, contact.getPhonenumber());
        if (info != null) {
			if (!"".equals(info)) {
				cpob.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
				cpob.withValue(Phone.LABEL, info);
			} else {
				cpob.withValue(Phone.TYPE, Phone.TYPE_MAIN);
			}
			cpob.withValue(Data.SYNC1, contact.getId());
        } else {
			cpob.withValue(Phone.TYPE, Phone.TYPE_MAIN);			
        }
        batchOperation.add(cpob.build());
    }

    /**
     * Returns the _ID of the first raw contact of the account whose SOURCE_ID equals the name, or
     * 0 when none matches or the query returns no cursor.
     */
    private static long lookupRawContact(ContentResolver resolver, Uri rawContactUri, String DisplayName) {
        long rawContactId = 0;
        final Cursor c = resolver.query(rawContactUri, UserQuery.PROJECTION, UserQuery.SELECTION,
                new String[]{DisplayName}, null);
        try {
            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(UserQuery.COLUMN_ID);
            }
        } finally {
            // The cursor is closed even if reading from it fails.
            if (c != null) {
                c.close();
            }
        }
        return rawContactId;
    }
}
