/*
 * Nine simple value kinds, plus a tenth constant, UN_SUPPORT.
 */
package com.dalvatra.lib.util.enums;

/**
 * 简单数据类型，见 ParserUtil.getDataTypeByClass
 */
public enum SimpleDataType {
    STRING, LONG, INT, SHORT, BYTE, BOOLEAN, DOUBLE, FLOAT, CHAR, UN_SUPPORT
}
