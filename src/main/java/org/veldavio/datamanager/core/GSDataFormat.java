package org.veldavio.datamanager.core;

/**
 * A format the data manager can convert files to, named by its URL.
 */
public interface GSDataFormat {

    String getUrl();
}
