package org.veldavio.client;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * Client operations for the data manager. Most calls accept either file metadata or a path string.
 */
public interface DataManagerClient {

	/**
	 * Gets a directory listing of the directory listing visible to the user
	 * 
	 * @return
	 */
	public GSDirectoryListing listDefaultDirectory();

	/**
	 * Retrieves a directory listing of the given directory
	 * 
	 * @param directory
	 * @return
	 */
	public GSDirectoryListing list(GSFileMetadata directory);
	
	/**
	 * Lists by path rather than by metadata.
	 */
	public GSDirectoryListing list(String path);

	/**
	 * Creates a directory in the parent directory
	 * 
	 * @param parentDirectory
	 * @param newDirectoryName
	 * @return metadata describing new directory
	 */
	public GSFileMetadata createDirectory(String parentDirectory, String newDirectoryName);

	/**
	 * Takes the parent as metadata instead of a path string.
	 */
	public GSFileMetadata createDirectory(GSFileMetadata parentMetadata, String newDirectoryName);

	/**
	 * Uploads under the local file's own name, unlike the three-argument form.
	 */
	public GSFileMetadata uploadFile(File file, GSFileMetadata destinationDirectory);

	/**
	 * Uploads a file into the given directory under the given name
	 * 
	 * @param file
	 * @param destinationDirectory
	 * @param remoteFileName
	 * @return
	 */
	public GSFileMetadata uploadFile(File file, String destinationDirectory,String remoteFileName);

	/**
	 * overwriteExistingFile says whether an existing local file may be replaced.
	 */
	public void downloadFile(GSFileMetadata sourceFile, File fileToOverwrite, boolean overwriteExistingFile);
	
	/**
	 * Downloads the file converted to the given data format.
	 */
	public void downloadFile(GSFileMetadata sourceFile,GSDataFormat format, File fileToOverwrite, boolean overwriteExistingFile);
	
	/**
	 * Downloads a file into the given directory
	 * 
	 * @param sourceFile
	 * @param dataFormat
	 * @param directory
	 * @param overwriteExistingFile
	 * @return the downloaded file
	 */
	public File downloadFileToDir(GSFileMetadata sourceFile,GSDataFormat dataFormat, File directory, boolean overwriteExistingFile);

	public InputStream getInputStream(GSFileMetadata file);
	
	/**
	 * The stream carries the file in the given data format.
	 */
	public InputStream getInputStream(GSFileMetadata file,GSDataFormat format);
	
	public InputStream getInputStream(URL url);
	
	/**
	 * The returned URL is temporary, unlike the one from getFileUrl.
	 */
	public URL getTemporaryDownloadUrl(GSFileMetadata file);
	
	public URL getTemporaryDownloadUrl(String path);

	public void delete(GSFileMetadata file);
	
	public void delete(String path);

	/**
	 * Moves a file or directory.
	 * 
	 * @param file
	 *            - file or directory to be moved
	 * @param destinationDirectory
	 *            - destination directory, must be a directory
	 * @param newName
	 *            - new name, optional, if null ignored
	 * @return metadata of target file
	 */
	public GSFileMetadata move(GSFileMetadata file, GSFileMetadata destinationDirectory,
			String newName);

	/**
	 * Copies a file.
	 * 
	 * @param file
	 *            -file to copy
	 * @param destinationDirectory
	 *            - destination directory, must be a directory
	 * @param newName
	 *            - new name, optional, if null ignored
	 * @return metadata of new file
	 */
	public GSFileMetadata copy(GSFileMetadata file, GSFileMetadata destinationDirectory,
			String newName);
	
	public GSFileMetadata getMetadata(String path);

	/**
	 * Gets the URL of a file in the given data format
	 * @param file
	 * @param format
	 * @return
	 */
	public URL getFileUrl(GSFileMetadata file,GSDataFormat format);
	
	/**
	 * Gets the base download url of the file at the given path
	 * 	
	 * @param path
	 * @return
	 */
	public URL getFileUrl(String path);
	
	/**
	 * Builds the URL of the file at remoteFileUrl converted to the data format at dataFormatUrl.
	 */
	public URL getFileUrl(URL remoteFileUrl,URL dataFormatUrl);

	/**
	 * Gets a list of valid data formats from the data manager
	 * 
	 * @return
	 */
	public List<GSDataFormat> listDataFormats();

	/**
	 * Cleans up any open connections or resources held by data manager
	 */
	public void close();

	/**
	 * Returns a String from the given username and password.
	 */
	public String login(String username, String password);

	/**
	 * Sets the token used by later calls.
	 */
	public void setAuthenticationToken(String authToken);

}
