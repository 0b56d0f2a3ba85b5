/*
 * newGrpcEndpointWrapper passes memberPort as a plain int and its other inputs as Pointers,
 * returning a Pointer.
 */
package dev.beldevex.lib;

import dev.beldevex.exception.BeldevexException;

import jnr.ffi.Pointer;

public interface NativeGrpcEndpoint {
    Pointer newGrpcEndpointWrapper(Pointer baseUrl, Pointer protoPath, int memberPort, Pointer serviceName);

    void writeMockDescriptionWrapper(Pointer mockDescription, Pointer dest) throws BeldevexException;
}
