/*
 * Shared singleton that turns numbers into display strings with fixed DecimalFormat patterns, each
 * using DecimalFormat's default half-even rounding.
 */
package com.dalvatra.lib.util;

import java.text.DecimalFormat;

public class DataFormatUtil {

    /**
     * Grouped with two fixed decimals: 1234567.891 becomes 1,234,567.89, while cashFormatInt drops
     * the decimals and gives 1,234,568.
     */
    private DecimalFormat cashFormat = new DecimalFormat("###,###,##0.00");
    private DecimalFormat cashFormatInt = new DecimalFormat("###,###,##0");
    private DecimalFormat dataFormat = new DecimalFormat("########0.00");
    private DecimalFormat presentPopularity = new DecimalFormat("#########.#");
    /**
     * Up to one decimal digit. The leading 0 sets a minimum of one integer digit, which
     * presentPopularity's all-# pattern does not.
     */
    private DecimalFormat percentFormat = new DecimalFormat("########0.#");
    private DecimalFormat integerFormat = new DecimalFormat("########0");

    private static DataFormatUtil ourInstance = new DataFormatUtil();

    public static DataFormatUtil getInstance() {
        return ourInstance;
    }

    private DataFormatUtil() {
    }

    public String getFormatCash(int num) {
        return cashFormat.format(num);
    }

    public String getFormatCash(double num) {
        return cashFormat.format(num);
    }

    public String getFormatCashInt(double num) {
        return cashFormatInt.format(num);
    }

    public String getFormatData(double num) {
        return dataFormat.format(num);
    }

    public String getFormatDataShow(double userPP) {
        return presentPopularity.format(userPP);
    }

    public String getFormatInteger(double destroyPP) {
        // NaN returns "0" instead of the format's NaN symbol, and half-even rounding turns 2.5
        // into "2" and 3.5 into "4".
        if (Double.isNaN(destroyPP)) {
            return "0";
        }
        return integerFormat.format(destroyPP);
    }

    //格式化百分比
    public String getFormatPercent(double percent) {
        if (Double.isNaN(percent)) {
            return "0";
        }
        // The value is not scaled by 100: 12.34 gives "12.3".
        return percentFormat.format(percent);
    }

}
