package org.veldavio.datamanager.core;

import java.util.Date;

/**
 * Describes a file or directory held by the data manager. Paths are absolute and start with '/'.
 */
public interface GSFileMetadata {

    String getName();

    String getPath();

    /**
     * The data manager URL the file is read from.
     */
    String getUrl();

    /**
     * The user whose home directory holds the object.
     */
    String getOwner();

    Long getSize();

    /**
     * Null for directories.
     */
    Date getLastModified();

    boolean isDirectory();
}
