package dev.beldevex.api;

import jnr.ffi.Struct;

/**
 * What the native send wrappers return: the reply text starts at offset 0 of this struct's
 * memory.
 */
public class ResponseWrapper extends Struct {
    public final Pointer response = new Pointer();

    public ResponseWrapper(jnr.ffi.Runtime runtime) {
        super(runtime);
    }
}
