package com.android.ex.seedonkchips;

import android.os.Build;

public class ChipsUtil {

    /**
     * @return true if this build supports the fancy chips UI, false otherwise
     */
    public static boolean supportsChipsUi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
