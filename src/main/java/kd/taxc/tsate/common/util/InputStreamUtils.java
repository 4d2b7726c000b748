/*
 * Reads an input stream to its end and turns the bytes into UTF-8 text.
 */
package kd.taxc.tsate.common.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * 输入流工具
 */
public class InputStreamUtils {

    /**
     * 读完并关闭输入流，按UTF-8转为文本
     */
    public static String getStringByInputStream(InputStream in) {
        // try-with-resources closes the caller's stream even when reading fails, so the caller
        // must not reuse it.
        try (InputStream input = in) {
            return new String(ByteStreams.toByteArray(input), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors surface unchecked, wrapping the original IOException.
            throw new UncheckedIOException(e);
        }
    }
}
