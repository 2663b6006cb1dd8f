/*
 * Checks with sample inputs which of MISSING, BAD_FORMAT or VALID the Validator gives for email,
 * password and gender.
 */
package com.p1.mobile.p1android.validation;

import static org.junit.Assert.assertEquals;

import com.p1.mobile.p1android.validation.Validator.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signup form and change-email rules. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    @Test
    public void emailIsMissingBadOrValid() {
        assertEquals(ValidationResult.MISSING, Validator.validateEmail(""));
        // An upper-case letter alone makes the address bad.
        assertEquals(ValidationResult.BAD_FORMAT, Validator.validateEmail("Anna@example.com"));
        // A domain with no dot is bad.
        assertEquals(ValidationResult.BAD_FORMAT, Validator.validateEmail("anna@example"));
        assertEquals(ValidationResult.VALID, Validator.validateEmail("anna.b@mail.example.com"));
    }

    @Test
    public void passwordNeedsSixCharacters() {
        assertEquals(ValidationResult.MISSING, Validator.validatePassword(null));
        // Five characters are one too few; six pass.
        assertEquals(ValidationResult.BAD_FORMAT, Validator.validatePassword("12345"));
        assertEquals(ValidationResult.VALID, Validator.validatePassword("123456"));
    }

    @Test
    public void genderIsExact() {
        assertEquals(ValidationResult.MISSING, Validator.validateGender(null));
        // Gender matching is case-sensitive: only the lower-case word passes.
        assertEquals(ValidationResult.BAD_FORMAT, Validator.validateGender("Male"));
        assertEquals(ValidationResult.VALID, Validator.validateGender("female"));
    }
}
