package org.veldavio.client.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.datamanager.core.impl.GSDirectoryListingImpl;
import org.veldavio.datamanager.core.impl.GSFileMetadataImpl;
import org.jets3t.service.S3ObjectsChunk;
import org.jets3t.service.model.S3Object;

/**
 * 
 * Useful utility methods for manipulating S3 objects
 * 
 * 
 */
public class S3ObjectUtils {

	/**
	 * Throws rather than returning an empty name when the key has no segments, for example "/" or
	 * "".
	 */
	public static String getBaseName(S3Object obj) {
		List<String> pathSegments = tokenizeKey(obj);
		if (pathSegments.size() == 0)
			throw new RuntimeException("The S3Object with key "+obj.getKey()+" could not have its key parsed");
		return pathSegments.get(pathSegments.size()-1);
	}
	
	/**
	 * Generate an absolute path for an S3 Object that starts with
	 * '/'
	 * 
	 * @param objectKey S3 object key
	 * @return absolute path starting with '/'
	 */
	public static String toAbsolutePath(String objectKey) {
		// A trailing slash is dropped, so the directory key "a/b/" maps to "/a/b", and an empty
		// key maps to "/".
		List<String> pathSegments = tokenizePath(objectKey);
		return "/"+StringUtils.join(pathSegments, "/");
		
	}
	
	/**
	 * 
	 * Returns the S3 Object key for the S3 object representing
	 * a directory
	 * 
	 * @param path GS Path to the directory
	 * @return S3 Object key
	 */
	public static String toS3DirectoryObjectKey(String path) {
		// A leading slash is stripped and exactly one trailing slash added, so "/a/b" and "a/b/"
		// both give "a/b/".
		List<String> pathSegments = tokenizePath(path);
		return StringUtils.join(pathSegments,"/")+"/";
	}
	
	/**
	 * 
	 * Returns the S3 Object key for the S3 object representing
	 * a file from a GS path
	 * 
	 * @param path GS Path to the file
	 * @return S3 Object key, ending in '/' if the path does
	 * @see #toAbsolutePath(String)
	 */
	public static String toS3FileObjectKey(String path) {
		List<String> pathSegments = tokenizePath(path);
		// A trailing slash survives only when the input had one, so directory keys keep their S3
		// form.
		return StringUtils.join(pathSegments,"/")+(path.endsWith("/") ? "/" : "")  ;
	}
	
	/**
	 * Split path based on last occurrence of string '/'
	 * @param filePath path to split
	 * @return two element array. element 0 is the
	 * parent directory path of the last occurrence of '/'
	 * and element 1 is the basefile name of the path 
	 * (e.g.
	 *  /myroot/file.sam
	 *  
	 *  will return {'/myroot', 'file.sam'} 
	 * 
	 *         . element 0 will be
	 *          '/' in the case where there is only one '/'
	 *  character in the path.
	 */
	public static String[] splitPath(String filePath) {
		// A path with no segments, such as "/" or "", makes the following get(-1) throw.
		List<String> pathSegments = tokenizePath(filePath);
		String baseFileName = pathSegments.get(pathSegments.size()-1);
		String parentDirPath = null;
		// A single segment such as "file.sam" has the root as its parent: {"/", "file.sam"}.
		if (pathSegments.size() < 2) {
			parentDirPath = "/";
		}
		else {
			parentDirPath = "/"  + StringUtils.join(pathSegments.subList(0, pathSegments.size()-1), "/");
		}
		String result[] = new String[2];
		result[0] = parentDirPath;
		result[1] = baseFileName;
		return result;
		
	}
	/**
	 * 
	 * @param obj S3 object to construct the file metadata from.
	 * @param fileBaseUrl Base URL for the fully qualified URL
	 * @return a GSFileMetadata object, representing a File
	 */
	public static GSFileMetadata fileMetatadataForS3Object(S3Object obj, String fileBaseUrl) {
		if (isDirectory(obj)) {
			return fileMetadataForDir(obj.getKey(), fileBaseUrl);
		}
		else {
			String filePath = toAbsolutePath(obj.getKey());
			String url = fileBaseUrl+filePath;
			return new GSFileMetadataImpl(S3ObjectUtils.getBaseName(obj),
					filePath, url, S3ObjectUtils.getOwner(obj), obj.getContentLength(),
					obj.getContentType(), obj.getLastModifiedDate(), false);
		}
	}
	
	/**
	 * 
	 * @param s3DirKey S3 object key of the directory
	 * @param fileBaseUrl Base URL for the fully qualified URL
	 * @return a GSFileMetadata object, representing a Directory
	 */
	private static GSFileMetadata fileMetadataForDir(String s3DirKey,String fileBaseUrl) {
		String filePath = toAbsolutePath(s3DirKey);
		String url = fileBaseUrl+filePath;
        
		// The name is the last segment with any trailing slash ignored. Directories carry zero
		// length, an empty content type and no date.
		return new GSFileMetadataImpl(S3ObjectUtils.splitPath(s3DirKey)[1],
				filePath,url, S3ObjectUtils.getOwner(s3DirKey), 0,
				"", null, true);
	}
	
	/**
	 * 
	 * Returns a {@link GSDirectoryListingImpl} from the S3 chunk that was
	 * returned from an S3 listObjectsChunked call
	 * @param chunk S3 listing chunk
	 * @param fileBaseUrl Base URL for the fully qualified URLs
	 * @return the directory listing
	 */
	public static GSDirectoryListingImpl listingFromS3Chunk(S3ObjectsChunk chunk, String fileBaseUrl) {
		GSDirectoryListingImpl listing = new GSDirectoryListingImpl();
		// first add the objects; a directory object becomes the listing's own directory
		if (chunk.getObjects() != null) {
			for (int i = 0; i < chunk.getObjects().length; i++) {
				S3Object currentObject = chunk.getObjects()[i];
				// If a chunk holds several directory objects, the last one becomes the listing's
				// directory.
				if (S3ObjectUtils.isDirectory(currentObject)) {
					listing.setDirectory(fileMetatadataForS3Object(currentObject, fileBaseUrl));
				}
				else {
					listing.addFile(fileMetatadataForS3Object(currentObject, fileBaseUrl));
				}
			}
				
		}
		
		// now add directories
		if (chunk.getCommonPrefixes() != null) {
			// Common prefixes are the subdirectories beneath the delimiter. They are listed as
			// entries alongside the files.
			for (int i = 0; i < chunk.getCommonPrefixes().length; i++) {
				String currentPrefix = chunk.getCommonPrefixes()[i];
				listing.addFile(S3ObjectUtils.fileMetadataForDir(currentPrefix, fileBaseUrl));
			}
		}
		
		return listing;
	}
	
	/**
	 * returns true if the S3 object represents a directory
	 * @param obj S3 object to check
	 * @return true if the object's key ends with '/'
	 */
	public static boolean isDirectory(S3Object obj) {
		return obj.getKey().endsWith("/");
	}

	/**
	 * Tokenizes the GS ROOT removed key into its various path segments
	 * @param obj S3 object to tokenize the key of.
	 * @return tokens of the S3 object's key
	 */
	private static List<String> tokenizeKey(S3Object obj) {
		return tokenizePath(obj.getKey());
	}
	
	/**
	 * Retrieve the owner of an S3 object
	 * @param obj the S3 object to get the owner for
	 * @return the owner, or null if the key has fewer than two segments
	 */
	public static String getOwner(S3Object obj) {
		return getOwner(obj.getKey());
	}
	
	/**
	 * Returns the owner of the S3 object, given its S3 object key. This is defined as the first subdirectory in the S3
	 * hierarchy.
	 * @param objectKey an S3 object key hierarchy representing a GS file
	 * @return the owner of the file defined by the object key
	 */
	private static String getOwner(String objectKey) {
		List<String> pathTokens = tokenizePath(objectKey);
		// The owner is the second segment: key "a/b/c.txt" gives "b".
		return pathTokens.size() > 1 ? pathTokens.get(1) : null;
	}
	
	/**
	 * Tokenizes a path into its directory segments
	 * @param thePath GS File path
	 * @return tokenized segments.
	 */
	public static List<String> tokenizePath(String thePath) {
		// split drops trailing empty strings, so a trailing slash adds no segment. Doubled slashes
		// still leave empty segments in the middle.
		String[] pathSegmentArray = thePath.split("/");
		List<String> tokens = new ArrayList<String>(Arrays.asList(pathSegmentArray));
		if(!tokens.isEmpty()){
			// Only the single empty token from a leading slash is removed.
			if(tokens.get(0).equals("")){
				tokens.remove(0);
			}
		}
		return tokens;
	}
	
	
	/**
	 * 
	 * Compares two paths, and returns true if the first path is a prefix
	 * of the second path.
	 * 
	 * @param originalPath possible parent path
	 * @param newPath path to compare against
	 * @return true if originalPath is a prefix of the second path
	 */
	public static boolean pathIsParentOfPath(String originalPath, String newPath) {
		List<String> oriPathSegs = tokenizePath(originalPath);
		List<String> newPathSegs = tokenizePath(newPath);
		if (oriPathSegs.size() > newPathSegs.size()) {
			return false;
		}
		for (int i = 0; i < oriPathSegs.size(); i++) {
			// Segments are compared whole, so "/a/b" is not a parent of "/a/bc", unlike a plain
			// string prefix test.
			if (!oriPathSegs.get(i).equals(newPathSegs.get(i))) {
				return false;
			}
		}
		
		// we need to make sure that the paths aren't
		// the same path
		if (oriPathSegs.size() == newPathSegs.size()) {
			// Equal paths, including ones that differ only by a trailing slash, are not parents of
			// each other.
			return false;
		}
		return true;
	}
	
}
