/*
 * Extracts the platform's native library from the classpath into a new temp directory, loads it,
 * and binds its getRequestName symbol through jnr-ffi. The static initializer runs
 * loadNativeLibrary first, which also records libraryPath, and only then loadLibrary, whose search
 * depends on that path; reversing them would search an unset directory. getRequestName copies both
 * Java strings into native UTF-8 memory, calls the bound function and reads back a NUL-terminated
 * result.
 */
package dev.beldevex.lib;

import dev.beldevex.api.BeldevexClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;
import jnr.ffi.annotations.In;

public final class Beldevex {
    static final String libraryName = "beldevex";
    static final String linuxAmd64 = "/dev-linux-amd64.so";
    static final String darwinAmd64 = "/dev-darwin-amd64.dylib";
    static final String darwinArm64 = "/dev-darwin-arm64.dylib";
    static final String windowsAmd64 = "/dev-windows-amd64.dll";

    static {
        try {
            loadNativeLibrary();
        } catch (IOException e) {
            // Only an IOException reaches here: a missing resource, a failed temp directory or a
            // failed copy. The unsupported-platform exceptions are unchecked and escape as
            // ExceptionInInitializerError.
            System.exit(1);
        }
        nativeFunctions = loadLibrary(LibraryFunctions.class);
    }

    static String libraryPath;

    private static void loadNativeLibrary() throws IOException {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        String nativeLibPath, libExtension;

        // Windows and Linux always get the amd64 build whatever os.arch says; only macOS chooses
        // by architecture, e.g. os.name Mac OS X with os.arch aarch64 selects darwinArm64.
        if (os.startsWith("windows")) {
            nativeLibPath = windowsAmd64;
            libExtension = "dll";
        } else if (os.startsWith("linux")) {
            nativeLibPath = linuxAmd64;
            libExtension = "so";
        } else if (os.startsWith("mac")) {
            if (arch.startsWith("x86") || arch.startsWith("x86_64")) {
                nativeLibPath = darwinAmd64;
                libExtension = "dylib";
            } else if (arch.startsWith("aarch64")) {
                nativeLibPath = darwinArm64;
                libExtension = "dylib";
            } else {
                throw new UnsupportedOperationException("Unsupported architecture");
            }
        } else {
            throw new IllegalStateException("Unexpected value: " + os);
        }

        // The leading slash resolves the path from the classpath root rather than relative to
        // BeldevexClient's package.
        InputStream in = BeldevexClient.class.getResourceAsStream(nativeLibPath);
        if (in == null) {
            throw new IOException("Native library not found in jar");
        }
        // A new temp directory that only this user can reach, so no one else can plant or replace
        // the file before it is loaded; it is removed at exit after the file.
        File tempDirectory = Files.createTempDirectory(libraryName).toFile();
        tempDirectory.deleteOnExit();
        // Fixed file name in that directory, e.g. libbeldevex.so on Linux.
        File tmpLibraryFile = new File(tempDirectory, String.format("lib%s.%s", libraryName, libExtension));

        // loadLibrary searches this directory for libraryName, so the file must keep this name and
        // location.
        libraryPath = tmpLibraryFile.getParent();
        Files.copy(in, tmpLibraryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        tmpLibraryFile.deleteOnExit();
        System.load(tmpLibraryFile.getAbsolutePath());
    }

    public static <T> T loadLibrary(Class<T> clazz) {
        // failImmediately makes an unresolvable symbol fail here at load time instead of on first
        // call.
        return LibraryLoader.create(clazz).failImmediately().search(libraryPath).load(libraryName);
    }

    public interface LibraryFunctions {
        Pointer getRequestName(@In Pointer path, @In Pointer method);
    }

    private static LibraryFunctions nativeFunctions;

    public static String getRequestName(String path, String method) {
        // A null path or method throws NullPointerException inside pointerFromString.
        Pointer nativeMethod = Utils.pointerFromString(Beldevex.nativeFunctions, method);
        Pointer nativePath = Utils.pointerFromString(Beldevex.nativeFunctions, path);
        // Path goes first and method second, the reverse of the conversion order above; swapping
        // them would pass the wrong strings.
        Pointer result = Beldevex.nativeFunctions.getRequestName(nativePath, nativeMethod);
        return result.getString(0);
    }
}
