/*
 * Checks that the native library answers a naming call, and that its directory is not the system
 * temp directory and has owner-only rwx------ permissions.
 */
package dev.beldevex.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

class BeldevexTest {
    @Test
    void loadsTheNativeLibraryFromADirectoryOnlyThisUserCanReach() throws Exception {
        assertEquals("get_users_id", Beldevex.getRequestName("/users/{id}", "GET"));

        Path directory = Path.of(Beldevex.libraryPath);
        assertNotEquals(Path.of(System.getProperty("java.io.tmpdir")), directory);
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(directory));
    }
}
