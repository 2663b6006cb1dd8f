package com.p1.mobile.p1android.testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** For the friends tests: the device's address book as a content provider, and the texts a view shows. */
public final class FriendsTestUtil {

    private FriendsTestUtil() {
    }

    /** The texts of the view and its children, each followed by "|". */
    public static String shown(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Register with Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY). */
    public static class Contacts extends ContentProvider {
        /** One contact per entry: {display name, mimetype, data}. */
        public static final List<String[]> CONTACTS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.size() == 1) {
                MatrixCursor ids = new MatrixCursor(projection);
                for (int i = 0; i < CONTACTS.size(); i++) ids.addRow(new Object[] {i});
                return ids;
            }
            String[] contact = CONTACTS.get(Integer.parseInt(path.get(1)));
            MatrixCursor data = new MatrixCursor(projection);
            data.addRow(new Object[] {contact[0], 0, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            data.addRow(new Object[] {contact[2], 1, contact[1]});
            return data;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
