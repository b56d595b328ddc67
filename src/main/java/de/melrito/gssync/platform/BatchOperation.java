/*
 * Queues contact provider operations so that many inserts and deletes go out in one applyBatch
 * call. Callers add operations, watch size to decide when to flush, and call execute, which always
 * leaves the queue empty.
 */
package de.melrito.gssync.platform;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects operations and applies them, in order, as one batch to the contacts provider.
 */
public class BatchOperation {
    private static final String TAG = "BatchOperation";

    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = resolver;
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies the batch, then starts a new one.
     */
    public void execute() {
        // An empty queue makes no provider call.
        if (mOperations.size() == 0) {
            return;
        }
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
        } catch (Exception e) {
            Log.e(TAG, "storing contact data failed", e);
        }
        // Cleared after a failed batch too, so its operations are dropped rather than sent again
        // with the next batch.
        mOperations.clear();
    }
}
