/*
 * Stand-in for Espressif's ESPTouch (SmartConfig) task interface: the members the app calls.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchTask {

    /** Blocks until the device answers, the wait runs out or the task is interrupted. */
    IEsptouchResult executeForResult();

    void interrupt();
}
