/*
 * Static checks on form input; each returns false for null. Emails must match Android's address
 * pattern, passwords only need a minimum length, and first and last names share one letter-based
 * pattern.
 */
package com.lordalor.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Input checks of the forms.
 */
public class Validator
{
    private static final int MIN_PASSWORD_LENGTH = 6;

    /* letters, with spaces, apostrophes, dots or hyphens between them */
    private static final String NAME_PATTERN = "\\p{L}+([ '.-]+\\p{L}+)*\\.?";

    public static boolean isValidEmail(CharSequence email)
    {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password)
    {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    public static boolean isValidFirstName(String firstName)
    {
        return isValidName(firstName);
    }

    public static boolean isValidLastName(String lastName)
    {
        return isValidName(lastName);
    }

    private static boolean isValidName(String name)
    {
        // Outer whitespace is trimmed first, then the whole string must match: " O'Neil " passes,
        // while "J2" fails on the digit.
        return name != null && name.trim().matches(NAME_PATTERN);
    }
}
