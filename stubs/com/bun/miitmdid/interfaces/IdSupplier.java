package com.bun.miitmdid.interfaces;

/*
 * Stand-in for the MSA OAID SDK (the device identifier service is not rebuilt here): a plain
 * device without the service, which reports that it does not support OAID.
 */
public interface IdSupplier {

    boolean isSupported();

    String getOAID();
}
