/*
 * Superscript span that shifts the baseline by shiftPercentage times half the ascent, the same way
 * for measuring and drawing; a negative argument leaves the text unshifted.
 */
package com.renriza.android.view;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

public class SpecialAlignedText extends SuperscriptSpan {
    protected float shiftPercentage = 0;

    SpecialAlignedText() {
        super();
    }

    public SpecialAlignedText(float shiftPercentage) {
        super();

        if (shiftPercentage >= 0) {
            this.shiftPercentage = shiftPercentage;
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // ascent() is negative, so ascent -30 and 0.5 add -7 after truncation, which raises the
        // text.
        tp.baselineShift += (int) (tp.ascent() / 2) * this.shiftPercentage;
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.baselineShift += (int) (tp.ascent() / 2) * this.shiftPercentage;
    }
}
