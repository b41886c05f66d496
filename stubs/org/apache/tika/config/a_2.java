// Stand-in for the obfuscated exception helpers the code calls through this name; they never return.
package org.apache.tika.config;

public final class a_2 {
    public static void u(String message) {
        throw new IllegalStateException(message);
    }

    public static void r(String message) {
        throw new IllegalArgumentException(message);
    }
}
