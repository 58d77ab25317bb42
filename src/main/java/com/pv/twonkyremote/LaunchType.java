/*
 * Integer codes 0 to 3 for the launch kinds: default, beam, reconnect and completed.
 */
package com.pv.twonkyremote;

public class LaunchType {
   public static final int TWONKY_LAUNCH_DEFAULT = 0;
   public static final int TWONKY_LAUNCH_BEAM = 1;
   public static final int TWONKY_LAUNCH_RECONNECT = 2;
   public static final int TWONKY_LAUNCH_COMPLETED = 3;
}
