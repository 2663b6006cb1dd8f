/*
 * Maps contact type codes from Android's contacts provider to user-facing labels read from the
 * app's string resources, using a separate mapping for phone numbers and for email addresses, each
 * with a default label for codes it does not list.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.p1.mobile.p1android.R;

public class ContactLabelUtils {
	
	/** Public methods */
	
    public static String determinePhoneNumberLabel(final int typeCode, final Context context) {
        final String label;
        switch (typeCode) {
        case Phone.TYPE_HOME:
            label = context.getString(R.string.phone_label_home);
            break;
        case Phone.TYPE_MOBILE:
            label = context.getString(R.string.phone_label_mobile);
            break;
        case Phone.TYPE_WORK:
            label = context.getString(R.string.phone_label_work);
            break;
        // Any code not matched above, including invalid values, lands here, so the method never
        // returns null.
        default:
            label = context.getString(R.string.phone_label_default);
            break;
        }

        return label;
    }
    
    /**
     * Email.TYPE_MOBILE is handled beside home and work; any other email code, such as
     * Email.TYPE_OTHER, gets the default email label.
     */
    public static String determineEmailLabel(final int code, final Context context) {
        final String label;
        switch (code) {
        case Email.TYPE_HOME:
            label = context.getString(R.string.email_label_home);
            break;
        case Email.TYPE_WORK:
            label = context.getString(R.string.email_label_work);
            break;
        case Email.TYPE_MOBILE:
            label = context.getString(R.string.email_label_mobile);
            break;
        default:
            label = context.getString(R.string.email_label_default);
            break;
        }

        return label;
    }
}
