/*
 * Stand-in for the device security service's device-token listener, which AdEnvironment implements.
 */
package com.alibaba.wireless.security.open.umid;

public interface IUMIDInitListenerEx {

    void onUMIDInitFinishedEx(String umid, int errorCode);
}
