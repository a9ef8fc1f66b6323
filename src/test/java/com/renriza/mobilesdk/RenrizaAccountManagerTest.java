/*
 * Checks under Robolectric that an account saved through RenrizaAccountManager is read back after
 * a second init with the same app key. It also checks that saving the same username with a null
 * password keeps the name but leaves no password.
 */
package com.renriza.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenrizaAccountManagerTest {

    /** Sign-in saves the password only with auto-login on; a new start reads back what was saved. */
    @Test
    public void savedAccountOutlivesARestartAndANullPasswordForgetsTheOldOne() throws Exception {
        SdkConfig.prepareSdk(RuntimeEnvironment.getApplication(), "iSecurityPlus", "en-us");
        RenrizaAccountManager.init("YOUR_RENRIZA_APP_KEY");
        RenrizaAccountManager.getInstance().saveAccount("ann01", "secret");

        // A second init plays the restart, so these assertions pass only if saveAccount stored the
        // pair where init reads it back.
        RenrizaAccountManager.init("YOUR_RENRIZA_APP_KEY");
        assertEquals("ann01", RenrizaAccountManager.getInstance().getUsername());
        assertEquals("secret", RenrizaAccountManager.getInstance().getPassword());

        RenrizaAccountManager.getInstance().saveAccount("ann01", null);
        RenrizaAccountManager.init("YOUR_RENRIZA_APP_KEY");
        assertEquals("ann01", RenrizaAccountManager.getInstance().getUsername());
        assertNull(RenrizaAccountManager.getInstance().getPassword());
    }
}
