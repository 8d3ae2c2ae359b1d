/*
 * Converts objects to and from byte arrays with Java serialization, and to and from JSON with
 * Gson. It also maps a Class to a SimpleDataType, which simpleParse uses to read one field of a
 * JSON object as the matching boxed primitive. The byte and whole-object JSON conversions log
 * their failures and return null instead of throwing. simpleParse lets exceptions from the JSON
 * parser reach its caller.
 */
package com.dalvatra.lib.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.util.enums.SimpleDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;

public final class ParserUtil {

    /**
     * Returns null for null input and for any failure while reading, such as a corrupt stream or
     * an unknown class. A warning is logged on failure.
     */
    public static Object bytes2Object(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bis);
            return ois.readObject();
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("bytes to object error", e);
        } finally {
            // The streams are closed in finally, so they are released after a successful return as
            // well as after an error.
            IOUtils.close(bis);
            IOUtils.close(ois);
        }
        return null;
    }

    /**
     * Compares by identity, so a primitive type and its boxed form map to the same value. Any
     * other class, including other Number types, gives UN_SUPPORT.
     */
    public static <T> SimpleDataType getDataTypeByClass(Class<T> clazz) {
        if (clazz == String.class) {
            return SimpleDataType.STRING;
        } else if (clazz == long.class || clazz == Long.class) {
            return SimpleDataType.LONG;
        } else if (clazz == int.class || clazz == Integer.class) {
            return SimpleDataType.INT;
        } else if (clazz == short.class || clazz == Short.class) {
            return SimpleDataType.SHORT;
        } else if (clazz == byte.class || clazz == Byte.class) {
            return SimpleDataType.BYTE;
        } else if (clazz == boolean.class || clazz == Boolean.class) {
            return SimpleDataType.BOOLEAN;
        } else if (clazz == double.class || clazz == Double.class) {
            return SimpleDataType.DOUBLE;
        } else if (clazz == float.class || clazz == Float.class) {
            return SimpleDataType.FLOAT;
        } else if (clazz == char.class || clazz == Character.class) {
            return SimpleDataType.CHAR;
        } else {
            return SimpleDataType.UN_SUPPORT;
        }
    }

    /**
     * When data is empty per TextUtil.isEmpty, Gson is never called and null is returned. Parse
     * errors are logged and also give null.
     */
    public static <T> T parse(String data, Type clazz) {
        T result = null;
        if (!TextUtil.isEmpty(data)) {
            try {
                Gson gson = new Gson();
                // A raw Class takes the typed fromJson overload. Any other Type, such as a
                // parameterized type, goes through fromJson(String, Type).
                if (clazz instanceof Class) {
                    result = gson.fromJson(data, (Class<T>) clazz);
                } else {
                    result = gson.fromJson(data, clazz);
                }
            } catch (Exception e) {
                ILogger.getLogger(ILogger.UTIL_MODULE).error("parse json to module error", e);
            }
        }
        return result;
    }

    /**
     * Returns null for null input, or when writing throws an IOException (for example, a field
     * that is not serializable). A warning is logged on failure.
     */
    public static byte[] serializable2Bytes(final Serializable serializable) {
        if (serializable == null) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(serializable);
            return baos.toByteArray();
        } catch (IOException e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("serializable to bytes error", e);
        } finally {
            IOUtils.close(baos);
            IOUtils.close(oos);
        }
        return null;
    }

    /**
     * data must parse to a JSON object. If key is missing, the result is the zero value of the
     * requested type. For example, with {"a":5} and Integer.class, key "a" gives 5 and key "b"
     * gives 0.
     */
    public static <T> Object simpleParse(String data, String key, Class<T> clazz) {
        Object value;
        SimpleDataType dataType = getDataTypeByClass(clazz);
        JsonObject object = new JsonParser().parse(data)
                .getAsJsonObject();
        JsonElement element = object.get(key);
        switch (dataType) {
            case STRING:
                value = (element != null ? element.getAsString() : "");
                break;
            case INT:
                value = (element != null ? element.getAsInt() : 0);
                break;
            case LONG:
                value = (element != null ? element.getAsLong() : 0L);
                break;
            case DOUBLE:
                value = (element != null ? element.getAsDouble() : 0.0);
                break;
            case BOOLEAN:
                // Short-circuits, so a missing key gives false without calling getAsBoolean.
                value = (element != null && element.getAsBoolean());
                break;
            case BYTE:
                value = (element != null ? element.getAsByte() : 0);
                break;
            case SHORT:
                value = (element != null ? element.getAsShort() : 0);
                break;
            case CHAR:
                // The constant 0 in this conditional is typed as char. A missing key therefore
                // gives a Character with value zero rather than an Integer; the BYTE and SHORT
                // branches behave the same way.
                value = (element != null ? element.getAsCharacter() : 0);
                break;
            case FLOAT:
                value = (element != null ? element.getAsFloat() : 0.0f);
                break;
            // For an unsupported class, an empty string is returned whatever the JSON holds.
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * A new Gson is created on each call. A null value gives the string "null".
     */
    public static <T> String toJson(T value) {
        Gson gson = new Gson();
        return gson.toJson(value);
    }

}
