package com.sysalor.cxs.util;

/**
 * A message is not ready to be read or written.
 */
public class ReadNotReadyException extends Exception {
}
