/*
 * Adds to Value a merge step that copies another response's routing names, headers, parameters and
 * script data onto this one.
 */
package dev.beldevex.model;

import java.util.ArrayList;

public class Response extends Value {
    public Response() {
    }

    public void copyResponseFrom(Response response) {
        setEndpointName(response.getEndpointName());
        setMethodName(response.getMethodName());
        setServiceName(response.getServiceName());
        // Headers merge into any existing map through Value.setHeaders, which cannot take null, so
        // a null source map is skipped.
        if (response.getHeaders() != null) {
            setHeaders(response.getHeaders());
        }
        if (response.getParams() != null) {
            if (getParams() == null) {
                setParams(new ArrayList<>());
            }
            getParams().addAll(response.getParams());
        }
        // From here on, each field is overwritten even when the source value is null.
        setBlob(response.getBlob());
        setPython(response.getPython());
        setPythonPath(response.getPythonPath());
        setJavascript(response.getJavascript());
        setJavascriptPath(response.getJavascriptPath());

    }
}
