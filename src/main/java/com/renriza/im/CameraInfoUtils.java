package com.renriza.im;

public class CameraInfoUtils {

	/**
	 * True when the value has no fractional part, so 15.0 can be written as "15"; 12.5 gives false.
	 */
	public static boolean isZeroAfterDecimal(double value) {
		return value % 1 == 0;
	}
}
