/*
 * Models a contact of emails, phone numbers and a linked user id as content whose fields are read
 * and written through an inner IO session. It also derives a contact id from the first email or,
 * failing that, the first number.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

import com.p1.mobile.p1android.util.Md5Utils;

import java.security.InvalidParameterException;
import java.util.List;

public class Contact extends Content {

	public static final String TAG = Contact.class.getSimpleName();
	public static final String TYPE = "contact";
	
	private List<String> mEmails;
	private List<String> mNumbers;
	private String mUserId = null;
	
	
	protected Contact(String id) {
		super(id);
		// The inner session writes straight into this contact's fields, and getIOSession casts the
		// stored session back to this type.
		mIOSession = new ContactIOSession();
		Log.d( TAG, "Contact created" );
	}
	
	@Override
	public ContactIOSession getIOSession() {
		return (ContactIOSession) super.getIOSession();
	}
	
	
	
	/**
	 * An email takes precedence: with both lists non-empty, only emails.get(0) is encoded and the
	 * numbers are ignored.
	 */
	public static String generateId( List<String> emails, List<String> numbers ) {
		
		String id = null;
		
		if( emails != null && !emails.isEmpty() ) {
			id = Md5Utils.encode( emails.get( 0 ) );
		} else if( numbers != null && !numbers.isEmpty() ) {
			id = Md5Utils.encodeLast6( numbers.get( 0 ) );
		} else {
			// Thrown when both lists are null or empty.
			throw new InvalidParameterException( "Must contain at least one email or number" );
		}
		
		return id;
	}
	
	
	
	/**
	 * Follows the same email-first order as generateId, but returns the first element as given,
	 * without hashing it.
	 */
	public static String generateIdFromHash( List<String> hashedEmails, List<String> hashedNumbers ) {
		
		String id = null;
		
		if( hashedEmails != null && !hashedEmails.isEmpty() ) {
			id = hashedEmails.get( 0 );
		} else if( hashedNumbers != null && !hashedNumbers.isEmpty() ) {
			id = hashedNumbers.get( 0 );
		} else {
			throw new InvalidParameterException( "Must contain at least one email or number" );
		}
		
		return id;
	}
	
	
	
	public class ContactIOSession extends ContentIOSession {
		
		@Override
		public String getType() {
			return TYPE;
		}
		
		
		public void setEmails( List<String> emails ) {
			// Stores the caller's list reference without copying it.
			mEmails = emails;
		}
		
		public List<String> getEmails() {
			return mEmails;
		}
		
		
		public void setNumbers( List<String> numbers ) {
			mNumbers = numbers;
		}
		
		public List<String> getNumbers() {
			return mNumbers;
		}
		
		
		public String getUserId() {
			return mUserId;
		}
		
		public void setUserId( String userId) {
			mUserId = userId;
		}
		
		
		public boolean isEmpty() {
			// True when both lists are null or empty; a set user id does not count.
			return (mEmails == null || mEmails.isEmpty()) && (mNumbers == null || mNumbers.isEmpty());
		}
	}


}
