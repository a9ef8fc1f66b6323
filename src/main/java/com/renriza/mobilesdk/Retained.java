package com.renriza.mobilesdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A marker annotation retained at runtime.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface Retained {
}
