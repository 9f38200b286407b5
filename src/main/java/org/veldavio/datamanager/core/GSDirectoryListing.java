package org.veldavio.datamanager.core;

import java.util.List;

/**
 * One level of a directory: the directory itself and the files and directories right below it.
 */
public interface GSDirectoryListing {

    GSFileMetadata getDirectory();

    List<GSFileMetadata> getContents();

    /**
     * The entries of getContents that are files.
     */
    List<GSFileMetadata> findFiles();

    /**
     * The entries of getContents that are directories.
     */
    List<GSFileMetadata> findDirectories();
}
