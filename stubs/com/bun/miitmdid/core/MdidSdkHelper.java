package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/*
 * Stand-in for the MSA OAID SDK (the device identifier service is not rebuilt here): a plain
 * device without the service, which reports that it does not support OAID.
 */
public class MdidSdkHelper {

    /** The result code of a device whose maker has no identifier service. */
    public static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        return INIT_ERROR_MANUFACTURER_NOSUPPORT;
    }
}
