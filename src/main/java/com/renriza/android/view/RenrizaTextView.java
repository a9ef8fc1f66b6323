package com.renriza.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renriza.android.util.Constants;
import com.renriza.util.MyStaticObject;

/**
 * Icon text view: it draws its text in the Renriza icon font unless a caller sets another
 * typeface. The font loaded at app start is used; before that, it is read from the assets.
 */
public class RenrizaTextView extends TextView {

    public RenrizaTextView(Context context) {
        super(context);
        init(context);
    }

    public RenrizaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RenrizaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Typeface typeface = MyStaticObject.getRenrizaFonts();
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), Constants.RENRIZA_FONT);
        }
        setTypeface(typeface);
    }
}
