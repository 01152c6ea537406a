/*
 * User profile fields. Names, salutation and email are read through Defaulter, while the birth
 * date is returned as stored and can be null.
 */
package de.melterel.android.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;
import java.util.Date;

public class UserData implements Serializable {
    private String firstname;
    private String lastname;
    private String salutation;
    private String email;
    private Date bdate;

    public String getSalutation() {
        return Defaulter.get(salutation);
    }

    public String getFirstName() {
        return Defaulter.get(firstname);
    }

    public String getLastName() {
        return Defaulter.get(lastname);
    }

    public String getEmail() {
        return Defaulter.get(email);
    }

    public Date getBirthDate() {
        return bdate;
    }
}
