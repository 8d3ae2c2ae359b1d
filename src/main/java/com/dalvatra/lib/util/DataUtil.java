package com.dalvatra.lib.util;


import com.dalvatra.lib.log.ILogger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 管理数据处理的工具类
 */
public class DataUtil {

    private static Pattern digitPattern;
    private static Random random;

    public static String toHex(byte[] data) {
        return toHex(data, true);
    }

    /**
     * byte -> String
     *
     * @param bytes
     * @return
     */
    public static String byteToString(byte[] bytes) {
        return byteToString(bytes, Charset.defaultCharset());
    }

    /**
     * byte -> 16进制字符串
     *
     * @param data
     * @param isUp 是否大写
     * @return
     */
    public static String toHex(byte[] data, boolean isUp) {
        // %02X pads each byte to two digits, for example 0x0A -> "0A"; the output is always twice
        // the input length.
        String mFormatStr = isUp ? "%02X" : "%02x";
        StringBuilder mHexStr = new StringBuilder();
        for (byte mByte : data) {
            mHexStr.append(String.format(mFormatStr, mByte));
        }
        return mHexStr.toString();
    }

    /**
     * String -> byte
     *
     * @param string
     * @return
     */
    public static byte[] StringToByte(String string) {
        return StringToByte(string, Charset.defaultCharset());
    }

    /**
     * String -> byte
     *
     * @param string
     * @return
     */
    public static byte[] StringToByte(String string, Charset charset) {
        return string.getBytes(charset);
    }

    /**
     * byte -> String
     *
     * @param bytes
     * @param charset
     * @return
     */
    public static String byteToString(byte[] bytes, Charset charset) {
        // A null charset falls back to the platform default, while StringToByte passes the charset
        // straight to getBytes.
        return new String(bytes, charset != null ? charset : Charset.defaultCharset());
    }

    /**
     * 获取一个随机数
     *
     * @param unRepeatSize 随机数的范围
     * @return
     */
    public static int getRandomNum(int unRepeatSize) {
        // Lazily created and shared with getRandomFloat; this check is not synchronized.
        if (random == null) {
            random = new Random();
        }
        // Result is in [0, unRepeatSize); zero or a negative bound makes nextInt throw.
        return random.nextInt(unRepeatSize);
    }

    private static void initDigitCheck() {
        if (digitPattern == null) {
            // The * quantifier also accepts "", so isDigit("") returns true; null returns false.
            digitPattern = Pattern.compile("[0-9]*");
        }
    }

    /**
     * 判断是否为数字字符串
     *
     * @param str
     * @return
     */
    public static boolean isDigit(String str) {
        initDigitCheck();
        if (str == null) {
            return false;
        }
        return digitPattern.matcher(str).matches();
    }

    /**
     * 获取一个随机浮点数
     *
     * @return
     */
    public static float getRandomFloat() {
        if (random == null) {
            random = new Random();
        }
        return random.nextFloat();
    }

    /**
     * 简单摘要算法
     *
     * @return
     */
    public static String getHashed(String byteString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
            // input.
            return toHex(digest.digest(byteString.getBytes()));
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
        }
        // If the digest cannot be computed, the input is returned unchanged instead of a hash.
        return byteString;
    }

    /**
     * 生成UUID，HEX格式 8-4-4-4-12
     *
     * @return
     */
    public static String getUUID() {
        String uuid = UUID.randomUUID().toString();
        ILogger.getLogger(ILogger.UTIL_MODULE).info("uuid-->" + uuid);
        return uuid;
    }

    /**
     * 获取不重复随机数
     * @param container
     * @param repeatSize
     * @return
     */
    public static int getUnRepeatRandom(List<Integer> container, int repeatSize) {
        // -1 and -2 are error codes, so the list must not hold those values if callers are to tell
        // them apart.
        if (container == null) {
            return -1;
        }

        if (repeatSize >= container.size()) {
            return -2;
        }

        // Draws only from the first size - repeatSize slots, then swaps the picked value to the
        // end of that range, out of the next draw's. For example, size 10 and repeatSize 3 draws
        // from indexes 0..6 and moves the pick to index 6; the first draw passes 0.
        int unRepeatSize = container.size() - repeatSize;
        int index = getRandomNum(unRepeatSize);
        int result = container.get(index);

        container.set(index, container.get(unRepeatSize - 1));
        container.set(unRepeatSize - 1, result);
        ILogger.getLogger(ILogger.UTIL_MODULE).info("当前随机数--->" + result);
        return result;
    }
}
