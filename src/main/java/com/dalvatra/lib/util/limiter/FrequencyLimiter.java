/*
 * Rate-limits an action per key: each key maps to one shared limiter whose TimeRecorder of past
 * call times is loaded from, and written back to, a disk cache. Strategies must be set before
 * acquiring, and the largest strategy count caps how many times are kept. Each acquire records the
 * current time, then checks the strategies in order and returns the first nonzero wait in
 * milliseconds, or 0 when the call is allowed.
 */
package com.dalvatra.lib.util.limiter;

import androidx.collection.SimpleArrayMap;

import com.blankj.utilcode.util.CacheDiskUtils;
import com.dalvatra.lib.util.callbacks.LimiterStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FrequencyLimiter implements Serializable {

    private static final String SAVE_KEY = "frequency";
    /**
     * 缓存过期时间五个小时
     */
    private static final int SAVE_TIME = 60 * 60 * 5;
    /**
     * In-memory registry, so every getInstance call with the same key returns the same limiter
     * within the process.
     */
    private static final SimpleArrayMap<String, FrequencyLimiter> CACHE_MAP = new SimpleArrayMap<>();

    private List<LimiterStrategy> strategies;
    private String key;
    private TimeRecorder timeRecord;

    private long acquireInternal(boolean needAddNode) {
        if (needAddNode) {
            timeRecord.recorderTime();
        }

        long remain;
        for (LimiterStrategy strategy : strategies) {
            remain = timeRecord.acquire(strategy, needAddNode);
            // Persists after each strategy, so a freeze mark set by acquire is saved even when the
            // loop returns early.
            update();
            if (remain > 0) {
                return remain;
            }
        }
        return 0;
    }

    private FrequencyLimiter(String key) {
        this.key = key;
        timeRecord = (TimeRecorder) CacheDiskUtils.getInstance(SAVE_KEY).getSerializable(key, null);
        if (timeRecord == null) {
            timeRecord = new TimeRecorder();
        }
    }

    /**
     * 实例化
     */
    public static FrequencyLimiter getInstance(String key) {
        FrequencyLimiter limiter = CACHE_MAP.get(key);
        if (limiter == null) {
            limiter = new FrequencyLimiter(key);
            CACHE_MAP.put(key, limiter);
        }
        return limiter;
    }

    private void update() {
        CacheDiskUtils.getInstance(SAVE_KEY).put(key, timeRecord, SAVE_TIME);
    }


    /**
     * 获取访问令牌，没有则获取失败，冻结一段时间，需要调用前端限制不发生操作事件
     */
    public long acquire() {
        return acquireInternal(true);
    }

    /**
     * 设置限制策略
     */
    public void setStrategies(LimiterStrategy... strategies) {
        if (this.strategies != null) {
            this.strategies.clear();
        } else {
            this.strategies = new ArrayList<>();
        }

        int maxSize = 0;
        for (LimiterStrategy strategy : strategies) {
            this.strategies.add(strategy);
            if (strategy.count() > maxSize) {
                maxSize = strategy.count();
            }
        }
        // Keeps the deque only as long as the largest count needs; for example, counts 3 and 5
        // keep 5 times.
        timeRecord.setMaxSize(maxSize);
    }

    /**
     * 尝试获取，获取失败不冻结，只是如果不成功，不走原有操作流程，不改变缓存中的频率记录
     */
    public long tryAcquire() {
        return acquireInternal(false);
    }

}
