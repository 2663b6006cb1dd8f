/*
 * Checks form fields one at a time. Each static method maps its input to MISSING for null or
 * absent input, to BAD_FORMAT when a value is present but breaks a rule, and to VALID otherwise.
 */
package com.p1.mobile.p1android.validation;

import java.util.Date;
import java.util.regex.Pattern;

public class Validator {

	/**
	 * No case-insensitive flag is set, so only lowercase letters match. After the @ there must be
	 * at least one dot-terminated label and then a final suffix of 2 to 6 letters.
	 */
	private static final Pattern sEmailPattern = Pattern.compile("^([a-z0-9_\\-]+)(\\.[a-z0-9\\+_\\-]+)*@([a-z0-9\\-]+\\.)+[a-z]{2,6}$");

	public enum ValidationResult {
		VALID,
		MISSING,
		BAD_FORMAT,
	}
	
	public static ValidationResult validateName(String name) {
		return ((name != null) && (name.isEmpty() == false)) ? ValidationResult.VALID : ValidationResult.MISSING;
	}
	
	public static ValidationResult validateGender(String gender) {
		// The match is exact and case-sensitive, so "Male" or an empty string gives BAD_FORMAT,
		// not MISSING.
		return (gender == null) ? ValidationResult.MISSING :
			   (gender.equals("male") || gender.equals("female")) ? ValidationResult.VALID : ValidationResult.BAD_FORMAT;
	}
	
	public static ValidationResult validateBirthdate(Date birthdate) {
		return (birthdate == null) ? ValidationResult.MISSING : ValidationResult.VALID;
	}
	
	public static ValidationResult validateEmail(String email) {
		return ((email != null) && (email.isEmpty() == false)) ?
			   (sEmailPattern.matcher(email).matches() ? ValidationResult.VALID : ValidationResult.BAD_FORMAT) :
			   ValidationResult.MISSING;
	}
	
	/**
	 * An empty string counts as MISSING rather than BAD_FORMAT.
	 */
	public static ValidationResult validatePassword(String password) {
		// Passwords shorter than 6 characters are rejected
		return ((password != null) && (password.isEmpty() == false)) ?
			   ((password.length() < 6) ? ValidationResult.BAD_FORMAT : ValidationResult.VALID) :
			   ValidationResult.MISSING;
	}
	
}
