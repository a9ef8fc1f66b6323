/*
 * Lets callers show or hide a progress bar and hide the keyboard.
 */
package com.renriza.android.view;

public interface AuthenticationUiUtils {

    void showProgressBar(boolean show);

    void hideKeyboard();
}
