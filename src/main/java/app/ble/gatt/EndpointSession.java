/*
 * Bundles the endpoint info, session storage, API configuration and session controller of one
 * endpoint session into one holder with final fields that callers read through plain getters.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

public class EndpointSession {
    private final EndpointInfo endpointInfo;
    private final SessionStorage sessionStorage;
    private final ApiConfiguration apiConfiguration;
    private final SessionController sessionController;

    /**
     * Stores each argument as given with no null checks, so a null shows up only when a caller
     * later uses the returned value.
     */
    public EndpointSession(EndpointInfo endpointInfo,
            SessionStorage sessionStorage, ApiConfiguration apiConfiguration,
            SessionController sessionController) {
        this.endpointInfo = endpointInfo;
        this.sessionStorage = sessionStorage;
        this.apiConfiguration = apiConfiguration;
        this.sessionController = sessionController;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public SessionStorage getSessionStorage() {
        return sessionStorage;
    }

    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public SessionController getSessionController() {
        return sessionController;
    }
}
