/*
 * Turns objects into Base64 text and back in two separate formats. getEntityString and
 * readEntity(String) go through ParserUtil with the utilcode Base64 helpers. saveEntity and
 * readEntity(SharedPreferences, String) use Java object streams with Android's Base64.DEFAULT and
 * keep the text under a preference key. Each reader therefore expects text produced by its own
 * writer.
 */
package com.dalvatra.lib.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.blankj.utilcode.util.EncodeUtils;
import com.dalvatra.lib.log.ILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EntityUtil {
    private static final String TAG = EntityUtil.class.getSimpleName();

    public static String getEntityString(Serializable serializable) {
        byte[] data = ParserUtil.serializable2Bytes(serializable);
        // A failed serialization yields "" rather than null, and readEntity(String) maps "" back
        // to null.
        return data == null ? "" : EncodeUtils.base64Encode2String(data);
    }

    /**
     * 从 Base64 字符串读取对象
     */
    public static Object readEntity(String entityString) {
        return TextUtils.isEmpty(entityString) ? null : ParserUtil.bytes2Object(EncodeUtils.base64Decode(entityString));
    }

    public static void removeEntity(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences.contains(key)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            // commit writes synchronously; when the key is absent, no edit is made at all.
            editor.commit();
        }
    }

    /**
     * 保存对象到 SharedPreferences
     */
    public static void saveEntity(Object object, SharedPreferences sharedPreferences, String key) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // A non-serializable object makes writeObject throw an IOException, which is logged
            // and leaves the stored preference unchanged.
            oos.writeObject(object);
            String sBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, sBase64);
            editor.commit(); // 提交修改
        } catch (IOException e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("save entity error", e);
        } finally {
            IOUtils.close(baos);
            IOUtils.close(oos);
        }
    }

    public static Object readEntity(SharedPreferences sharedPreferences, String key) {
        String sBase64 = sharedPreferences.getString(key, "");
        // A missing key reads as "" and gives null without a log. Decode or class errors are
        // logged and also end in null, after the error line below.
        if (sBase64.length() <= 0)
            return null;

        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;

        try {
            byte[] bytes = Base64.decode(sBase64.getBytes(), Base64.DEFAULT);
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("read entity error", e);
        } finally {
            IOUtils.close(bais);
            IOUtils.close(ois);
        }
        ILogger.getLogger(ILogger.UTIL_MODULE).error("read null object with key: " + key);
        return null;
    }
}
