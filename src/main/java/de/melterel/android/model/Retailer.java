/*
 * Retailer data attached to branches. Two retailers are equal when their ids match, whatever their
 * names or logos, and hashCode uses the same id.
 */
package de.melterel.android.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;
import java.util.Objects;

public class Retailer implements Serializable {
    private int id;
    private String name;
    private String logo;

    public int getId() {
        return id;
    }

    public String getName() {
        return Defaulter.get(name);
    }

    public String getLogoUrl() {
        return Defaulter.get(logo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain Retailer.
        if (o == null || getClass() != o.getClass()) return false;
        Retailer retailer = (Retailer) o;
        return id == retailer.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
