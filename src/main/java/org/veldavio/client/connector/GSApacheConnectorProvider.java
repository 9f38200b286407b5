/*
 * Jersey ConnectorProvider that builds a new GSApacheConnector on each getConnector call, passing
 * it the runtime configuration and the cookie array given at construction.
 */
package org.veldavio.client.connector;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Configuration;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.glassfish.jersey.client.spi.Connector;
import org.glassfish.jersey.client.spi.ConnectorProvider;

/**
 * An implementation of Jersey's ConnectorProvider that returns an GSApacheConnector
 */
public class GSApacheConnectorProvider  implements ConnectorProvider {

    Cookie[] cookies;

    public GSApacheConnectorProvider( ClientCookie[] cookies)
    {
        // The array is kept as passed, not copied, so every connector built by this provider
        // shares it.
        this.cookies = cookies;
    }
    
    public Connector getConnector(Client client, Configuration runtimeConfig) {

        return new GSApacheConnector(runtimeConfig, cookies);
    }

}
