package org.veldavio.client;

import java.io.File;
import java.net.URL;

import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * This interface describes the methods that a DataManager client must implement.
 * <p>
 * Consult {@link WebDataManagerClientImpl} for the reference implementation
 * of this interface based on the DataManager "web" deployment.
 *
 */
public interface DataManagerClient {

	/**
	 * Return the top-level directory listing for the present user.
	 * @return {@link GSDirectoryListing} representing the top-level listing
	 * for the user's data manager.
	 */
	public GSDirectoryListing listDefaultDirectory();

	
	/**
	 * Get the directory listing for the given  {@link GSFileMetadata}. 
	 * 
	 * @param directory {@link GSFileMetadata} against which to retrieve a directory listing
	 * @return {@link GSDirectoryListing} representing the directory listing 
	 *	for the file metadata given by {@code directory}
	 */
	public GSDirectoryListing list(GSFileMetadata directory);
	
	/**
	 * Get the directory listing for the given VeldaVio path. This is of the form:
	 * <code>/users/username/directory_path_name</code>
	 * 
	 * @param path a file system path for which to get a directory listing
	 * @return {@link GSDirectoryListing} representing the directory listing 
	 *	for the file path given by {@code path}
	 */
	public GSDirectoryListing list(String path);
	
	/**
	 * Create a new directory as a child of the given {@link GSFileMetadata}
	 * @param parent
	 * @param directoryName
	 * @return 
	 */
	public GSFileMetadata createDirectory(GSFileMetadata parent, String directoryName);

	/**
	 * Create a new directory as a child of the given directory path. The {@code directoryPath}
	 * should represent an existing directory identified by its VeldaVio path, e.g.:
	 * <code>/users/username/directory_path</code>.
	 * @param directoryPath
	 * @param directoryName
	 * @return
	 */
	public GSFileMetadata createDirectory(String directoryPath, String directoryName);
	
	/**
	 * Upload the given local file to the manager. The {@code destination}
	 * provides the name and parent directory to which the file should be uploaded.
	 * 
	 * If an exception is thrown during the upload operations (and not due to authorization)
	 * it will be wrapped in a {@link RuntimeException}
	 * @param fileToUpload
	 * @param destination
	 * @return the {@link GSFileMetadata} populated with remote metadata, as 
	 * returned by the service
	 */
	public GSFileMetadata uploadFile(File fileToUpload, GSFileMetadata destination);
	

	/**
	 * Upload a file having the local pathname contained in {@code fileToUpload}. Should be used when
	 * the {@link GSFileMetadata} does not contain a local pathname field for the given location, e.g., in the case
	 * of multi-file formats
	 * @param fileToUpload
	 * @param destinationPath
	 * @param name
	 * @return
	 */
	public GSFileMetadata uploadFile(File fileToUpload, String destinationPath, String name);
	 
	/**
	 * Download file contents associated with the given {@link GSFileMetadata} to the
	 * {@link File} given by localDestination.
	 * If an exception is thrown during the download operations (and not due to authorization)
	 * it will be wrapped in a {@link RuntimeException}
	 * @param source
	 * @param localDestination
	 * @param overwrite If true, will overwrite file at destination
	 */
	public void downloadFile(GSFileMetadata source, File localDestination, boolean overwrite);
	

	/**
	 * Get the download URL associated with the given {@link GSFileMetadata}
	 * @param source
	 * @return
	 */
	public URL getDownloadUrl(GSFileMetadata source);
	
	/**
	 * Get the download URL having the VeldaVio file path {@code source}
	 * This function is useful when the {@link GSFileMetadata} is not known to the caller.
	 * @param source
	 * @return
	 */
	public URL getDownloadUrl(String source);
	
	/**
	 * Delete the file or directory represented by the given {@link GSFileMetadata}
	 * @param source
	 */
	public void delete(GSFileMetadata source);
	
	/**
	 * Delete the file or directory represented by the VeldaVio file path
	 * {@code source }. This method is useful if the {@link GSFileMetadata} is
	 * not known to the caller.
	 * @param source
	 */
	public void delete(String source);
	
	
	/**
	 * Move a file or directory to a new location. This is expected to be equivalent
	 * to copying a file or directory to a new location and then invoking delete
	 * on the source.
	 * @param source
	 * @param destination
	 * @param newName
	 * @return
	 */
	public GSFileMetadata move(GSFileMetadata source, GSFileMetadata destination, String newName);

	
	/**
	 * Copy the source file or directory to the destination. 
	 * @param source
	 * @param destination
	 * @param newName
	 * @return
	 */
	public GSFileMetadata copy(GSFileMetadata source, GSFileMetadata destination, String newName);
	
	
	/**
	 * Get the metadata for the file having the given path.
	 * @param path
	 * @return {@link GSFileMetadata} for the file having the VeldaVio path {@code path}
	 */
	public GSFileMetadata getMetadata(String path);
	
	
	/**
	 * Allows a client to logout of their session.  This
	 * function should be used when a client wants to terminate their session and release
	 * any associated resources
	 */
	public void close();
	
	/**
	 * Login to the data manager with the given username (typically the user email address)
	 * and password. If authentication is successful, will return the authentication token.
	 * @param username
	 * @param password
	 * @return {@link String} representing the authentication token that is issued to the user.
	 */
	public String login(String username, String password);
	
	/**
	 * Set an authentication token that should be used as the user's authentication token.
	 * @param token
	 */
	public void setAuthenticationToken(String token);
	
	
}
