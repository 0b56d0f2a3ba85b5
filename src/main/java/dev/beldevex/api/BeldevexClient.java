/*
 * Bridges Java callers to a native library loaded through jnr-ffi. String arguments become native
 * pointers through Utils.pointerFromString, go to a NativeBeldevexClient function, and the
 * returned pointer is read back as a string. For the void operations, a null returned pointer
 * means success and a non-null one carries the error text that becomes a BeldevexException. The
 * constructors choose connection settings and keep them in pointer fields, which sendRequest,
 * sendScenario and deployDashboard reuse. The worker, mock and tester methods take their settings
 * as arguments instead.
 */
package dev.beldevex.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.beldevex.exception.BeldevexException;
import dev.beldevex.lib.Utils;
import dev.beldevex.model.LoadTestConfig;
import dev.beldevex.model.RequestV2;
import dev.beldevex.model.ResponseV2;
import dev.beldevex.model.TestDescription;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.In;

public class BeldevexClient {

    /**
     * Connection settings held as native string pointers, all built from empty strings until a
     * constructor replaces some of them. The Docker constructor sets only the address and network,
     * the Kubernetes one only the four cluster fields, and workerImagePtr is never reassigned
     * here. These initializers can call nativeFunctions because the static field is set when the
     * class initializes, before any instance field initializer runs.
     */
    private Pointer addressPtr = Utils.pointerFromString(nativeFunctions, "");
    private Pointer dockerNetworkPtr = Utils.pointerFromString(nativeFunctions, "");
    private Pointer namespacePtr = Utils.pointerFromString(nativeFunctions, "");
    private Pointer kubePathPtr = Utils.pointerFromString(nativeFunctions, "");
    private Pointer kubeContextPtr = Utils.pointerFromString(nativeFunctions, "");
    private Pointer clusterNamePtr = Utils.pointerFromString(nativeFunctions, "");

    private Pointer workerImagePtr = Utils.pointerFromString(nativeFunctions, "");

    /**
     * Java view of the native functions. jnr-ffi binds each method by name and passes arguments by
     * position, so names and parameter order must match the native side. sendRequestWrapper takes
     * dockerNetwork after the request, while sendScenarioWrapper takes it second.
     */
    public interface NativeBeldevexClient {
        ResponseWrapper sendRequestWrapper(
                @In Pointer address,
                @In Pointer namespace,
                @In Pointer kubePath,
                @In Pointer kubeContext,
                @In Pointer clusterName,
                @In Pointer request,
                @In Pointer dockerNetwork,
                @In Pointer workerImage,
                @In Boolean important);

        ResponseWrapper sendScenarioWrapper(
                @In Pointer address,
                @In Pointer dockerNetwork,
                @In Pointer namespace,
                @In Pointer kubePath,
                @In Pointer kubeContext,
                @In Pointer clusterName,
                @In Pointer scenario,
                @In Pointer until,
                @In Pointer loadTestConfig,
                @In Pointer dependencyFilePath,
                @In Pointer workerImage,
                @In Boolean importIport,
                @In Boolean sync
        );

        Pointer deployDockerDashboardWrapper(@In Pointer network);
        Pointer deployK8sDashboardWrapper(@In Pointer namespace);
        Pointer getKubeConfigPath();
        Pointer addKubeconfigWrapper(Pointer context, Pointer clusterName, Pointer kubeConfig) throws BeldevexException;
        Pointer applyLocalWrapper();
        Pointer removeLocalWrapper();
        Pointer deployBeldevexWorkerWrapper(Pointer namespace, Pointer kubePath, Pointer kubeContext, Pointer clusterName, Pointer workerImage, boolean localImage);
        Pointer deleteBeldevexWorkerWrapper(Pointer namespace, Pointer kubePath, Pointer kubeContext, Pointer clusterName);
        Pointer applyMockDescriptionWrapper(Pointer namespace, Pointer kubePath, Pointer kubeContext, Pointer clusterName, Pointer address, Pointer mockDescriptor, Pointer reserved1, Pointer reserved2);
        Pointer runTesterStartWrapper(Pointer namespace, Pointer kubePath, Pointer kubeContext, Pointer clusterName, Pointer address, Pointer scenarioDescriptor, boolean sync);
    }

    /**
     * Loaded at class initialization so the instance field initializers above can already build
     * pointers.
     */
    private static NativeBeldevexClient nativeFunctions = dev.beldevex.lib.Beldevex.loadLibrary(NativeBeldevexClient.class);

    public BeldevexClient() {
        // Loads the library again into the static field, so every existing instance then uses the
        // newly loaded binding.
        nativeFunctions = dev.beldevex.lib.Beldevex.loadLibrary(NativeBeldevexClient.class);
    }

    public BeldevexClient(String dockerNetwork, int dockerBeldevexPort) {
        this();
        // For port 8080 the address pointer holds "localhost:8080". The three Kubernetes fields
        // stay empty, so deployDashboard always takes its Docker branch for a client built this
        // way.
        addressPtr = Utils.pointerFromString(nativeFunctions, String.format("localhost:%d", dockerBeldevexPort));
        dockerNetworkPtr = Utils.pointerFromString(nativeFunctions, dockerNetwork);
    }

    public BeldevexClient(String namespace, String kubeconfig, String context, String clusterName) {
        this();
        // Leaves addressPtr and dockerNetworkPtr empty. A non-empty kubeconfig, context or cluster
        // name is enough to make deployDashboard choose Kubernetes.
        namespacePtr = Utils.pointerFromString(nativeFunctions, namespace);
        kubePathPtr = Utils.pointerFromString(nativeFunctions, kubeconfig);
        kubeContextPtr = Utils.pointerFromString(nativeFunctions, context);
        clusterNamePtr = Utils.pointerFromString(nativeFunctions, clusterName);
    }

    public String getKubeConfigPath() {
        // The native side returns the path as a pointer whose string is read from offset 0. A null
        // pointer here would end in a NullPointerException.
        return nativeFunctions.getKubeConfigPath().getString(0);
    }

    public void addKubeConfig(String context, String clusterName, String kubeConfig) throws BeldevexException {
        Pointer nativeContext = Utils.pointerFromString(nativeFunctions, context);
        Pointer nativeClusterName = Utils.pointerFromString(nativeFunctions, clusterName);
        Pointer nativeKubeConfig = Utils.pointerFromString(nativeFunctions, kubeConfig);
        Pointer result = nativeFunctions.addKubeconfigWrapper(nativeContext, nativeClusterName, nativeKubeConfig);
        // Error convention shared with applyLocal, removeLocal and the two worker methods: null
        // means success, otherwise the pointed-to text is the failure reason.
        if (result != null) {
            String reason = result.getString(0);
            throw new BeldevexException(reason);
        }
    }

    public void applyLocal() throws BeldevexException {
        Pointer result = nativeFunctions.applyLocalWrapper();
        if (result != null) {
            String reason = result.getString(0);
            throw new BeldevexException(reason);
        }
    }

    public void removeLocal() throws BeldevexException {
        Pointer result = nativeFunctions.removeLocalWrapper();
        if (result != null) {
            String reason = result.getString(0);
            throw new BeldevexException(reason);
        }
    }

    /**
     * Uses only its arguments, not the pointers stored by the constructors, and passes localImage
     * through unchanged to the native deploy call.
     */
    public void deployBeldevexWorker(String namespace, String kubePath, String kubeContext, String clusterName, String workerImage, boolean localImage) throws BeldevexException {
        Pointer nativeNamespace = Utils.pointerFromString(nativeFunctions, namespace);
        Pointer nativeKubePath = Utils.pointerFromString(nativeFunctions, kubePath);
        Pointer nativeKubeContext = Utils.pointerFromString(nativeFunctions, kubeContext);
        Pointer nativeClusterName = Utils.pointerFromString(nativeFunctions, clusterName);
        Pointer nativeWorkerImage = Utils.pointerFromString(nativeFunctions, workerImage);
        Pointer result = nativeFunctions.deployBeldevexWorkerWrapper(nativeNamespace, nativeKubePath, nativeKubeContext, nativeClusterName, nativeWorkerImage, localImage);
        if (result != null) {
            String reason = result.getString(0);
            throw new BeldevexException(reason);
        }
    }

    /**
     * Like deployBeldevexWorker but without an image, and it likewise ignores the stored settings.
     */
    public void deleteBeldevexWorker(String namespace, String kubePath, String kubeContext, String clusterName) throws BeldevexException {
        Pointer nativeNamespace = Utils.pointerFromString(nativeFunctions, namespace);
        Pointer nativeKubePath = Utils.pointerFromString(nativeFunctions, kubePath);
        Pointer nativeKubeContext = Utils.pointerFromString(nativeFunctions, kubeContext);
        Pointer nativeClusterName = Utils.pointerFromString(nativeFunctions, clusterName);
        Pointer result = nativeFunctions.deleteBeldevexWorkerWrapper(nativeNamespace, nativeKubePath, nativeKubeContext, nativeClusterName);
        if (result != null) {
            String reason = result.getString(0);
            throw new BeldevexException(reason);
        }
    }

    /**
     * Any failure, including the BeldevexException thrown inside the try, is rethrown as a new
     * BeldevexException carrying only the message. The original cause is not kept.
     */
    public void mockerApply(String namespace, String kubePath, String kubeContext, String clusterName, String address, dev.beldevex.api.Endpoint endpoint) throws BeldevexException {
        Pointer pNamespace = Utils.pointerFromString(nativeFunctions, namespace);
        Pointer addressPointer = Utils.pointerFromString(nativeFunctions, address);
        Pointer pKubePath = Utils.pointerFromString(nativeFunctions, kubePath);
        Pointer pKubeContext = Utils.pointerFromString(nativeFunctions, kubeContext);
        Pointer pClusterName = Utils.pointerFromString(nativeFunctions, clusterName);

        try {
            // The endpoint's mock description is serialized to YAML inside the try, so a
            // serialization failure is rethrown the same way as a native error.
            String mockDescriptor = endpoint.getMockDescription().toYaml();
            Pointer mockDescriptorPointer = Utils.pointerFromString(nativeFunctions, mockDescriptor);
            // The last two native parameters are passed as null.
            Pointer result = nativeFunctions.applyMockDescriptionWrapper(pNamespace, pKubePath, pKubeContext, pClusterName, addressPointer, mockDescriptorPointer, null, null);
            if (result != null) {
                String reason = result.getString(0);
                throw new BeldevexException(reason);
            }
        } catch (Exception err) {
            throw new BeldevexException(err.getMessage());
        }
    }

    /**
     * Follows the same pattern as mockerApply. The scenario's test description is rendered as
     * version-one YAML and run with sync set to true. Every failure, native or not, is rethrown as
     * a new BeldevexException holding only the message.
     */
    public void testerStart(String namespace, String kubePath, String kubeContext, String clusterName, String address, dev.beldevex.api.Scenario scenario) throws BeldevexException {
        Pointer namespacePointer = Utils.pointerFromString(nativeFunctions, namespace);
        Pointer addressPointer = Utils.pointerFromString(nativeFunctions, address);
        Pointer pKubePath = Utils.pointerFromString(nativeFunctions, kubePath);
        Pointer pKubeContext = Utils.pointerFromString(nativeFunctions, kubeContext);
        Pointer pClusterName = Utils.pointerFromString(nativeFunctions, clusterName);

        try {
            TestDescription testDescription = scenario.getTestDescription();
            String scenarioDescriptor = testDescription.toYamlV1();
            Pointer scenarioDescriptorPointer = Utils.pointerFromString(nativeFunctions, scenarioDescriptor);
            Pointer result = nativeFunctions.runTesterStartWrapper(namespacePointer, pKubePath, pKubeContext, pClusterName, addressPointer, scenarioDescriptorPointer, true);
            if (result != null) {
                String reason = result.getString(0);
                throw new BeldevexException(reason);
            }
        } catch (Exception err) {
            throw new BeldevexException(err.getMessage());
        }
    }

    public void deployDashboard(String namespaceOrNetwork) {
        // Chooses Kubernetes if any stored kube path, context or cluster name pointer holds a
        // non-empty string, and Docker otherwise. The argument must not be null, because equals is
        // called on it.
        if ((kubePathPtr != null && kubePathPtr.getString(0) != null && kubePathPtr.getString(0).length() > 0) ||
                (kubeContextPtr != null && kubeContextPtr.getString(0) != null && kubeContextPtr.getString(0).length() > 0) ||
                (clusterNamePtr != null && clusterNamePtr.getString(0) != null && clusterNamePtr.getString(0).length() > 0)) {
            // An empty argument falls back to the "beldevex-dashboard" namespace in Kubernetes mode
            // or the "beldevex" network in Docker mode.
            if (namespaceOrNetwork.equals("")) {
                namespaceOrNetwork = "beldevex-dashboard";
            }
            nativeFunctions.deployK8sDashboardWrapper(Utils.pointerFromString(nativeFunctions, namespaceOrNetwork));
        } else {
            if (namespaceOrNetwork.equals("")) {
                namespaceOrNetwork = "beldevex";
            }
            nativeFunctions.deployDockerDashboardWrapper(Utils.pointerFromString(nativeFunctions, namespaceOrNetwork));
        }
    }

    public ResponseV2 sendRequest(RequestV2 request) throws BeldevexException{

        try {

            // The request is sent as JSON together with every stored setting, with important set
            // to true.
            Pointer requestPtr = Utils.pointerFromString(nativeFunctions, request.toJson());

            ResponseWrapper result = nativeFunctions.sendRequestWrapper(addressPtr, namespacePtr, kubePathPtr, kubeContextPtr, clusterNamePtr, requestPtr, dockerNetworkPtr, workerImagePtr, true);
            // The reply text is read from the wrapper's response field. If the wrapper itself is
            // null, the resulting NullPointerException is caught below as a RuntimeException.
            String reply = result.response.getMemory().getString(0);

            // This BeldevexException is neither a JsonProcessingException nor a RuntimeException,
            // so it skips the catch and reaches the caller unchanged.
            if (reply == null || reply.isEmpty()) {
                throw new BeldevexException("Failed to send request: empty reply");
            }

            return ResponseV2.fromJson(reply);

        } catch (JsonProcessingException | RuntimeException ex) {
            // Unlike in mockerApply and testerStart, the original exception is kept as the cause.
            throw new BeldevexException("Failed to send request", ex);
        }
    }

    /**
     * Every failure, including the BeldevexException for a null result, leaves this method as a
     * RuntimeException that wraps it. Callers therefore never see the declared checked exception.
     */
    public String sendScenario(dev.beldevex.model.AsyncScenario scenario, LoadTestConfig config) throws BeldevexException {
        try {
            // until and dependencyFilePath are always sent as empty strings.
            String until = "";
            String dependencyFilePath = "";
            String jsonConfig = config.toJson();
            String jsonScenario = scenario.toJsonV2();

            Pointer scenarioPtr = Utils.pointerFromString(nativeFunctions, jsonScenario);
            Pointer untilPtr = Utils.pointerFromString(nativeFunctions, until);
            Pointer loadTestconfigPtr = Utils.pointerFromString(nativeFunctions, jsonConfig);
            Pointer dependencyFilePathPtr = Utils.pointerFromString(nativeFunctions, dependencyFilePath);
            // Both trailing flags are true, for importIport and sync.
            ResponseWrapper result = nativeFunctions.sendScenarioWrapper(addressPtr, dockerNetworkPtr, namespacePtr, kubePathPtr, kubeContextPtr, clusterNamePtr, scenarioPtr, untilPtr, loadTestconfigPtr, dependencyFilePathPtr, workerImagePtr, true, true);
            if (result == null) {
                throw new BeldevexException("Failed to send scenario");
            }
            // Unlike in sendRequest, an empty reply is returned as is rather than rejected.
            return result.response.getMemory().getString(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
