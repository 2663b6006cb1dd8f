/*
 * A content provider for tests that serves an in-memory address book from CONTACTS. query answers
 * a one-segment path with one row per contact holding its index. A two-segment path, whose second
 * segment is that index, gets a name row and a data row for that contact. The other operations
 * change nothing.
 */
package com.p1.mobile.p1android.testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/** The device's address book. */
public final class FriendsTestUtil {

    /** Contacts, each {display name, mimetype, value}; register under ContactsContract.AUTHORITY. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so it lasts across tests; an entry's position in the list is its contact id.
         */
        public static final List<String[]> CONTACTS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> path = uri.getPathSegments();
            for (int i = 0; path.size() == 1 && i < CONTACTS.size(); i++) cursor.addRow(new Object[] {i});
            if (path.size() > 1) {
                // A second segment that is not a number, or an index past the list, throws.
                String[] contact = CONTACTS.get(Integer.parseInt(path.get(1)));
                cursor.addRow(new Object[] {contact[0], 0, StructuredName.CONTENT_ITEM_TYPE});
                cursor.addRow(new Object[] {contact[2], 1, contact[1]});
            }
            return cursor;
        }

        // Nothing else is asked of the address book.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
