package com.android.ex.seedonkchips;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The recipient field for screens built for API levels below 11.
 */
public class RecipientEditTextViewMin8 extends RecipientEditTextView {

    public RecipientEditTextViewMin8(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
