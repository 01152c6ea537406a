/*
 * Purchase history: an overall total plus transactions, each with a location and saved items.
 * Totals, timestamps and savings are kept as strings as received, so parsing and formatting are
 * left to callers. Arrays and strings are read through Defaulter.
 */
package de.melterel.android.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;
import java.util.List;

public class History implements Serializable {
    private String total;
    private Transaction[] transactions;

    public String getTotal() {
        return Defaulter.get(total);
    }

    public List<Transaction> getTransactions() {
        return Defaulter.get(transactions);
    }

    public static class Transaction implements Serializable {
        /**
         * The timestamp is held as text rather than a Date.
         */
        private String timestamp;
        private String total;
        private Location location;
        private Item[] items;

        public String getTimestamp() {
            return Defaulter.get(timestamp);
        }

        public String getTotal() {
            return Defaulter.get(total);
        }

        public List<Item> getItems() {
            return Defaulter.get(items);
        }

        public Location getLocation() {
            // A transaction without a location returns an empty Location, so name and address can
            // be read from it directly.
            return Defaulter.get(location, new Location());
        }

        public static class Location implements Serializable {
            private String name;
            private String address;

            public String getName() {
                return Defaulter.get(name);
            }

            public String getAddress() {
                return Defaulter.get(address);
            }
        }

        public static class Item implements Serializable {
            private String name;
            private String saving;

            public String getName() {
                return Defaulter.get(name);
            }

            public String getSaving() {
                return Defaulter.get(saving);
            }
        }
    }
}
