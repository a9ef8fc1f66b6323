package com.android.ex.seedonkchips;

import android.content.Context;

/**
 * The suggestion adapter for {@link RecipientEditTextViewMin8}, used before API 11.
 */
public abstract class BaseRecipientAdapterMin8 extends BaseRecipientAdapter {

    public BaseRecipientAdapterMin8(Context context) {
        super(context);
    }
}
