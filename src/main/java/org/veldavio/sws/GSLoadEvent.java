package org.veldavio.sws;

import java.util.Collections;
import java.util.Map;

/**
 * A load request received by the SimpleWebServer, carrying the query parameters of its URL.
 */
public class GSLoadEvent {
    private final Map<String, String> params;

    public GSLoadEvent(Map<String, String> params) {
        this.params = Collections.unmodifiableMap(params);
    }

    /**
     * @return the decoded query parameters; a key given without a value maps to null
     */
    public Map<String, String> getParams() {
        return params;
    }
}
