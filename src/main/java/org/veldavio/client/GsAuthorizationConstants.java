package org.veldavio.client;

/**
 * Names shared by the classes that carry a user's authorization to the services.
 */
public interface GsAuthorizationConstants {

    /**
     * The cookie that carries the authentication token to the services.
     */
    String TOKEN_COOKIE_NAME = "gs-token";
}
