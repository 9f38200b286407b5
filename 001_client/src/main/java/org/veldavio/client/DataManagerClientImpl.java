package org.veldavio.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.exceptions.PermissionException;
import org.veldavio.client.utils.S3ObjectUtils;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSDirectoryListingImpl;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.datamanager.core.GSFileMetadataImpl;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;

/**
 * A client implementation that wraps a REST client.  Gives Java developers a typed and convenient
 * API for interacting with the File Upload/Download service.
 *
 */
class DataManagerClientImpl implements DataManagerClient {

    static final String COPY_SOURCE_HEADER_NAME = "x-gs-copy-source";

    /** The segment of the URL path for dealing with file system actions */
    static final String FILES_SEGMENT = "files";
    static final String DEFAULT_DIR_SEGMENT = "defaultdirectory";

    static final String UPLOAD_URL_SEGMENT = "uploadurls";

    static final String DOWNLOAD_URL_SEGMENT = "downloadurls";

    static final String METADATA_URL_SEGMENT = "filemetadata";

    /** The media types accepted in responses */
    static final String[] DEFAULT_MEDIA_TYPES = {"application/json", "text/plain"};

    private Logger log = Logger.getLogger(DataManagerClientImpl.class);

    /** the Jersey client that is built on top of Java URL connection */
    private Client webClient;

    /**
     * The server location to be  included in every request.
     */
    private URL serviceURL = null;

    /**
     * The GS server URL to use for authentication.
     */
    private URL authenticationUrl = null;

    /**
     * Constructs the client with the given service URL and the user auth info.
     *
     * @param serviceUrl            - the base URL for the File Upload/Download server.  This should be the URL of
     *                              the REST endpoint for the service
     * @param enableHttpLogging - when set to true will enable Java HTTP logging (good for detailed debugging)
     */
    public DataManagerClientImpl(URL serviceUrl, URL authenticationUrl, String userName, String password, boolean enableHttpLogging) {


        this.serviceURL = serviceUrl;
        this.authenticationUrl = authenticationUrl;

        // This client is built and owned here. The other constructor uses a client passed in,
        // which close() will also destroy.
        this.webClient = WebClientBuilder.build(userName, password, enableHttpLogging);
    }

    /**
     * Constructs the client with an already built web client.
     *
     * @param dataManagerServiceUrl
     * @param identityServiceUrl
     * @param webClient
     */
    public DataManagerClientImpl(URL dataManagerServiceUrl, URL identityServiceUrl, Client webClient) {

        this.serviceURL = dataManagerServiceUrl;
        this.authenticationUrl = identityServiceUrl;

        this.webClient = webClient;

    }

    /** Requests a token from the authentication URL and returns it. */
    protected String refreshAuthorization() {
        log.trace("Executing login");

        try {
            // Only the Accept headers are added here, not appendDefaultHeaders, so subclass
            // overrides do not apply to this request.
            WebResource resource = webClient.resource(this.authenticationUrl.toURI());

            String token = appendAcceptHeaders(resource.getRequestBuilder()).get(String.class);

            return token;
        } catch(URISyntaxException e) {
            throw new GSClientException("There was syntax problem with the authentication URL:" + e, e);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        return null;
    }

    /**
     * Gives client access to the file system metadata for the default directory.  Caller can
     * then navigate the directory structure using the GSDirectoryListing APIs.
     * <p/>
     * The default directory is where files go when no target destination is specified.
     *
     * @return - the FSMetadata for the directory at the requested path.
     */
    public GSDirectoryListing listDefaultDirectory() {

        log.trace("Executing dirWithFileName()");

        try {
            return builder(DEFAULT_DIR_SEGMENT).get(GSDirectoryListingImpl.class);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        return null;
    }

    /**
     * @param dir - the target directory to be loaded
     * @return
     */
    public GSDirectoryListing list(GSFileMetadata dir) {
        log.trace("Executing list list(GSFileMetadata dir)");
        // A non-directory is rejected before any request is sent.
        if(!dir.isDirectory()) {
            throw new GSClientException("This operation only valid on directory objects", null);
        }

        try {
            return list(dir.getPath());
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        //can never reach here
        return null;
    }

    /**
     * @param dirPath - the full path of the target directory (e.g. file system root + relative path from root dir).
     * @return
     */
    public GSDirectoryListing list(String dirPath) {
        log.trace("Executing list list(\"" + dirPath + "\")");

        try {
            return builder(FILES_SEGMENT, dirPath).get(GSDirectoryListingImpl.class);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        //can never reach here
        return null;
    }

    /**
     * Creates a directory cloud storage having the requested directoryName in the requested parentDirPath
     *
     * @param parentDirPath
     * @param newDirName
     *
     * @return - FSMetadata for the newly created file
     */
    public GSFileMetadata createDirectory(String parentDirPath, String newDirName) {

        log.trace("Executing list createDirectory(\"" + parentDirPath + "\",\"" + newDirName + "\")");

        JSONObject dirMeta = new JSONObject();
        try {
            // The body {"isDirectory": true} is what marks this PUT as creating a directory and
            // not a file.
            dirMeta.put("isDirectory", true);
        } catch(JSONException e) {
            throw new RuntimeException("Problem creating body for createDirectory request." +
                    "Should never happen!", e);
        }

        try {
            //put to files/dirPath/dirName
            refreshAuthorization();

            // The request path is files/<parentDirPath>/<newDirName>.
            return builder(FILES_SEGMENT, parentDirPath, newDirName).put(GSFileMetadataImpl.class, dirMeta);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        return null;
    }

    /**
     * Creates a child directory with the given name within a parent directory
     *
     * @param parentDirMeta the parent directory where the new directory will be added
     * @param newDirName
     * @return
     */
    public GSFileMetadata createDirectory(GSFileMetadata parentDirMeta, String newDirName) {
        log.trace("Executing list createDirectory(parentDirMeta,String newDirName)");

        return createDirectory(parentDirMeta.getPath(), newDirName);
    }

    /**
     * Uploads a file with the provided FSMetadata
     *
     * @param localFile
     * @param remoteDestinationDirectory
     *
     * @return FSMetadata for the newly created file
     */
    public GSFileMetadata uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory) {
        log.trace("Executing list uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory)");

        // The remote copy takes the local file's name.
        return uploadFile(localFile, remoteDestinationDirectory.getPath(), localFile.getName());
    }

    /**
     * Uploads a file with the provided path information.
     *
     * @param localFile
     * @param gsDestinationDirPath
     * @param remoteFileName - the name of the file once it's written to cloud storage
     *
     * @return FSMetadata for the newly created file
     */
    public GSFileMetadata uploadFile(File localFile, String gsDestinationDirPath, String remoteFileName) {
        log.trace("uploadFile(File " + localFile.getAbsolutePath() + ",\"" + gsDestinationDirPath + "\",\"" + remoteFileName + "\")");

        //1) Call the server to obtain a presigned URL for uploading the file object.
        //2)  Pass the file including too the md5 hash.

        S3Object s3Obj = null;
        try {
            // Building the S3Object reads the file to compute its MD5 hash. It must exist before
            // the URL request because the MD5 and content type go into the query.
            s3Obj = new S3Object(localFile);
        } catch(NoSuchAlgorithmException e) {
            String msg = "Problem create local S3Object from file named:" + localFile.getName();
            log.error(msg, e);

            throw new GSClientException(msg, e);
        } catch(IOException e) {
            String msg = "Problem creating local S3Object from file named:" + localFile.getName();
            log.error(msg, e);
            throw new GSClientException(msg, e);
        }

        //first get a signed url to use for uploading the file
        String signedUploadUrl = null;
        try {
            refreshAuthorization();

            // Length, MD5 and content type are sent when requesting the URL; the later PUT sends
            // the same S3Object, so the values match what the server saw.
            WebResource resource = dmResource(UPLOAD_URL_SEGMENT, gsDestinationDirPath, remoteFileName)
                    .queryParam("Content-Length", localFile.length() + "")
                    .queryParam("Content-MD5", s3Obj.getMd5HashAsBase64())
                    .queryParam("Content-Type", s3Obj.getContentType());

            signedUploadUrl = (String) appendDefaultHeaders(resource.getRequestBuilder()).get(String.class);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        //now upload the file to cloud store.
        try {
            // No credentials are given; the request is authorized only by the signed URL.
            RestS3Service jetS3Client = new RestS3Service(null);
            // signedUploadUrl is set here, because a failed request throws out of wrapException
            // before this point.
            S3Object uploadedS3Obj = jetS3Client.putObjectWithSignedUrl(signedUploadUrl, s3Obj);

            // Content type and size are taken from the local object and file, not from the upload
            // result.
            GSFileMetadata uploadedFileMeta = S3ObjectUtils.fileMetatadataForS3Object(uploadedS3Obj);
            ((GSFileMetadataImpl) uploadedFileMeta).setContentType(s3Obj.getContentType());
            ((GSFileMetadataImpl) uploadedFileMeta).setSize(localFile.length());
            return uploadedFileMeta;
        } catch(S3ServiceException e) {
            throw new RuntimeException("There was a problem uploading the file to S3", e);
        }
    }

    /**
     * Downloads a file already within the file system
     *
     * @param gsRemoteFile
     *
     * @param targetLocalFile
     */
    public void downloadFile(GSFileMetadata gsRemoteFile, File targetLocalFile, boolean overwriteIfExists) {
        log.trace("downloadFile(GSFileMetadata " + gsRemoteFile.getPath() + ",File " + targetLocalFile.getAbsolutePath() + "," + overwriteIfExists + ")");

        // The check runs before any request, so an existing file is left untouched. When
        // overwriting, FileOutputStream truncates the old content.
        if(!overwriteIfExists && targetLocalFile.exists()) {
            throw new GSClientException("File:" + targetLocalFile.getAbsolutePath() +
                    " already exists. Cancelling download", null);
        }

        InputStream in = null;
        try {
            in = builder(FILES_SEGMENT, gsRemoteFile.getPath()).get(InputStream.class);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        } finally {
            // This runs whether or not the request succeeds, and it leaves the shared client
            // following redirects for every later request.
            webClient.setFollowRedirects(true);
        }

        // in is non-null here because a failed request has already thrown.
        saveStreamToFile(targetLocalFile, in);
    }

    /**
     * Gets a URL for downloading the requested file
     *
     * @param fileMetadata
     *
     * @return the URL for downloading the requested file
     */
    public URL getDownloadUrl(GSFileMetadata fileMetadata) {
        return getDownloadUrl(fileMetadata.getPath());
    }

    /**
     * Gets a URL for downloading the requested file
     *
     * @param filePath
     *
     * @return the URL for downloading the requested file
     */
    public URL getDownloadUrl(String filePath) {

        try {
            //get a signed url to use for downloading the file
            WebResource resource = dmResource(DOWNLOAD_URL_SEGMENT, filePath);
            String rawUrl = resource.get(String.class);
            // The response body is taken as the whole URL; text that does not parse becomes a
            // GSClientException.
            return new URL(rawUrl);
        } catch(UniformInterfaceException e) {
            wrapException(e);
            return null;
        } catch(MalformedURLException e) {
            throw new GSClientException("Could not build a valid URL with returned value from server", e);
        }
    }

    /**
     * Deleted a directory or file from the remote file system
     *
     * @param gsRemoteObject
     */
    public void delete(GSFileMetadata gsRemoteObject) {
        log.trace("delete(GSFileMetadata)");

        delete(gsRemoteObject.getPath());
    }

    /**
     * Deleted a directory or file from the remote file system
     *
     * @param gsRemoteFilePath
     */
    public void delete(String gsRemoteFilePath) {
        log.trace("delete(\"" + gsRemoteFilePath + "\")");

        try {
            refreshAuthorization();

            builder(FILES_SEGMENT, gsRemoteFilePath).delete();
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }
    }

    /**
     * Moves an object to a new parent directory and/or name.
     *
     * @param gsRemoteObject
     * @param gsDestinationParentDir
     * @param destObjectName
     */
    public GSFileMetadata move(GSFileMetadata gsRemoteObject, GSFileMetadata gsDestinationParentDir, String destObjectName) {
        log.trace("move(GSFileMetadata " + gsRemoteObject.getPath() + ",GSFileMetadata " + (gsDestinationParentDir == null ? null : gsDestinationParentDir.getPath()) + ",\"" + destObjectName + "\")");

        //service requires path
        String destPath = null;
        // The four null combinations are exclusive. Both set: parent path + name. Only parent: the
        // object keeps its name. Only name: a rename in place. For example, parent "/u/dir" and
        // source "x.txt" give "/u/dir/x.txt".
        if(gsDestinationParentDir != null && destObjectName != null) {
            destPath = gsDestinationParentDir.getPath() + "/" + destObjectName;
        }
        if(gsDestinationParentDir != null && destObjectName == null) {
            destPath = gsDestinationParentDir.getPath() + "/" + gsRemoteObject.getName();
        }
        if(gsDestinationParentDir == null && destObjectName != null) {
            // The parent comes back from extractParentDirPath with its leading slash, or empty for
            // a top-level object, so the "/" between gives an absolute path either way.
            destPath = extractParentDirPath(gsRemoteObject.getPath()) + "/" + destObjectName;
        }
        if(gsDestinationParentDir == null && destObjectName == null) {
            throw new GSClientException("Destination parent directory and destination object name cannot " +
                    "both be null", null);
        }

        JSONObject msgBody = new JSONObject();
        try {
            msgBody.put("path", destPath);
        } catch(JSONException e) {
            throw new GSClientException("Problem creating body for move request." +
                    "Should never happen!", e);
        }

        try {
            refreshAuthorization();

            // A move is a POST to the source path whose JSON body holds the destination path.
            return builder(FILES_SEGMENT, gsRemoteObject.getPath()).entity(msgBody).post(GSFileMetadataImpl.class);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        return null;
    }

    /**
     * Copies a file object from one cloud storage location to another
     *
     * @param sourceObject
     * @param gsDestinationParentDir
     * @param destObjectName
     */
    public GSFileMetadata copy(GSFileMetadata sourceObject, GSFileMetadata gsDestinationParentDir, String destObjectName) {
        log.trace("copy(GSFileMetadata "+sourceObject.getPath()+",GSFileMetadata "+(gsDestinationParentDir == null ? null : gsDestinationParentDir.getPath())+",\""+destObjectName+"\")");

        //build the file path for the desination object
        String destPath = null;
        // The rules here are the same as in move: both given, only the parent, only the name, or
        // neither, which throws.
        if(gsDestinationParentDir != null && destObjectName != null) {
            destPath = gsDestinationParentDir.getPath() + "/" + destObjectName;
        }
        if(gsDestinationParentDir != null && destObjectName == null) {
            destPath = gsDestinationParentDir.getPath() + "/" + sourceObject.getName();
        }
        if(gsDestinationParentDir == null && destObjectName != null) {
            destPath = extractParentDirPath(sourceObject.getPath()) + "/" + destObjectName;
        }
        if(gsDestinationParentDir == null && destObjectName == null) {
            throw new GSClientException("Destination parent directory and destination object name cannot " +
                    "both be null", null);
        }

        try {
            refreshAuthorization();

            // A copy is a PUT to the destination path; the source is named only in the copy-source
            // header.
            WebResource.Builder reqBuilder = builder(FILES_SEGMENT, destPath).header(COPY_SOURCE_HEADER_NAME, sourceObject.getPath());

            return reqBuilder.put(GSFileMetadataImpl.class);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        return null;
    }

    /**
     * Loads the file metadata for a file at the requested path
     *
     * @param fileObjectFullPath - the full path to the file starting with the rootDirName
     * @return
     */
    public GSFileMetadata getMetadata(String fileObjectFullPath) {
        log.trace("getMetadata(\"" + fileObjectFullPath + "\")");

        try {
            // Metadata is read from the filemetadata segment, so a directory path returns its
            // metadata, not its listing.
            return builder(METADATA_URL_SEGMENT, fileObjectFullPath).get(GSFileMetadataImpl.class);
        } catch(UniformInterfaceException e) {
            wrapException(e);
        }

        return null;
    }

    /**
     * Each call builds a new WebResource from serviceURL, so requests do not share path state.
     */
    private WebResource dmResource() {
        try {
            return webClient.resource(serviceURL.toURI());
        } catch(URISyntaxException e) {
            throw new GSClientException("Problem initializing client with Data Manager service URL", e);
        }
    }

    /**
     * Segments are appended in order, so the action segment comes first, followed by the object
     * path and name.
     */
    private WebResource dmResource(String... pathElements) {
        WebResource resource = dmResource();

        for(String currPath : pathElements) {
            resource = resource.path(currPath);
        }

        return resource;
    }

    /**
     * Creates a WebResource.Builder with the appended path elements and the default headers on it.
     */
    protected WebResource.Builder builder(String... pathElements) {

        // Every request built here passes through appendDefaultHeaders, so a subclass override
        // applies to all of them.
        WebResource resource = dmResource(pathElements);

        return appendDefaultHeaders(resource.getRequestBuilder());
    }

    /**
     * Sub-classes can override to add custom properties
     *
     * @param builder
     * @return
     */
    protected WebResource.Builder appendDefaultHeaders(WebResource.Builder builder) {
        //todo: add client version header info
        return appendAcceptHeaders(builder);
    }

    private WebResource.Builder appendAcceptHeaders(WebResource.Builder builder) {

        // add a header indicating we would prefer a JSON response
        return builder.accept(DEFAULT_MEDIA_TYPES);
    }

    /**
     * Converts and re-throws as exception as resulting from an HTTP status code error
     *
     * @param e - the exception to convert
     *
     * @throws NotFoundException     - when HTTP response status code is 404
     * @throws PermissionException   - when HTTP response status code is 403
     * @throws GSClientException     - when HTTP response status code is 401 (wrapping an AuthorizationException)
     *                                 or any other http status code is encountered
     */
    protected void wrapException(UniformInterfaceException e) throws NotFoundException, PermissionException, GSClientException {
        //look at the response message to determine what type of exception to throw
        ClientResponse response = e.getResponse();
        // Starts empty so that a response with no body logs nothing after the semicolon rather
        // than null.
        String customMessage = "";
        if(response.hasEntity()) {
            // The error body can be read only once; here it is consumed for the log message.
            customMessage = response.getEntity(String.class);
        }

        log.error("Got error executing a DataManager request with status:" + response.getStatus()
                + " and message: " + e.getMessage() + " ;" + customMessage);

        // Every branch throws, so this method never returns normally; the return null statements
        // after its call sites are never reached.
        if(response.getClientResponseStatus() == null) {
            // a status the enum does not list, such as 422
            throw new GSClientException(e.getMessage(), e);
        }
        switch(response.getClientResponseStatus()) {

            case UNAUTHORIZED:
                // A 401 is not thrown as AuthorizationException itself; it is the cause of a
                // GSClientException, so callers must inspect the cause to detect it.
                throw new GSClientException(e.getMessage(), new AuthorizationException(e.getMessage(), e));

            case FORBIDDEN:
                throw new PermissionException(e.getMessage(), e);

            case NOT_FOUND:
                throw new NotFoundException(e.getMessage(), e);

            default:
                throw new GSClientException(e.getMessage(), e);
        }
    }

    /**
     * Saves the given stream to a local file.  The stream is closed once it has been written.
     *
     * @param localFile  - the local file to which it should be written
     * @param in         - the stream of content
     */
    protected void saveStreamToFile(File localFile, InputStream in) {
        try {
            OutputStream out = null;
            try {
                out = new FileOutputStream(localFile);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; only len bytes of the
                // buffer are valid on each pass.
                while((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

            } finally {
                // Both streams are closed here, including the caller's input stream, even when the
                // copy fails.
                if(in != null) in.close();
                if(out != null) out.close();
            }
        } catch(IOException e) {
            throw new RuntimeException("Error occurred while saving the file to the local file system", e);
        }

    }

    /**
     * Example: "/a/b/c.txt" splits to ["", "a", "b", "c.txt"], the leading empty token is dropped,
     * and the result is "/a/b" with a leading slash. "/c.txt" and "c.txt" both give "".
     * String.split drops trailing empty tokens, so "a/b/" gives "/a".
     */
    private String extractParentDirPath(String absoluteFilePath) {
        String[] pathSegmentArray = absoluteFilePath.split("/");

        //if the path started with a slash then remove the first token which should be an empty string
        List<String> tokens = new ArrayList<String>(Arrays.asList(pathSegmentArray));
        if(!tokens.isEmpty() && tokens.get(0).equals("")) {
            tokens.remove(0);
        }

        String parentDirPath = null;
        // With fewer than two segments there is no parent below the top level, so callers build
        // "/" + name.
        if(tokens.size() < 2) {
            //this is a file directly under the top-level directory
            parentDirPath = "";
        } else {
            //remove the last segment
            parentDirPath = "/" + StringUtils.join(tokens.subList(0,  (tokens.size() - 1)), "/");
        }

        // return the path of the parent (i.e. everything up to the last '/')
        return parentDirPath;
    }

    protected Client getWebClient() {
        return webClient;
    }

    public void close() {
        // After this call the web client cannot be used, even by others holding the instance
        // passed to the second constructor.
        webClient.destroy();
    }
}
