/*
 * Records when one strategy froze and reports, against a given punish time in milliseconds,
 * whether that freeze still holds.
 */
package com.dalvatra.lib.util.limiter;

import java.io.Serializable;

class FreezeNode implements Serializable {
    private long freezeTime;
    private boolean freeze;


    boolean checkFreeze(long punishTime) {
        // Clears the flag once the elapsed time exceeds punishTime, so it stays false until
        // freeze() runs again.
        freeze = freeze && (System.currentTimeMillis() - freezeTime <= punishTime);
        return freeze;
    }

    void freeze() {
        freeze = true;
        freezeTime = System.currentTimeMillis();
    }

    long getFreezeRemain(long punishTime) {
        long remain = punishTime - (System.currentTimeMillis() - freezeTime);
        return remain < 0 ? 0 : remain;
    }
}
