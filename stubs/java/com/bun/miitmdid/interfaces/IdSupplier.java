/* Stand-in for the MSA OAID SDK (com.bun.miitmdid): a device identifier provider for running this project without the real SDK. */
package com.bun.miitmdid.interfaces;

/** The device's identifiers. */
public interface IdSupplier {
    String getOAID();
}
