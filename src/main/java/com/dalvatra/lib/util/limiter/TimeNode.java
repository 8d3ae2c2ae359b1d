/*
 * Holds one recorded call time plus the freeze state for each strategy key. The map is created on
 * first use, before any lookup, so the methods can run on a node whose map was never set.
 */
package com.dalvatra.lib.util.limiter;

import java.io.Serializable;
import java.util.HashMap;

class TimeNode implements Serializable {
    private long timeStamp;
    private HashMap<String, FreezeNode> freezes;


    private void checkFreeze() {
        if (freezes == null) {
            freezes = new HashMap<>();
        }

    }

    void freeze(String strategy) {
        checkFreeze();
        FreezeNode node = freezes.get(strategy);
        if (node == null) {
            node = new FreezeNode();
            freezes.put(strategy, node);
        }
        node.freeze();
    }

    long getFreezeRemain(String strategy, long punishTime) {
        checkFreeze();
        FreezeNode node = freezes.get(strategy);
        // A strategy never frozen on this node has no wait left.
        return node != null ? node.getFreezeRemain(punishTime) : 0;
    }

    long getTimeStamp() {
        return timeStamp;
    }

    void init() {
        timeStamp = System.currentTimeMillis();
        checkFreeze();
    }

    boolean checkFreeze(String strategy, long punishTime) {
        checkFreeze();
        FreezeNode node = freezes.get(strategy);
        // A missing entry counts as not frozen, and an expired freeze also clears its flag.
        return node != null && node.checkFreeze(punishTime);
    }
}
