/*
 * Server favorite record consumed by Branch.syncFavorites, plus the limits Branch checks before
 * adding or removing favorites.
 */
package de.melterel.android.model;

import de.elvivio.model.Defaulter;

import java.util.Date;

public class Favorite {
    public static final int MAX_COUNT = 10;
    public static final int MIN_COUNT = 1;

    private Branch pos;
    private String posId;
    enum Type {
        set, delete
    }
    private Type type;
    private Date timestamp;
    private Integer sortOrder;

    public Date getTimestamp() {
        return Defaulter.get(timestamp, new Date());
    }

    Type getType() {
        // A record without a type is treated as set.
        return Defaulter.get(type, Type.set);
    }

    public Branch getBranch() {
        return pos;
    }

    String getPosId() {
        return Defaulter.get(posId);
    }

    /**
     * Uses the record's own sortOrder first, then the attached branch's, then Integer.MAX_VALUE.
     */
    public int getSortOrder() {
        if (pos != null) {
            return Defaulter.get(sortOrder, pos.getSortOrder());
        } else {
            return Defaulter.get(sortOrder, Integer.MAX_VALUE);
        }
    }
}
