package com.android.ex.seedonkchips;

import android.accounts.Account;

/**
 * Interface for classes that can be given an account to work with.
 */
public interface AccountSpecifier {
    void setAccount(Account account);
}
