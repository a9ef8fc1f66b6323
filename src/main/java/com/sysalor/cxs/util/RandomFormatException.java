package com.sysalor.cxs.util;

/**
 * A 32-character hex id is malformed.
 */
public class RandomFormatException extends Exception {
}
