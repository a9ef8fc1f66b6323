package com.renriza.android.androidisecurityplus;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppHarness host;

    @Before public void start() throws Exception { host = new AppHarness(); }
    @After public void stop() { host.stop(); }

    @Test public void signInOpensTabsWithCameraList() throws Exception {
        final TabFragmentActivity tabs = host.launchSignedIn("alice", "alice-pw-1");
        assertTrue(AppHarness.waitFor(() -> {
            ListView list = (ListView) tabs.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 3;
        }));
    }
}
