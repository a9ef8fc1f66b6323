package com.sysalor.cxs.util;

/**
 * There is no connection to act on.
 */
public class NoConnectException extends Exception {
}
