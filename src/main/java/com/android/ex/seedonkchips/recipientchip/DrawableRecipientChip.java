/*
 * Adds painting onto a Canvas and reporting drawn bounds to chip behaviour.
 */
package com.android.ex.seedonkchips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface DrawableRecipientChip extends BaseRecipientChip {
    void draw(Canvas canvas);

    Rect getBounds();
}
