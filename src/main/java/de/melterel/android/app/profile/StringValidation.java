/*
 * Static checks for email, password and birthday text, plus a date parser whose format matches the
 * text the registration birthday picker writes.
 */
package de.melterel.android.app.profile;

import android.util.Patterns;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class StringValidation {
    // At least 8 characters, no whitespace
    private static final String PASSWORD_REGEX = "^(?=.*[a-zA-Z0-9])(?=\\S+$).{8,}$";

    public static boolean isValidEmailAddress(String input) {
        if (input.isEmpty()) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }

    public static boolean isValidSecurePassword(String input) {
        if (input.isEmpty()) {
            return false;
        }

        return input.matches(PASSWORD_REGEX);
    }

    public static boolean isValidAge(String birthd, int minAge) {
        Date bd = parseDateString(birthd);
        if(bd != null) {
            Calendar dob = new GregorianCalendar();
            dob.setTime(bd);
            Calendar today = new GregorianCalendar();
            // Moves the current time back by minAge years, and a birthday after that moment fails;
            // with dates parsed to midnight, someone turning 16 today passes, while a birthday one
            // day later fails.
            today.add(Calendar.YEAR, -minAge);
            if (today.before(dob))
                return false;
            return true;
        } else {
            return false;
        }
    }

    public static Date parseDateString(String input) {
        DateFormat df = SimpleDateFormat.getDateInstance();
        Date result = null;
        try {
            // Parses with the default locale's date format; on ParseException the stack trace is
            // printed and null is returned, which isValidAge treats as invalid.
            result = df.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
