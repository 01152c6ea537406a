/*
 * Login reply whose token sits inside a nested value object; a missing value yields a null token.
 */
package de.melterel.android.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    private Value value;

    public String getToken() {
        return Defaulter.get(value, new Value()).token;
    }

    private static class Value {
        private String token;
    }
}
