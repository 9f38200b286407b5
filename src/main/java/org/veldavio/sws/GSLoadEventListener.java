package org.veldavio.sws;

/**
 * Receives the load requests of a SimpleWebServer it is registered with.
 */
public interface GSLoadEventListener {

    /**
     * Called on the server's thread, after the request has been answered.
     */
    void onLoadEvent(GSLoadEvent event);
}
