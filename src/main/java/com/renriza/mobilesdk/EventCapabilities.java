package com.renriza.mobilesdk;

/**
 * The "event" part of the capabilities. The app reads no keys from it, only whether the section
 * is there.
 */
public class EventCapabilities {
}
