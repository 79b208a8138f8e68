/* Stand-in for the MSA OAID SDK (com.bun.miitmdid): a device identifier provider for running this project without the real SDK. */
package com.bun.miitmdid.interfaces;

/** Receives the identifiers once the provider has them (supported: the device offers an OAID). */
public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier idSupplier);
}
