package org.veldavio.client;

import java.io.File;
import java.net.URL;

import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * A client implementation that wraps a REST client.  Gives Java developers a typed and convenient
 * API for interacting with the File Upload/Download service.
 *
 */
public interface DataManagerClient {


    /**
     * Gives client access to the file system metadata for the default directory.  Caller can
     * then navigate the directory structure using the GSDirectoryListing APIs.
     * <p/>
     * The default directory is where files go when no target destination is specified.
     *
     * @return - the FSMetadata for the directory at the requested path.
     */
    GSDirectoryListing listDefaultDirectory();
    
    /**
     * @param dir - the target directory to be loaded 
     * @return
     */
    GSDirectoryListing list(GSFileMetadata dir);

    /**
     * @param dirPath   - the path on the server of the directory
     * @return - the directory listing for the requested directory
     */
    GSDirectoryListing list(String dirPath);
    
    /**
     * Creates a directory cloud storage having the requested directoryName in the requested parentDirPath
     *
     * @param parentDirPath
     * @param newDirName
     *
     * @return - FSMetadata for the newly created file
     */
    GSFileMetadata createDirectory(String parentDirPath, String newDirName);

    /**
     * Creates a child directory with the given name within a parent directory 
     * @param parentDirMeta  the parent directory where the new directory will be added
     * @param newDirName
     * @return
     */
    GSFileMetadata createDirectory(GSFileMetadata parentDirMeta, String newDirName);
    

    /**
     * Uploads a file with the provided FSMetadata
     *
     * @param localFile
     * @param remoteDestinationDirectory
     *
     * @return FSMetadata for the newly created file
     */
    GSFileMetadata uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory);

    /**
     * Uploads a file with the provided path information
     *
     * @param localFile
     * @param gsDestinationDirPath
     *
     * @return FSMetadata for the newly created file
     */
    GSFileMetadata uploadFile(File localFile, String gsDestinationDirPath, String remoteFilePath);

    /**
     * Downloads a file already within the file system
     *
     * @param gsRemoteFile
     *
     * @param targetLocalFile
     */
    void downloadFile(GSFileMetadata gsRemoteFile, File targetLocalFile, boolean overwriteIfExists);

    /**
     * Gets a URL for downloading the requested file
     *
     * @param fileMetadata
     *
     * @return the URL for downloading the requested file
     */
    URL getDownloadUrl(GSFileMetadata fileMetadata);

    /**
     * Gets a URL for downloading the requested file
     *
     * @param filePath
     *
     * @return the URL for downloading the requested file
     */
    URL getDownloadUrl(String filePath);
    
    /**
     * Deleted a directory or file from the remote file system
     *
     * @param gsRemoteObject
     */
    void delete(GSFileMetadata gsRemoteObject);

    /**
     * Deleted a directory or file from the remote file system
     *
     * @param gsRemoteFilePath
     */
    void delete(String gsRemoteFilePath);


    /**
     * Moves an object to a new parent directory and/or name.
     * @param gsRemoteObject
     * @param gsDestinationParentDir
     * @param destObjectName
     */
    GSFileMetadata move(GSFileMetadata gsRemoteObject, GSFileMetadata gsDestinationParentDir, String destObjectName);

    /**
     * Copies a file object from one cloud storage location to another
     *
     * @param sourceObject
     * @param gsDestinationParentDir
     * @param destObjectName
     */
    GSFileMetadata copy(GSFileMetadata sourceObject, GSFileMetadata gsDestinationParentDir, String destObjectName);

    /**
     * Loads the file metadata for a file at the requested path
     *
     * @param fileObjectFullPath - the full path to the file starting with the rootDirName
     * @return
     */
    GSFileMetadata getMetadata(String fileObjectFullPath);
    
    /**
     * Shuts down the HTTP resources for the client (e.g. connection pool, threads, etc.)
     *
     */
    void close();
}
