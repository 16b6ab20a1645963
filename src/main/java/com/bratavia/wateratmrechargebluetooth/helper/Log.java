/*
 * Offers static v, d, i, w and e methods shaped like android.util.Log, each taking a tag with
 * either a message or a format and one replacement object. Every body is empty, so calls such as
 * SessionManager's Log.d produce no output.
 */
package com.bratavia.wateratmrechargebluetooth.helper;

// Logging is disabled: every method is a no-op.
@SuppressWarnings("unused")
public class Log {
    final static boolean LOG = false;

    public static void v(final String tag, String text) {
    }

    /**
     * Takes a single Object rather than varargs; the format and replacement are ignored.
     */
    public static void v(final String tag, String format,
                         Object replacements) {
    }

    public static void d(String tag, String string) {
    }

    public static void d(String tag, String format,
                         Object replacements) {
    }

    public static void i(String tag, String string) {
    }

    public static void i(String tag, String format,
                         Object replacements) {
    }

    public static void w(String tag, String string) {
    }

    public static void w(String tag, String format,
                         Object replacements) {
    }

    public static void e(String tag, String string) {
    }

    public static void e(String tag, String format,
                         Object replacements) {
    }
}
