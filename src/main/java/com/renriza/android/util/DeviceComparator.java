/*
 * Orders device aliases by looking each one up in DevicesManager. Online devices rank first; when
 * both are online, the user's own devices come next; after that, devices sort by display name,
 * ignoring case. A lookup that returns null, or a null status or settings, throws a
 * NullPointerException that is caught. That device is then treated as offline, not owned and
 * unnamed, so missing data does not abort a sort.
 */
package com.renriza.android.util;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;

import java.util.Comparator;

public class DeviceComparator implements Comparator<String> { // dev alias
   @Override
   public int compare(String dev1Alias, String dev2Alias) {
      Device dev1 = DevicesManager.getInstance().getDeviceByAlias(dev1Alias);
      Device dev2 = DevicesManager.getInstance().getDeviceByAlias(dev2Alias);

      boolean isDev1Online = false;
      boolean isDev2Online = false;
      try {
         isDev1Online = dev1.getStatus().isOnline();
      } catch (NullPointerException e) {
      }
      try {
         isDev2Online = dev2.getStatus().isOnline();
      } catch (NullPointerException e) {
      }
      // Both online or both offline falls through, and ownership is compared only when both are
      // online.
      if (isDev1Online && !isDev2Online)
         return -1;
      if (!isDev1Online && isDev2Online)
         return 1;

      boolean isMyDev1 = false;
      boolean isMyDev2 = false;
      try {
         isMyDev1 = dev1.isMyDevice();
      } catch (NullPointerException e) {
      }
      try {
         isMyDev2 = dev2.isMyDevice();
      } catch (NullPointerException e) {
      }

      if (isDev1Online && isDev2Online && isMyDev1 && !isMyDev2) {
         return -1;
      }
      if (isDev1Online && isDev2Online && !isMyDev1 && isMyDev2) {
         return 1;
      }
      String dev1DisplayName = null;
      String dev2DisplayName = null;
      // A null device leaves its own name null, so it sorts as unnamed.
      try {
         dev1DisplayName = dev1.getSettings().getDisplayName();
      } catch (NullPointerException e) {
      }
      try {
         dev2DisplayName = dev2.getSettings().getDisplayName();
      } catch (NullPointerException e) {
      }
      // Unnamed devices sort before named ones: null against "Cam" returns -1, "Cam" against null
      // returns 1, and two nulls tie.
      if (dev1DisplayName == null && dev2DisplayName == null)
         return 0;

      if (dev1DisplayName != null) {
         if (dev2DisplayName == null)
            return 1;
         else
            return dev1DisplayName.compareToIgnoreCase(dev2DisplayName);
      }
      return -1;
   }
}
