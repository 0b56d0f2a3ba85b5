/*
 * Mirrors the gRPC signatures, except that newRestEndpointWrapper takes a spec path and an extra
 * headers Pointer where gRPC takes a proto path.
 */
package dev.beldevex.lib;

import dev.beldevex.exception.BeldevexException;

import jnr.ffi.Pointer;

public interface NativeRestEndpoint {
    Pointer newRestEndpointWrapper(Pointer baseUrl, Pointer specPath, int memberPort, Pointer serviceName, Pointer headers);
    void writeMockDescriptionWrapper(Pointer mockDescription, Pointer dest) throws BeldevexException;
}
