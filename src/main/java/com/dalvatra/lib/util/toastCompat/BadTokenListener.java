/*
 * Single-method callback interface that receives a Toast when its onBadTokenCaught method is
 * invoked.
 */
package com.dalvatra.lib.util.toastCompat;

import android.widget.Toast;

public interface BadTokenListener {

    void onBadTokenCaught(final Toast toast);
}
