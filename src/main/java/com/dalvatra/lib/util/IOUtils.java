/*
 * Static helpers for closing streams quietly, reading a whole stream into text or bytes, and
 * copying between streams and files. readByte and readString build on readStream, and each copy
 * overload funnels into the stream-to-stream copy. Except for read, which closes the stream it is
 * given through its reader, the helpers close only the streams they open themselves.
 */
package com.dalvatra.lib.util;

import com.dalvatra.lib.log.ILogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * IOUtils 提供 IO 的操作支持，包括输入输出流的读写、关闭。
 */
public abstract class IOUtils {
    private static final String TAG = IOUtils.class.getSimpleName();

    /**
     * A null argument is ignored and a failing close is only logged, so this can be called in
     * finally blocks without hiding an earlier exception.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
            }
        }
    }

    public static String read(InputStream is) throws IOException {
        InputStreamReader reader = null;

        try {
            // Bytes are decoded with the platform default charset, and closing the reader in
            // finally also closes the given stream.
            reader = new InputStreamReader(is);
            StringBuilder value = new StringBuilder();

            char[] buffer = new char[1024];
            int readSize;
            while ((readSize = reader.read(buffer)) != -1) {
                value.append(buffer, 0, readSize);
            }

            return value.toString();
        } finally {
            close(reader);
        }
    }

    public static byte[] readByte(InputStream inputStream) {
        ByteArrayOutputStream baos = null;
        try {
            // Any read error gives null after a warning; the input stream itself is left open.
            baos = readStream(inputStream);
            return baos.toByteArray();
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("read byte from input stream error!", e);
        } finally {
            close(baos);
        }
        return null;
    }


    public static ByteArrayOutputStream readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Reads to the end of the stream in 1024-byte chunks; exceptions propagate to the caller.
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos;
    }

    public static String readString(InputStream inputStream) {
        ByteArrayOutputStream bos = null;
        try {
            bos = readStream(inputStream);
            // toString decodes the collected bytes with the platform default charset.
            return bos.toString();
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("read string from input stream error!", e);
        } finally {
            close(bos);
        }
        return null;
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[4096];
        int size;

        // Neither stream is closed or flushed here, so a buffered target needs a flush from the
        // caller.
        while ((size = is.read(buffer)) != -1) {
            os.write(buffer, 0, size);
        }
    }

    public static void copy(File from, OutputStream os) throws IOException {
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(from));
            // Only the file stream opened here is closed; os stays open and unflushed.
            copy(bis, os);
        } finally {
            close(bis);
        }
    }

    public static void copy(InputStream is, File to) throws IOException {
        BufferedOutputStream bos = null;

        try {
            // FileOutputStream creates or truncates the target file; the source stream is not
            // closed.
            bos = new BufferedOutputStream(new FileOutputStream(to));
            copy(is, bos);
            // Flushed here, so a failed write of the buffered rest is thrown, not only logged at
            // close.
            bos.flush();
        } finally {
            close(bos);
        }
    }

    public static void copy(File from, File to) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(from));
            bos = new BufferedOutputStream(new FileOutputStream(to));

            copy(bis, bos);
            bos.flush();
        } finally {
            close(bis);
            close(bos);
        }
    }

    public static void copy(String string, OutputStream os) throws IOException {
        // getBytes uses the platform default charset, and the stream is neither flushed nor
        // closed.
        os.write(string.getBytes());
    }
}
