/*
 * Converts between slash-separated paths and S3 object keys, and builds file metadata and
 * directory listings from jets3t objects. Most methods go through tokenizePath, so a leading slash
 * and any trailing slashes are dropped before segments are joined, indexed or compared. A key
 * ending in '/' counts as a directory. listingFromS3Chunk sends each chunk entry to the listing's
 * directory, to its files, or, for each common prefix, to a directory entry. The owner of any key
 * is its second path segment.
 */
package org.veldavio.client.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.veldavio.datamanager.core.GSDirectoryListingImpl;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.datamanager.core.GSFileMetadataImpl;
import org.jets3t.service.S3ObjectsChunk;
import org.jets3t.service.model.S3Object;

public class S3ObjectUtils {

    /**
     * Key "a/b/" gives "b", because the trailing empty segment is dropped; keys "/" and ""
     * tokenize to nothing and throw.
     */
    public static String getBaseName(S3Object obj) {
        List<String> pathSegments = tokenizeKey(obj);
        if (pathSegments.size() == 0) {
            throw new RuntimeException("The S3Object with key " + obj.getKey() + " could not have its key parsed");
        }
        return pathSegments.get(pathSegments.size() - 1);
    }

    public static String toAbsolutePath(String objectKey) {
        List<String> pathSegments = tokenizePath(objectKey);
        return "/" + StringUtils.join(pathSegments, "/");
    }

    public static String toS3DirectoryObjectKey(String path) {
        List<String> pathSegments = tokenizePath(path);
        // Both "/a/b" and "a/b/" give "a/b/", and an empty path gives "/".
        return StringUtils.join(pathSegments, "/") + "/";
    }

    public static String toS3FileObjectKey(String path) {
        List<String> pathSegments = tokenizePath(path);
        // "/a/b" gives "a/b" and "/a/b/" gives "a/b/"; the leading slash is never kept.
        return StringUtils.join(pathSegments, "/") + (path.endsWith("/") ? "/" : "");
    }

    /**
     * "/a/b/c" gives {"/a/b", "c"} and "c" gives {"/", "c"}; the path needs at least one segment,
     * or get(size - 1) throws.
     */
    public static String[] splitPath(String filePath) {
        List<String> pathSegments = tokenizePath(filePath);
        String baseFileName = pathSegments.get(pathSegments.size() - 1);
        String parentDirPath = null;
        if (pathSegments.size() < 2) {
            parentDirPath = "/";
        } else {
            parentDirPath = "/" + StringUtils.join(pathSegments.subList(0, pathSegments.size() - 1), "/");
        }
        String[] pieces = new String[2];
        pieces[0] = parentDirPath;
        pieces[1] = baseFileName;
        return pieces;
    }

    public static GSFileMetadata fileMetatadataForS3Object(S3Object obj) {
        if (isDirectory(obj)) {
            return fileMetadataForDir(obj.getKey());
        } else {
            return new GSFileMetadataImpl(getBaseName(obj), toAbsolutePath(obj.getKey()), getOwner(obj), obj.getContentLength(), obj.getContentType(), obj.getLastModifiedDate(), false);
        }
    }

    private static GSFileMetadata fileMetadataForDir(String s3DirKey) {
        // Directory entries carry zero length, an empty content type, no date and the directory
        // flag; the name is the prefix's last segment.
        return new GSFileMetadataImpl(splitPath(s3DirKey)[1], toAbsolutePath(s3DirKey), getOwner(s3DirKey), 0, "", null, true);
    }

    public static GSDirectoryListingImpl listingFromS3Chunk(S3ObjectsChunk chunk) {
        GSDirectoryListingImpl listing = new GSDirectoryListingImpl();
        if (chunk.getObjects() != null) {
            for (int i = 0; i < chunk.getObjects().length; i++) {
                S3Object currentObject = chunk.getObjects()[i];
                if (isDirectory(currentObject)) {
                    // Keys ending in '/' are passed to setDirectory instead of being added as
                    // files.
                    listing.setDirectory(fileMetatadataForS3Object(currentObject));
                } else {
                    listing.addFile(fileMetatadataForS3Object(currentObject));
                }
            }
        }
        if (chunk.getCommonPrefixes() != null) {
            for (int i = 0; i < chunk.getCommonPrefixes().length; i++) {
                String currentPrefix = chunk.getCommonPrefixes()[i];
                // Common prefixes are entered through addFile, but as directory metadata, so
                // subdirectories appear beside the files.
                listing.addFile(fileMetadataForDir(currentPrefix));
            }
        }
        return listing;
    }

    /*
    * A directory in s3 is an object whose key ends with a '/'
    * */
    public static boolean isDirectory(S3Object obj) {
        return obj.getKey().endsWith("/");
    }

    private static List<String> tokenizeKey(S3Object obj) {
        return tokenizePath(obj.getKey());
    }

    public static String getOwner(S3Object obj) {
        return getOwner(obj.getKey());
    }


    private static String getOwner(String objectKey) {
        List<String> pathTokens = tokenizePath(objectKey);
        // Key "a/b/c" gives "b"; a key with fewer than two segments has no owner and yields null.
        return pathTokens.size() > 1 ? pathTokens.get(1) : null;
    }

    public static List<String> tokenizePath(String thePath) {
        // split drops trailing empty strings but keeps a leading one, which is removed below;
        // "/a/b/" gives [a, b], "a//b" keeps an empty middle segment, and "/" gives an empty list.
        String[] pathSegmentArray = thePath.split("/");
        List<String> tokens = new ArrayList<String>(Arrays.asList(pathSegmentArray));
        if (!tokens.isEmpty() && tokens.get(0).equals("")) {
            tokens.remove(0);
        }
        return tokens;
    }

    /**
     * Paths are compared by segments, so "/a" is a parent of "a/b/", and "/" (no segments) is a
     * parent of any path with at least one segment.
     */
    public static boolean pathIsParentOfPath(String originalPath, String newPath) {
        List<String> oriPathSegs = S3ObjectUtils.tokenizePath(originalPath);
        List<String> newPathSegs = S3ObjectUtils.tokenizePath(newPath);
    	
    	/*
    	 * If there are more segments in the original path, the original 
    	 * path can't be a parent of the new path.
    	 */
        if(oriPathSegs.size() > newPathSegs.size()){
            return false;
        }
    	
    	/*
    	 * If any segment of the original path differs from the 
    	 * new path, the original path can't be a parent of the
    	 * new path.
    	 */
        for(int i=0; i<oriPathSegs.size(); i++){
            if(!oriPathSegs.get(i).equals(newPathSegs.get(i))){
                return false;
            }
        }
    	
    	/*
    	 * If both paths have the same number of segments, then
    	 * they are identical, and the old path is not a parent
    	 */
        if(oriPathSegs.size() == newPathSegs.size()){
            return false;
        }

        return true;
    }
}
