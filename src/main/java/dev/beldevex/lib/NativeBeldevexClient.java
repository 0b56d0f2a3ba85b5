/*
 * Declares native entry points in jnr-ffi form: every argument except the flush and verbose
 * booleans, and every result, is a jnr Pointer to native memory. The namespace, workerImage,
 * kubeconfigPath, endpoint group recurs in four of the signatures, in the same order each time.
 */
package dev.beldevex.lib;

import dev.beldevex.exception.BeldevexException;

import jnr.ffi.Pointer;

public interface NativeBeldevexClient {

    Pointer getKubeConfigPath();

    Pointer addKubeconfigWrapper(Pointer kubeconfigPath, Pointer worker, Pointer endpoint) throws BeldevexException;

    Pointer applyLocalWrapper();

    Pointer removeLocalWrapper();

    Pointer deployBeldevexWorkerWrapper(Pointer namespace, Pointer workerImage, Pointer kubeconfigPath, Pointer endpoint, Pointer workerName, boolean flush);

    Pointer deleteBeldevexWorkerWrapper(Pointer namespace, Pointer workerImage, Pointer kubeconfigPath, Pointer endpoint);

    Pointer applyMockDescriptionWrapper(Pointer mockDescription, Pointer namespace, Pointer workerImage, Pointer kubeconfigPath, Pointer endpoint, Pointer workerName, Pointer protocol, Pointer address);

    Pointer runTesterStartWrapper(Pointer tester, Pointer namespace, Pointer workerImage, Pointer kubeconfigPath, Pointer endpoint, Pointer outputType, boolean verbose);
}
