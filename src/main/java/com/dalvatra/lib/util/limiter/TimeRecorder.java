/*
 * Keeps a bounded deque of recent call times, oldest first, and decides per strategy whether the
 * newest call is frozen or has just broken the limit. recorderTime appends a node. acquire reads
 * the last node and, when asked, compares it with an earlier one.
 */
package com.dalvatra.lib.util.limiter;

import com.dalvatra.lib.util.callbacks.LimiterStrategy;

import java.io.Serializable;
import java.util.ArrayDeque;

class TimeRecorder implements Serializable {

    private int maxSize = Integer.MAX_VALUE;
    private ArrayDeque<TimeNode> acquireTimes;


    private void checkSize() {

        // Drops from the head, the oldest end, until the size fits maxSize. It runs before each
        // append, so the deque can briefly hold maxSize plus one.
        while (acquireTimes.size() > maxSize) {

            acquireTimes.pop();
        }
    }

    private void checkTimes() {
        if (acquireTimes == null) {
            acquireTimes = new ArrayDeque<>();
        }
    }

    long acquire(LimiterStrategy strategy, boolean needAddTime) {
        checkTimes();
        checkSize();
        if (acquireTimes.size() == 0) {
            return 0;
        }
        TimeNode lastNode = acquireTimes.peekLast();

        if (lastNode.checkFreeze(strategy.getStrategyKey(), strategy.punishTime())) {
            return lastNode.getFreezeRemain(strategy.getStrategyKey(), strategy.punishTime());
        }

        if (needAddTime) {
            TimeNode[] arrays = new TimeNode[acquireTimes.size()];

            acquireTimes.toArray(arrays);
            // With 5 nodes and count 3, index 2 is the third node back from the newest, so three
            // calls within period trigger a freeze. A negative index means there are fewer calls
            // than count.
            int index = arrays.length - strategy.count();
            if (index < 0) {
                return 0;
            }
            if (index > arrays.length - 1) {
                index = arrays.length - 1;
            }
            // 从最新记录往前数第 count 次请求的记录
            TimeNode firstNode = arrays[index];
            if (lastNode.getTimeStamp() - firstNode.getTimeStamp() <= strategy.period()) {
                lastNode.freeze(strategy.getStrategyKey());
                return strategy.punishTime();
            }
        }

        return 0;
    }

    int getMaxSize() {
        return maxSize;
    }

    void recorderTime() {
        checkTimes();
        checkSize();
        TimeNode node = new TimeNode();
        node.init();
        acquireTimes.addLast(node);
    }

    void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

}
