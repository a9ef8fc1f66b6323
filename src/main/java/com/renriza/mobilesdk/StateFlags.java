/*
 * Three boolean flags that all start false and can only be read.
 */
package com.renriza.mobilesdk;

class StateFlags {
    private boolean running = false;
    private boolean paused = false;
    private boolean failed = false;

    boolean getRunning() { return running; }
    boolean getPaused() { return paused; }
    boolean getFailed() { return failed; }
}
