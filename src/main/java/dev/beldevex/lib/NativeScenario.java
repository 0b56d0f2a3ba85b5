/*
 * Declares one native call that maps a Pointer to a Pointer.
 */
package dev.beldevex.lib;

import dev.beldevex.exception.BeldevexException;

import jnr.ffi.Pointer;

public interface NativeScenario {
    Pointer buildRequestsWrapper(Pointer p) throws BeldevexException;
}
