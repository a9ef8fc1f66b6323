package com.android.ex.seedonkchips;

public final class R {

    public static final class attr {
        public static final int chipAlternatesLayout = 2130772141;
        public static final int chipBackground = 2130772138;
        public static final int chipBackgroundPressed = 2130772139;
        public static final int chipDelete = 2130772140;
        public static final int chipFontSize = 2130772144;
        public static final int chipHeight = 2130772143;
        public static final int chipPadding = 2130772142;
        public static final int invalidChipBackground = 2130772137;
    }

    public static final class dimen {
        public static final int chip_height = 2131296261;
        public static final int chip_padding = 2131296270;
        public static final int chip_text_size = 2131296271;
        public static final int line_spacing_extra = 2131296338;
    }

    public static final class drawable {
        public static final int chip_background = 2130837611;
        public static final int chip_background_invalid = 2130837612;
        public static final int chip_background_selected = 2130837613;
        public static final int chip_delete = 2130837614;
        public static final int ic_contact_picture = 2130837662;
        public static final int list_item_font_primary = 2130837679;
        public static final int list_item_font_secondary = 2130837680;
    }

    public static final class id {
        public static final int text1 = 2131624166;
    }

    public static final class integer {
        public static final int chips_max_lines = 2131427332;
    }

    public static final class layout {
        public static final int chips_alternate_item = 2130903078;
        public static final int chips_recipient_dropdown_item = 2130903079;
        public static final int copy_chip_dialog_layout = 2130903084;
        public static final int more_item = 2130903097;
    }

    public static final class string {
        public static final int copy_email = 2131165203;
        public static final int copy_number = 2131165204;
        public static final int done = 2131165205;
        public static final int more_string = 2131165206;
    }

    public static final class style {
        public static final int RecipientEditTextView = 2131361803;
    }

    public static final class styleable {
        public static final int[] RecipientEditTextView = {2130772137, 2130772138, 2130772139, 2130772140, 2130772141, 2130772142, 2130772143, 2130772144};
        public static final int RecipientEditTextView_invalidChipBackground = 0;
        public static final int RecipientEditTextView_chipBackground = 1;
        public static final int RecipientEditTextView_chipBackgroundPressed = 2;
        public static final int RecipientEditTextView_chipDelete = 3;
        public static final int RecipientEditTextView_chipAlternatesLayout = 4;
        public static final int RecipientEditTextView_chipPadding = 5;
        public static final int RecipientEditTextView_chipHeight = 6;
        public static final int RecipientEditTextView_chipFontSize = 7;
    }
}
