package com.dalvatra.lib.util.callbacks;

/**
 * FrequencyLimiter 的限制策略：period 毫秒内最多 count 次，超出则冻结 punishTime 毫秒
 */
public interface LimiterStrategy {

    int count();

    long period();

    long punishTime();

    /**
     * Keeps each strategy's freeze apart from the others'.
     */
    String getStrategyKey();
}
