/*
 * Holds strings with optional Bundles under random UUID keys. store creates the entry and returns
 * its id; callers later read the value or bundle with that id and call remove when done. Lookups
 * of unknown or removed ids return null rather than failing.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.UUID;

class PendingRequestStore {
    private class Entry {
        String value;
        Bundle bundle;

        Entry(String value) {
            this(value, null);
        }

        Entry(String value, Bundle bundle) {
            this.value = value;
            this.bundle = bundle;
        }

        private String getValue() {
            return value;
        }

        private void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        private Bundle getBundle() {
            return bundle;
        }
    }

    private HashMap<String, Entry> entries = new HashMap<String, Entry>();

    /**
     * Only returns a fresh UUID; it does not create or reserve an entry, and store makes its own
     * id.
     */
    String generateId() {
        return UUID.randomUUID().toString();
    }

    String getValue(String id) {
        // The containsKey check avoids dereferencing a missing entry, so an unknown id yields
        // null.
        if (entries.containsKey(id)) return entries.get(id).getValue();
        else return null;
    }

    Bundle getBundle(String id) {
        if (entries.containsKey(id)) return entries.get(id).getBundle();
        else return null;
    }

    String store(String value, Bundle bundle) {
        String id = UUID.randomUUID().toString();
        Entry newEntry = new Entry(value);
        // The bundle may be null, in which case getBundle returns null for this id.
        newEntry.setBundle(bundle);
        entries.put(id, newEntry);
        return id;
    }

    void remove(String id) {
        entries.remove(id);
    }
}
