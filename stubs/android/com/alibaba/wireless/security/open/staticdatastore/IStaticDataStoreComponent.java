/*
 * Stand-in for the device security service's static data store, which AdEnvironment calls.
 */
package com.alibaba.wireless.security.open.staticdatastore;

public interface IStaticDataStoreComponent {

    String getExtraData(String key, String authCode);
}
