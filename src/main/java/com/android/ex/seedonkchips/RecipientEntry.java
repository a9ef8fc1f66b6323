package com.android.ex.seedonkchips;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

/**
 * One recipient: a display name and an e-mail address, with the ids of the contact and of its
 * e-mail row when it came from the address book (-1 for an address typed by hand).
 */
public class RecipientEntry {

    public static final long INVALID_ID = -1;

    private final String mDisplayName;
    private final String mDestination;
    private final long mContactId;
    private final long mDataId;

    public RecipientEntry(String displayName, String destination, long contactId, long dataId) {
        mDisplayName = displayName;
        mDestination = destination;
        mContactId = contactId;
        mDataId = dataId;
    }

    /**
     * Makes an entry for typed text such as "Ann <ann@example.com>" or "ann@example.com".
     */
    public static RecipientEntry constructGeneratedEntry(String text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        if (tokens.length > 0 && !TextUtils.isEmpty(tokens[0].getAddress())) {
            return new RecipientEntry(tokens[0].getName(), tokens[0].getAddress(), INVALID_ID, INVALID_ID);
        }
        return new RecipientEntry(null, text.trim(), INVALID_ID, INVALID_ID);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    /**
     * The text the field holds for this entry: "Name <address>", or the bare address.
     */
    public String toTokenString() {
        if (TextUtils.isEmpty(mDisplayName)) {
            return mDestination;
        }
        return new Rfc822Token(mDisplayName, mDestination, null).toString();
    }
}
