/*
 * Stand-in for the device security service's device-token component, which AdEnvironment calls.
 */
package com.alibaba.wireless.security.open.umid;

import com.alibaba.wireless.security.open.SecException;

public interface IUMIDComponent {

    void initUMID(int environment, IUMIDInitListenerEx listener) throws SecException;
}
