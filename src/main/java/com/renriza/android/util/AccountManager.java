/*
 * Returns the SDK's shared RenrizaAccountManager, calling init with a fixed app key first whenever
 * getInstance still returns null.
 */
package com.renriza.android.util;

import com.renriza.mobilesdk.RenrizaAccountManager;

public class AccountManager {

   public static RenrizaAccountManager getRenrizaAccountManager() {
      if (RenrizaAccountManager.getInstance() == null) {
         RenrizaAccountManager.init("YOUR_RENRIZA_APP_KEY");
      }
      return RenrizaAccountManager.getInstance();
   }
}
