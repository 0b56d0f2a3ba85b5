package dev.beldevex.lib;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jnr.ffi.Pointer;

public final class Utils {
    /**
     * Copies value into newly allocated direct memory as NUL-terminated UTF-8; library only selects
     * the runtime.
     */
    public static Pointer pointerFromString(Object library, String value) {
        jnr.ffi.Runtime runtime = jnr.ffi.Runtime.getRuntime(library);
        Charset utf8charset = StandardCharsets.UTF_8;
        // size by encoded bytes so multi-byte characters fit, plus the terminating NUL
        int size = value.getBytes(utf8charset).length + 1;
        Pointer nativeString = runtime.getMemoryManager().allocateDirect(size);
        nativeString.putString(0, value, size, utf8charset);
        return nativeString;
    }

    /**
     * Text after the last dot: "spec.yaml" gives "yaml", "a.b." gives "", and a name without a dot
     * gives "".
     */
    public static String getExt(String str) {
        int i = str.lastIndexOf('.');
        if (i == -1) {
            return "";
        } else {
            return str.substring(i + 1);
        }
    }
}
