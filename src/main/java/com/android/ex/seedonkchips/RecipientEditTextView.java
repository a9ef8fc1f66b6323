/*
 * Turns recipients typed into the field into chips, which are spans over each recipient's text
 * that draw a bitmap in its place. Three routes reach createChip: a picked suggestion through
 * replaceText, a typed separator through ChipWatcher, and an editor action or lost focus through
 * commitDefault. ChipWatcher works in two steps: onTextChanged only records in mCommitEnd where a
 * separator ended, and afterTextChanged makes the chip once the edit is done. Every edit the class
 * makes itself is wrapped in mEditing so the watcher does not react to it again. Taps select or
 * delete chips, and each change of selection redraws the chip's bitmap through createChipDrawable.
 */
package com.android.ex.seedonkchips;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.seedonkchips.recipientchip.DrawableRecipientChip;

/**
 * E-mail recipient field. An address picked from the suggestions, or typed and ended with a comma,
 * a semicolon, Enter or by leaving the field, becomes a chip. The text under the chips stays
 * "Name <address>, address2, ", so getText() reads as a comma separated list. Tapping a chip
 * selects it; tapping the selected chip removes it, as does deleting into it.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

    /**
     * Background for an unselected chip whose address matches the e-mail pattern; the next two are
     * for a selected chip and for one whose address does not match.
     */
    private final Drawable mChipBackground;
    private final Drawable mChipBackgroundPressed;
    private final Drawable mInvalidChipBackground;
    /**
     * Drawn only on a selected chip, in a square at its right end that is as wide as the chip is
     * high.
     */
    private final Drawable mChipDelete;
    private final int mChipPadding;
    private final int mChipHeight;
    private final float mChipFontSize;

    private Tokenizer mTokenizer;
    /** Set while this class edits the text itself, so its own watcher ignores those edits. */
    private boolean mEditing;
    /** End of a just typed separator whose token is to become a chip, or -1. */
    private int mCommitEnd = -1;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        // Values come from the layout attributes, then from the default RecipientEditTextView
        // style; the three sizes fall back to dimension resources when neither sets them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecipientEditTextView, 0,
                R.style.RecipientEditTextView);
        mChipBackground = a.getDrawable(R.styleable.RecipientEditTextView_chipBackground);
        mChipBackgroundPressed = a.getDrawable(R.styleable.RecipientEditTextView_chipBackgroundPressed);
        mInvalidChipBackground = a.getDrawable(R.styleable.RecipientEditTextView_invalidChipBackground);
        mChipDelete = a.getDrawable(R.styleable.RecipientEditTextView_chipDelete);
        mChipPadding = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipPadding,
                res.getDimensionPixelSize(R.dimen.chip_padding));
        mChipHeight = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipHeight,
                res.getDimensionPixelSize(R.dimen.chip_height));
        mChipFontSize = a.getDimension(R.styleable.RecipientEditTextView_chipFontSize,
                res.getDimension(R.dimen.chip_text_size));
        // The TypedArray must be recycled once every value has been read from it.
        a.recycle();
        addTextChangedListener(new ChipWatcher());
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        // Kept because replaceText, commitDefault and the watcher need it to find token starts;
        // until it is set, commitDefault and the watcher make no chips.
        mTokenizer = t;
    }

    /**
     * Called with the chosen suggestion; it replaces the token being typed with a chip.
     */
    @Override
    protected void replaceText(CharSequence text) {
        // Ends any input method composition first, so the range being replaced is plain text.
        clearComposingText();
        Editable s = getText();
        int end = getSelectionEnd();
        // The replaced range runs from the start of the token being typed up to the cursor.
        int start = mTokenizer.findTokenStart(s, end);
        mEditing = true;
        try {
            createChip(s, start, end, RecipientEntry.constructGeneratedEntry(text.toString()));
        } finally {
            mEditing = false;
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // The chip is made first, so the last typed address is already a chip when super handles
        // the action.
        commitDefault();
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitDefault();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super runs first so the normal cursor handling still happens; a chip tap then moves the
        // cursor to the end anyway.
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            RecipientChip chip = findChip(getOffsetForPosition(event.getX(), event.getY()));
            if (chip != null) {
                onChipTapped(chip);
            }
        }
        return handled;
    }

    /**
     * Turns the text after the last chip, if any, into a chip.
     */
    private void commitDefault() {
        if (mTokenizer == null) {
            return;
        }
        Editable s = getText();
        int end = s.length();
        // Only the text from the last token start to the end is taken; with nothing after the last
        // chip, the token is blank and commitToken returns early.
        int start = mTokenizer.findTokenStart(s, end);
        commitToken(s, start, end, end);
    }

    /**
     * Makes a chip of the text in [start, tokenEnd) and replaces [start, end) with it; blank text
     * or text already under a chip is left alone.
     */
    private void commitToken(Editable s, int start, int tokenEnd, int end) {
        String token = s.subSequence(start, tokenEnd).toString().trim();
        if (token.length() == 0 || s.getSpans(start, tokenEnd, RecipientChip.class).length > 0) {
            return;
        }
        // The previous flag is restored rather than cleared, because afterTextChanged calls this
        // while mEditing is set and relies on it staying set until its own finally clears it.
        boolean editing = mEditing;
        mEditing = true;
        try {
            createChip(s, start, end, RecipientEntry.constructGeneratedEntry(token));
        } finally {
            mEditing = editing;
        }
    }

    private void createChip(Editable s, int start, int end, RecipientEntry entry) {
        // Example: a 15-character address gives a 16-character chip text with its comma. The range
        // is replaced by those 16 characters plus a space, and the span covers only the 16,
        // leaving the space before the next token.
        String chipText = entry.toTokenString() + ",";
        s.replace(start, end, chipText + " ");
        RecipientChip chip = new RecipientChip(entry);
        // removeBrokenChips compares the span's current text against this recorded text, so it
        // must equal the spanned characters exactly.
        chip.setOriginalText(chipText);
        // Exclusive at both ends, so text typed right before or after the chip is not pulled into
        // the span, while a deletion inside the chip shrinks the span and changes its text.
        s.setSpan(chip, start, start + chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private RecipientChip findChip(int offset) {
        Editable s = getText();
        for (RecipientChip chip : s.getSpans(0, s.length(), RecipientChip.class)) {
            // Both ends are inclusive, so an offset just after the chip's comma still counts; when
            // several chips match, the first span returned wins.
            if (offset >= s.getSpanStart(chip) && offset <= s.getSpanEnd(chip)) {
                return chip;
            }
        }
        return null;
    }

    private void onChipTapped(RecipientChip tapped) {
        Editable s = getText();
        if (tapped.isSelected()) {
            int start = s.getSpanStart(tapped);
            int end = s.getSpanEnd(tapped);
            // The space that createChip put after the comma goes too, so no stray separator is
            // left; the length check keeps the index inside the text.
            if (end < s.length() && s.charAt(end) == ' ') {
                end++;
            }
            // The span is removed before its text, and the flag keeps the watcher from treating
            // the deletion as typing.
            s.removeSpan(tapped);
            mEditing = true;
            try {
                s.delete(start, end);
            } finally {
                mEditing = false;
            }
        } else {
            for (RecipientChip chip : s.getSpans(0, s.length(), RecipientChip.class)) {
                // Only the tapped chip and chips already selected are touched: the tapped one
                // becomes selected and any other selected one is cleared.
                if (chip == tapped || chip.isSelected()) {
                    chip.setSelected(chip == tapped);
                    // Setting the span again makes the text lay out the chip's new size.
                    int start = s.getSpanStart(chip);
                    int end = s.getSpanEnd(chip);
                    s.removeSpan(chip);
                    s.setSpan(chip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // The cursor goes to the end after every tap, undoing wherever the touch placed it inside
        // a chip.
        setSelection(s.length());
    }

    /**
     * Removes, with all its text, every chip whose text was changed, e.g. by deleting into it.
     */
    private boolean removeBrokenChips(Editable s) {
        boolean removed = false;
        for (RecipientChip chip : s.getSpans(0, s.length(), RecipientChip.class)) {
            int start = s.getSpanStart(chip);
            int end = s.getSpanEnd(chip);
            // Example: a backspace over a chip's comma deletes inside the exclusive span, which
            // shrinks to the text without its comma. That no longer equals the original text, so
            // the rest of the chip is deleted too.
            if (!s.subSequence(start, end).toString().equals(chip.getOriginalText().toString())) {
                s.removeSpan(chip);
                // The spans were fetched before the loop, and the Editable moves the offsets of
                // later spans as text is deleted, so the loop can go on with them.
                s.delete(start, end);
                removed = true;
            }
        }
        return removed;
    }

    private Drawable createChipDrawable(RecipientEntry entry, boolean selected) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(mChipFontSize);
        // Example: a 500 px wide view with 20 px padding on each side, 8 px chip padding and a 32
        // px chip height leaves 500 - 40 - 16 - 32 = 412 px for a selected chip's label, or 444 px
        // for an unselected one.
        int deleteWidth = selected ? mChipHeight : 0;
        String label = TextUtils.isEmpty(entry.getDisplayName()) ? entry.getDestination() : entry.getDisplayName();
        int available = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mChipPadding - deleteWidth;
        // Before layout the view width can be zero, which makes the space negative; the label is
        // then drawn uncut rather than ellipsized.
        CharSequence text = available > 0
                ? TextUtils.ellipsize(label, paint, available, TextUtils.TruncateAt.END) : label;
        // The bitmap is as wide as the measured label plus the padding on both sides and the room
        // for the delete icon.
        int width = (int) Math.ceil(paint.measureText(text, 0, text.length())) + 2 * mChipPadding + deleteWidth;

        Bitmap bitmap = Bitmap.createBitmap(width, mChipHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = selected ? mChipBackgroundPressed
                : Patterns.EMAIL_ADDRESS.matcher(entry.getDestination()).matches() ? mChipBackground
                : mInvalidChipBackground;
        background.setBounds(0, 0, width, mChipHeight);
        background.draw(canvas);
        paint.setColor(selected ? Color.WHITE : Color.BLACK);
        // Centres the text vertically, since ascent is negative: with a 32 px chip, an ascent of
        // -12 and a descent of 3, the baseline is (32 - 3 + 12) / 2 = 20.5.
        float baseline = (mChipHeight - paint.descent() - paint.ascent()) / 2;
        canvas.drawText(text, 0, text.length(), mChipPadding, baseline, paint);
        if (selected) {
            mChipDelete.setBounds(width - deleteWidth, 0, width, mChipHeight);
            mChipDelete.draw(canvas);
        }

        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        // getSize and draw in RecipientChip read the chip's width and height from these bounds.
        drawable.setBounds(0, 0, width, mChipHeight);
        return drawable;
    }

    /**
     * A chip drawn in place of its entry's text, sitting on the bottom of the line.
     */
    private class RecipientChip extends ReplacementSpan implements DrawableRecipientChip {

        private final RecipientEntry mEntry;
        private CharSequence mOriginalText;
        private boolean mSelected;
        private Drawable mDrawable;

        RecipientChip(RecipientEntry entry) {
            mEntry = entry;
            mDrawable = createChipDrawable(entry, false);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Rect bounds = mDrawable.getBounds();
            if (fm != null) {
                // The line gets exactly the chip's height above the baseline and nothing below it,
                // so a line holding a chip is at least that tall.
                fm.ascent = -bounds.bottom;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            // The span is as wide as the bitmap, whatever the length of the text it covers.
            return bounds.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            canvas.save();
            // Moves the bitmap so its bottom meets the bottom of the line.
            canvas.translate(x, bottom - mDrawable.getBounds().bottom);
            mDrawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public void draw(Canvas canvas) {
            mDrawable.draw(canvas);
        }

        @Override
        public Rect getBounds() {
            return mDrawable.getBounds();
        }

        @Override
        public long getContactId() {
            return mEntry.getContactId();
        }

        @Override
        public long getDataId() {
            return mEntry.getDataId();
        }

        @Override
        public CharSequence getDisplay() {
            return mEntry.getDisplayName();
        }

        @Override
        public RecipientEntry getEntry() {
            return mEntry;
        }

        @Override
        public CharSequence getOriginalText() {
            return mOriginalText;
        }

        @Override
        public CharSequence getValue() {
            return mEntry.getDestination();
        }

        /**
         * Entries come from the phone's own address book, never from a global directory.
         */
        @Override
        public boolean isGalContact() {
            return false;
        }

        @Override
        public boolean isSelected() {
            return mSelected;
        }

        @Override
        public void setOriginalText(String originalText) {
            mOriginalText = originalText;
        }

        @Override
        public void setSelected(boolean selected) {
            // Rebuilds the bitmap only on a real change, since each rebuild draws a new one.
            if (mSelected != selected) {
                mSelected = selected;
                mDrawable = createChipDrawable(mEntry, selected);
            }
        }
    }

    private class ChipWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only inserted text is checked, and only its last character, so pasting text with a
            // separator in the middle makes no chip.
            if (!mEditing && count > 0) {
                char c = s.charAt(start + count - 1);
                if (c == ',' || c == ';' || c == '\n') {
                    // Example: typing a comma at index 5 gives start 5 and count 1, so mCommitEnd
                    // becomes 6, the index just past the separator.
                    mCommitEnd = start + count;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mEditing) {
                return;
            }
            int commitEnd = mCommitEnd;
            // Cleared before use so that a stale position never carries into a later edit, even
            // when nothing is committed.
            mCommitEnd = -1;
            mEditing = true;
            try {
                // A chip removed here shifts the text, so the separator is then left as typed.
                if (!removeBrokenChips(s) && commitEnd > 0 && commitEnd <= s.length() && mTokenizer != null) {
                    int separator = commitEnd - 1;
                    // The token runs from its start up to the separator. The separator is left out
                    // of the token but is replaced along with it, so typing a semicolon still
                    // yields the chip's comma and space.
                    commitToken(s, mTokenizer.findTokenStart(s, separator), separator, commitEnd);
                }
            } finally {
                mEditing = false;
            }
        }
    }
}
