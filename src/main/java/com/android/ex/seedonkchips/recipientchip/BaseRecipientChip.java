/*
 * Package-private contract for a recipient chip: it exposes the chip's ids, display and value
 * text, backing entry, original text and selection state.
 */
package com.android.ex.seedonkchips.recipientchip;

import com.android.ex.seedonkchips.RecipientEntry;

interface BaseRecipientChip {
    long getContactId();

    long getDataId();

    CharSequence getDisplay();

    RecipientEntry getEntry();

    CharSequence getOriginalText();

    CharSequence getValue();

    boolean isGalContact();

    boolean isSelected();

    void setOriginalText(String originalText);

    void setSelected(boolean selected);
}
