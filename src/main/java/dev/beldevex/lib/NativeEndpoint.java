/*
 * Declares one native call that takes two Pointers and returns nothing.
 */
package dev.beldevex.lib;

import dev.beldevex.exception.BeldevexException;

import jnr.ffi.Pointer;

public interface NativeEndpoint {
    void writeMockDescriptionWrapper(Pointer request, Pointer dest) throws BeldevexException;
}
