/*
 * Feeds the suggestion drop-down of an auto-complete field with address-book e-mail rows that
 * match the typed text. The Filter from getFilter queries the contacts e-mail filter URI in
 * performFiltering, off the UI thread. publishResults then swaps the whole result list into
 * mEntries on the UI thread, and getCount, getItem and getView read only that list. When a row is
 * picked, convertResultToString turns its entry into the text the field inserts.
 */
package com.android.ex.seedonkchips;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests e-mail addresses from the address book that match what is being typed into a
 * {@link RecipientEditTextView}. Needs the READ_CONTACTS permission.
 */
public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    /**
     * Sent to the provider as the limit query parameter, so each query returns at most this many
     * rows.
     */
    private static final int MAX_SUGGESTIONS = 10;

    /**
     * The column order matters: performFiltering reads the name, address, contact id and row id by
     * index 0 to 3.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Contacts.DISPLAY_NAME,
            Email.DATA,
            Email.CONTACT_ID,
            Email._ID
    };

    private final ContentResolver mContentResolver;
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so the adapter reports no rows before the first filter; publishResults
     * replaces the reference with a new list rather than changing this one.
     */
    private List<RecipientEntry> mEntries = new ArrayList<RecipientEntry>();

    public BaseRecipientAdapter(Context context) {
        mContentResolver = context.getContentResolver();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is assumed to come from the same layout, so it is filled again rather
        // than inflated.
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.chips_recipient_dropdown_item, parent, false);
        RecipientEntry entry = getItem(position);
        String name = entry.getDisplayName();
        ((TextView) view.findViewById(android.R.id.title)).setText(
                TextUtils.isEmpty(name) ? entry.getDestination() : name);
        ((TextView) view.findViewById(R.id.text1)).setText(entry.getDestination());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
                // A null or empty constraint skips the query and yields an empty result, which
                // publishResults then reports as an invalidated data set.
                if (!TextUtils.isEmpty(constraint)) {
                    Uri uri = Email.CONTENT_FILTER_URI.buildUpon()
                            .appendPath(constraint.toString())
                            .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(MAX_SUGGESTIONS))
                            .build();
                    // The query may return null, and the result is then simply empty; the finally
                    // block closes the cursor even if reading a row throws.
                    Cursor cursor = mContentResolver.query(uri, PROJECTION, null, null, null);
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                entries.add(new RecipientEntry(cursor.getString(0), cursor.getString(1),
                                        cursor.getLong(2), cursor.getLong(3)));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = entries;
                results.count = entries.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mEntries = (List<RecipientEntry>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text the field inserts for a picked row: a name and an address give the name
                // followed by the address in angle brackets, and a row with no name gives the bare
                // address.
                return ((RecipientEntry) resultValue).toTokenString();
            }
        };
    }
}
