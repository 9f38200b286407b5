/*
 * Implements a client for a remote data manager service. It covers directory listings, metadata,
 * directory creation, move, copy, delete, file upload, and downloads with an optional format
 * conversion. Most requests are built by appending path segments to the service URL and adding
 * JSON and plain-text Accept headers. Any UniformInterfaceException from Jersey is handed to
 * wrapException, which turns it into a typed client exception. login puts credentials into the
 * Apache HTTP client state, fetches a token from the authentication URL and installs it. Uploads
 * ask the service for a signed URL, PUT the file to S3 with jets3t, then read the new file's
 * metadata back from the service.
 */
package org.veldavio.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.exceptions.PermissionException;
import org.veldavio.client.utils.AuthenticationTokenManager;
import org.veldavio.client.utils.WebClientBuilder;
import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.datamanager.core.impl.GSDataFormatImpl;
import org.veldavio.datamanager.core.impl.GSDirectoryListingImpl;
import org.veldavio.datamanager.core.impl.GSFileMetadataImpl;
import org.veldavio.datamanager.provider.JAXBContextResolver;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;

/**
 * Every remote method uses the same error pattern: catch UniformInterfaceException and call
 * wrapException. That call throws on every path, so the return null after it is only there to
 * satisfy the compiler.
 */
public class DataManagerClientImpl implements DataManagerClient, GsAuthorizationConstants
{

  private Logger              log                    = Logger.getLogger(DataManagerClientImpl.class);

  /**
   * Name of the query parameter that getFileUri adds to a file URL when a data format is
   * requested; its value is the format's URL.
   */
  private static final String FORMAT_QUERY_PARAM_NAME = "dataformat";

  // STATIC FIELDS FOR RESOURCE PATH SEGMENTS AND HEADERS
  static final String         COPY_SOURCE_HEADER_NAME = "x-gs-copy-source";
  /**
   * dmResource appends these segments, in order, after the service URL and before any
   * caller-supplied path, giving for example files followed by a directory path.
   */
  static final String         FILES_SEGMENT          = "files";
  static final String         DATAFORMAT_SEGMENT     = "dataformat";
  static final String         DEFAULT_DIR_SEGMENT    = "defaultdirectory";
  /**
   * The uploadurls resource returns a signed upload URL as plain text, and downloadurls returns a
   * temporary download URL the same way.
   */
  static final String         UPLOAD_URL_SEGMENT     = "uploadurls";
  static final String         DOWNLOAD_URL_SEGMENT   = "downloadurls";
  static final String         METADATA_URL_SEGMENT   = "filemetadata";

  // CLASS FIELDS
  static final String[]       DEFAULT_MEDIA_TYPES    = new String[] { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN };

  // INSTANCE FIELDS
  private Client              webClient;
  /**
   * Base URL for every service request built by dmResource, and the base of the URLs returned by
   * getFileUrl(String).
   */
  private URL                 serviceURL;
  /**
   * Its host limits where login's credentials apply, and the whole URL is the target of the token
   * GET.
   */
  private URL                 authenticationUrl;

  
  /**
   * Pairs a response body stream with the file name taken from the Content-Disposition header,
   * which is null when the header gives none. The stream is left open, so whoever receives it must
   * read and close it.
   */
  class ServerFileInputStream {
    public InputStream inputStream;
    public String fileName;
    public ServerFileInputStream(InputStream in,String fileName){
      this.inputStream = in;
      this.fileName = fileName;
    }
  }

  /**
   * Builds the shared web client but installs no token, so requests carry none until login or
   * setAuthenticationToken is called.
   */
  public DataManagerClientImpl(URL serviceUrl, URL authenticationUrl, boolean enableHttpLogging)
  {
    // No authentication token set
    this.serviceURL = serviceUrl;
    this.authenticationUrl = authenticationUrl;
    this.webClient = WebClientBuilder.build(JAXBContextResolver.class, enableHttpLogging);
  }

  /**
   * The web client is built before setAuthenticationToken runs, because that call passes webClient
   * to AuthenticationTokenManager.
   */
  public DataManagerClientImpl(URL serviceUrl, URL authenticationUrl, String authTokenValue, boolean enableHttpLogging)
  {
    this.serviceURL = serviceUrl;
    this.authenticationUrl = authenticationUrl;
    this.webClient = WebClientBuilder.build(JAXBContextResolver.class, enableHttpLogging);
    this.setAuthenticationToken(authTokenValue);
  }

  @Override
  public String login(String userName, String password)
  {
    AuthScope authScope = getAuthenticationScope();
    // The single-argument constructor of UsernamePasswordCredentials takes the user name and
    // password joined by a colon.
    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName + ":" + password);
    // The credentials must be in the client state before the refresh, because
    // refreshAuthorizationIfPossible returns null without them. The finally block removes them
    // again, so later refresh calls from write operations find none unless they are set again.
    getClientState().setCredentials(authScope, creds);
    try
    {
      return refreshAuthorizationIfPossible();
    }
    finally {
      getClientState().clearCredentials();
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * org.veldavio.client.DataManagerClient#setAuthenticationToken(java.lang.String)
   */
  @Override
  public void setAuthenticationToken(String token)
  {
    // The token goes to AuthenticationTokenManager together with the shared client and the service
    // URL, so it applies to this instance's client.
    AuthenticationTokenManager.setAuthenticationToken(webClient, serviceURL, token);
  }

  private AuthScope getAuthenticationScope()
  {
    // Matches any port on the authentication host, and the null realm matches any realm. The same
    // scope is used both to set and to look up the credentials.
    return new AuthScope(authenticationUrl.getHost(), AuthScope.ANY_PORT, null);
  }

  private HttpState getClientState()
  {
    // Only ApacheHttpClient exposes the commons-httpclient state. With any other client this
    // throws, so login and every refreshing call fail.
    if (webClient instanceof ApacheHttpClient)
    {
      return ((ApacheHttpClient) webClient).getClientHandler().getHttpClient().getState();
    }
    throw new GSClientException("This operation only valid when using ApacheHttpClient", null);
  }

  /**
   * Requests a new authentication token from the authentication service, using
   * the credentials set in the client's state, and sets it in this client. If
   * no credentials are set, no token is requested. The token is retrieved as a
   * plain text string from a HTTP GET request to the authentication URL.
   * 
   * @return The new authentication token, or <code>null</code> if no
   *         credentials are set
   * @throws GSClientException
   *           if anything goes wrong while trying to get the token, or if the
   *           authentication URL is invalid
   */
  protected String refreshAuthorizationIfPossible()
  {

    log.trace("Executing login");
    try
    {
      // A missing credential means the caller proceeds with whatever token is already installed.
      if (getClientState().getCredentials(getAuthenticationScope()) == null) {
        // Credentials are not set, so no token is requested
        return null;
      }
      WebResource resource = webClient.resource(authenticationUrl.toURI());
      // The response body, read as a plain string, is the token itself; the Accept headers are the
      // same JSON and text types as other requests.
      String token = appendAcceptHeaders(resource.getRequestBuilder()).get(String.class);
      // The token is installed before it is returned, so the next request built from webClient
      // already uses it.
      setAuthenticationToken(token);
      return token;
    }
    catch (URISyntaxException e)
    {
      throw new GSClientException("There was syntax problem with the authentication URL:" + e, e);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e);
      // never get here
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * org.veldavio.client.DataManagerClient#listDefaultDirectory()
   */
  @Override
  public GSDirectoryListing listDefaultDirectory()
  {
    log.trace("Executing listDefaultDirectory()");
    try
    {
      // GET on serviceURL/defaultdirectory, with the body read into a GSDirectoryListingImpl.
      return builder(DEFAULT_DIR_SEGMENT).get(GSDirectoryListingImpl.class);

    }
    catch (UniformInterfaceException e)
    {
      wrapException(e);
      // never get here
      return null;
    }
  }

  // BEGIN:REMOTE METHODS

  @Override
  public GSDirectoryListing list(GSFileMetadata dir)
  {
    log.trace("Executing list(GSFileMetadata dir)");
    // A non-directory is rejected before any request is made, with a GSClientException rather than
    // a service error.
    if (!dir.isDirectory())
    {
      throw new GSClientException("This operation only valid on directory objects", null);
    }

    try
    {
      return list(dir.getPath());
    }
    catch (UniformInterfaceException e)
    {

      wrapException(e);
      // never get here
      return null;
    }
  }

  @Override
  public GSDirectoryListing list(String dirPath)
  {
    log.trace("Executing list list(\"" + dirPath + "\")");
    try
    {

      // GET on serviceURL/files followed by dirPath. Unlike the write methods, listing does not
      // call refreshAuthorizationIfPossible first.
      return builder(FILES_SEGMENT, dirPath).get(GSDirectoryListingImpl.class);

    }
    catch (UniformInterfaceException e)
    {
      wrapException(e);
      // never get here
      return null;
    }

  }

  @Override
  public GSFileMetadata createDirectory(String parentDirPath, String newDirName)
  {
    log.trace("Executing list createDirectory(\"" + parentDirPath + "\",\"" + newDirName + "\")");
    // create the message body
    JSONObject dirMeta = new JSONObject();
    try
    {
      dirMeta.put("isDirectory", true);
    }
    catch (JSONException e)
    {
      // should never happen
      throw new RuntimeException("Problem creating body for createDirectory request." + "Should never happen!", e);
    }

    try
    {
      // Write operations try to refresh the token first; after login has cleared the credentials
      // this returns null and the existing token is used.
      refreshAuthorizationIfPossible();
      // PUT of the body {"isDirectory": true} to files/parent/newDirName; the response is the new
      // directory's metadata.
      return builder(FILES_SEGMENT, parentDirPath, newDirName).put(GSFileMetadataImpl.class, dirMeta);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e);
      // never get here
      return null;
    }

  }

  @Override
  public GSFileMetadata createDirectory(GSFileMetadata parentDirMeta, String newDirName)
  {
    log.trace("Executing list createDirectory(parentDirMeta,String newDirName)");
    return createDirectory(parentDirMeta.getPath(), newDirName);
  }

  @Override
  public GSFileMetadata uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory)
  {
    log.trace("Executing list uploadFile(File localFile, GSFileMetadata remoteDestinationDirectory)");
    // The remote file keeps the local file's name.
    return uploadFile(localFile, remoteDestinationDirectory.getPath(), localFile.getName());
  }

  /*
   * (non-Javadoc)
   * @see
   * org.veldavio.client.DataManagerClient#uploadFile(java.io.File,
   * java.lang.String, java.lang.String)
   */
  @Override
  public GSFileMetadata uploadFile(File localFile, String gsDestinationDirPath, String remoteFileName)
  {
    log.trace("uploadFile(File " + localFile.getAbsolutePath() + ",\"" + gsDestinationDirPath + "\",\"" + remoteFileName + "\")");
    // first compute content md5 hash needed to sign file upload URL
    S3Object s3Obj = null;
    try
    {
      // Builds the upload object from the local file, including the MD5 hash used in step I. Both
      // failure types become a GSClientException before any network request is made.
      s3Obj = new S3Object(localFile);
    }
    catch (NoSuchAlgorithmException e)
    {
      String msg = "Problem create local S3Object from file named:" + localFile.getName();
      log.error(msg, e);
      throw new GSClientException(msg, e);
    }
    catch (IOException e)
    {
      String msg = "Problem creating local S3Object from file named:" + localFile.getName();
      log.error(msg, e);
      throw new GSClientException(msg, e);
    }

    // I. GET the signed URL for uploading from the Data Manager Service

    String signedUploadUrl;
    try
    {
      refreshAuthorizationIfPossible();
      WebResource resource = dmResource(UPLOAD_URL_SEGMENT, gsDestinationDirPath, remoteFileName);
      // The same s3Obj is PUT in step II, so the length, hash and content type sent here match the
      // bytes that are later uploaded.
      resource = resource.queryParam("Content-Length", localFile.length() + "").queryParam("Content-MD5", s3Obj.getMd5HashAsBase64());
      resource = resource.queryParam("Content-Type", s3Obj.getContentType());
      // The service replies with the signed upload URL as plain text.
      signedUploadUrl = appendDefaultHeaders(resource.getRequestBuilder()).get(String.class);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
      return null;
    }

    // II. PUT the file to the cloud using the signed URL
    S3Object uploadedS3Obj;
    try
    {
      // No S3 credentials are given; the PUT is authorized by the signed URL alone.
      RestS3Service s3Service = new RestS3Service(null);
      uploadedS3Obj = s3Service.putObjectWithSignedUrl(signedUploadUrl, s3Obj);
      // The uploaded object's key is used as the data manager path for the metadata lookup, so a
      // lookup failure surfaces as one of wrapException's exceptions rather than as a
      // ServiceException.
      return getMetadata(uploadedS3Obj.getKey());
    }
    catch (ServiceException e)
    {
      throw new GSClientException("There was a problem uploading the file to S3", e);
    }

  }

  @Override
  public InputStream getInputStream(GSFileMetadata gsRemoteFile)
  {
    // A null format requests the file as stored, with no dataformat query parameter.
    return getInputStream(gsRemoteFile, null);
  }

  @Override
  public InputStream getInputStream(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat)
  {
    // Only the stream is returned; the Content-Disposition file name is dropped.
    return getServerFileInputStream(gsRemoteFile, dataFormat).inputStream;
  }

  private ServerFileInputStream getServerFileInputStream(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat)
  {

    // The request URL is the file's own URL from its metadata, not a path built from serviceURL.
    URI theUri = getFileUri(gsRemoteFile, dataFormat);

    try
    {
      return getServerFileInputStream(theUri.toURL());
    }
    catch (MalformedURLException e)
    {
      throw new GSClientException("Could not convert the built uri:" + theUri + " to a URL", e);
    }
  }
  
  
  private URI getFileUri(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat){
    // A null data format becomes a null URL string, which getFileUri treats as no conversion.
    return getFileUri(gsRemoteFile.getUrl().toString(),dataFormat!=null?dataFormat.getUrl().toString():null);
  }

  private URI getFileUri(String remoteFileUrl, String dataFormatUrl){
    UriBuilder uriBuilder = UriBuilder.fromUri(remoteFileUrl);
    if (dataFormatUrl != null) {
      uriBuilder.queryParam( FORMAT_QUERY_PARAM_NAME,dataFormatUrl);
    }
    return uriBuilder.build();
  }
  
  @Override
  public InputStream getInputStream(URL theUrl)
  {
    return getServerFileInputStream(theUrl).inputStream;
  }

  private ServerFileInputStream getServerFileInputStream(URL aUrl)
  {
    try
    {
      URI theUrl = aUrl.toURI();
      // Asking for a ClientResponse rather than a typed entity makes Jersey return error statuses
      // instead of throwing, which is why the status is checked by hand next.
      ClientResponse response = appendDefaultHeaders(webClient.resource(theUrl).getRequestBuilder()).get(ClientResponse.class);
      // The threshold counts 3xx as failures too; for example, a 302 reaches wrapException's
      // default case and becomes a GSClientException.
      if (response.getStatus() >= 300)
      {
        // an error status is raised below, not handed on as the file's bytes
        throw new UniformInterfaceException(response);
      }
      String fileName = getContentDispositionFileName(response);
      // The entity stream is handed on unread and unclosed, so its owner is the caller.
      return new ServerFileInputStream(response.getEntityInputStream(),fileName);
     
    }
    catch (URISyntaxException e)
    {
      throw new GSClientException("The specified url could not be converted to an URI", e);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e);
      // never get here
      return null;
    }

  }
  
  /**
   * Returns null when no content-disposition header has "filename=" with at least one character
   * after it. The match ignores case, and what follows it up to the next ';' is taken, trimmed and
   * without quotes. For example, "attachment; filename="a.txt"; size=3" gives "a.txt". If several
   * header values match, the last one wins.
   */
  private String getContentDispositionFileName(ClientResponse response){
    String fileName = null;
    List<String> dispositionValues = response.getHeaders().get("content-disposition");
    if(dispositionValues!=null){
      for(String dispositionValue : dispositionValues){
        String filenameLeftSide = "filename=";
        // The string is lowercased only to find the marker. The substring is cut from the original
        // value, so the name keeps its case, for example filename=Report.CSV gives Report.CSV.
        int leftSideIdx = dispositionValue.toLowerCase().indexOf(filenameLeftSide);
        if(leftSideIdx >=0 ){
          int fileNameIdx = leftSideIdx + filenameLeftSide.length();
          if(fileNameIdx <= dispositionValue.length() -1 ){
            fileName = dispositionValue.substring(fileNameIdx).split(";")[0].trim().replace("\"", "");
          }
        }
      }
    }   
    return fileName;
    
  }

  /*
   * (non-Javadoc)
   * @see
   * org.veldavio.client.DataManagerClient#downloadFile(org.veldavio.
   * datamanager.core.GSFileMetadata, java.io.File, boolean)
   */
  @Override
  public void downloadFile(GSFileMetadata gsRemoteFile, File targetLocalFile, boolean overwriteIfExists)
  {
    log.trace("downloadFile(GSFileMetadata " + gsRemoteFile.getPath() + ",File " + targetLocalFile.getAbsolutePath() + "," + overwriteIfExists + ")");
    // A null format downloads the file as stored.
    downloadFile(gsRemoteFile, null, targetLocalFile, overwriteIfExists);
  }

  @Override
  public File downloadFileToDir(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat, File targetLocalDirectory, boolean overwriteIfExists)
  {
    log.trace("downloadFileToDir(GSFileMetadata " + gsRemoteFile.getPath() + ",DataFormat " + (dataFormat == null ? "null" : dataFormat.getUrl()) + ",File " + targetLocalDirectory.getAbsolutePath() + ","
        + overwriteIfExists + ")");

    // The directory is checked before any request is made.
    if (!(targetLocalDirectory.exists() && targetLocalDirectory.isDirectory()))
    {
      throw new GSClientException("Cannot find directory with name:" + targetLocalDirectory.getAbsolutePath());
    }
    
    // The response is fetched before the overwrite check because the local name may come from its
    // Content-Disposition header.
    ServerFileInputStream serverFileStream = getServerFileInputStream(gsRemoteFile,dataFormat);
    
    // If the server sends no file name, the name in the remote metadata is used.
    String localFileName = (serverFileStream.fileName == null)?gsRemoteFile.getName():serverFileStream.fileName;
    File destLocalFile = resolveLocalFile(targetLocalDirectory, localFileName);

    // now check if the destination already exists an the overwrite flag has not
    // been set
    if (!overwriteIfExists && destLocalFile.exists())
    {
      // Thrown after the response stream is already open; only saveStreamToFile closes that
      // stream.
      throw new GSClientException("File:" + destLocalFile.getAbsolutePath() + " already exists. Cancelling download", null);
    }

    try
    {
      // saveStreamToFile closes the server stream whether or not the copy succeeds.
      saveStreamToFile(destLocalFile,serverFileStream.inputStream);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
    }
    
    // The returned File is the path actually written, which may differ from the remote name when
    // the server supplies one.
    return destLocalFile;
  }

  private File resolveLocalFile(File directory, String fileName)
  {
    // Keeps only the last name element, so a server name such as ../x/y.txt becomes y.txt inside
    // the directory.
    File destLocalFile = new File(directory, new File(fileName).getName());
    try
    {
      String dirPath = directory.getCanonicalPath();
      // The trailing separator stops a sibling from passing the prefix test. For example, with
      // directory /tmp/d, the file /tmp/d2/a does not start with /tmp/d/, while /tmp/d/a does. A
      // root directory path already ends with a separator, so none is added.
      if (!dirPath.endsWith(File.separator))
      {
        dirPath = dirPath + File.separator;
      }
      // Names that leave the directory after canonical resolution are rejected. For example, ..
      // resolves to /tmp, and an empty name resolves to /tmp/d itself, and neither starts with
      // /tmp/d/.
      if (!destLocalFile.getCanonicalPath().startsWith(dirPath))
      {
        throw new GSClientException("Invalid local file name:" + fileName, null);
      }
    }
    catch (IOException e)
    {
      throw new GSClientException("Could not resolve local file name:" + fileName, e);
    }
    return destLocalFile;
  }

  public File downloadFileToDir(GSFileMetadata gsRemoteFile, File targetLocalDirectory, boolean overwriteIfExists)
  {
    log.trace("downloadFileToDir(GSFileMetadata " + gsRemoteFile.getPath() + ",File " + targetLocalDirectory.getAbsolutePath() + "," + overwriteIfExists + ")");
    // Same as the four-argument form with no format conversion.
    return downloadFileToDir(gsRemoteFile, null, targetLocalDirectory, overwriteIfExists);
  }

  /*
   * (non-Javadoc)
   * @see
   * org.veldavio.client.DataManagerClient#downloadFile(org.veldavio.datamanager
   * .core.GSFileMetadata, org.veldavio.datamanager.core.GSDataFormat,
   * java.io.File, boolean)
   */
  @Override
  public void downloadFile(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat, File targetLocalFile, boolean overwriteIfExists)
  {
    log.trace("downloadConvertedFile(GSFileMetadata " + gsRemoteFile.getPath() + ",File " + targetLocalFile.getAbsolutePath() + "," + overwriteIfExists + ")");
    // check if the destination already exists an the overwrite flag has not been set
    if (!overwriteIfExists && targetLocalFile.exists())
    {
      throw new GSClientException("File:" + targetLocalFile.getAbsolutePath() + " already exists. Cancelling download", null);
    }
    InputStream in = getInputStream(gsRemoteFile, dataFormat);
    try
    {
      // The stream is closed by saveStreamToFile, and an existing target is truncated and
      // overwritten.
      saveStreamToFile(targetLocalFile, in);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
    }
  }

  @Override
  public List<GSDataFormat> listDataFormats()
  {
    GSDataFormat[] result;
    try
    {
      // GET on serviceURL/dataformat reads an array of formats. Arrays.asList wraps it in a
      // fixed-size list, so callers cannot add or remove entries.
      result = builder(DATAFORMAT_SEGMENT).get(GSDataFormatImpl[].class);
      return Arrays.asList(result);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
      return null;
    }
  }

  @Override
  public URL getTemporaryDownloadUrl(GSFileMetadata fileMetadata)
  {
    return getTemporaryDownloadUrl(fileMetadata.getPath());
  }

  @Override
  public URL getTemporaryDownloadUrl(String filePath)
  {
    try
    {
      // This request is built through dmResource directly, so it carries no Accept header. The
      // plain-text body must be a full URL, or a GSClientException follows.
      String url = dmResource(DOWNLOAD_URL_SEGMENT, filePath).get(String.class);
      return new URL(url);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
      return null;
    }
    catch (MalformedURLException e)
    {
      throw new GSClientException("Could not build a valid URL with returned value from server", e);
    }
  }

  @Override
  public URL getFileUrl(String remoteFilePath)
  {
    
    try
    {
      // No request is sent; this only builds the URL serviceURL/files followed by the path.
      return dmResource(FILES_SEGMENT, remoteFilePath).getURI().toURL();
    }
    catch (MalformedURLException e)
    {
      throw new GSClientException("Could not build a valid URL with provided file path", e);
    }
    
  }
  

  @Override
  public URL getFileUrl(GSFileMetadata gsRemoteFile, GSDataFormat dataFormat)
  {
    try
    {
      // Gives the same URL that getInputStream would fetch for these arguments.
      return getFileUri(gsRemoteFile, dataFormat).toURL();
    }
    catch (MalformedURLException e)
    {
      throw new GSClientException("There was a problem generating a URL",e);
    }
  }
  

  @Override
  public URL getFileUrl(URL remoteFileUrl, URL dataFormatUrl)
  {
    try
    {
      // Both URLs are used in string form. The data format becomes the dataformat query parameter
      // exactly as getFileUri(String, String) adds it.
      return getFileUri(remoteFileUrl.toString(),dataFormatUrl.toString()).toURL();
    }
    catch (MalformedURLException e)
    {
      throw new GSClientException("There was a problem generating a URL",e);
    }
    
  }

  @Override
  public void delete(GSFileMetadata gsRemoteObject)
  {
    log.trace("delete(GSFileMetadata)");
    // Deletes by the metadata's path, so only the path of the given object matters.
    delete(gsRemoteObject.getPath());
  }

  @Override
  public void delete(String gsRemoteFilePath)
  {
    log.trace("delete(\"" + gsRemoteFilePath + "\")");

    try
    {
      refreshAuthorizationIfPossible();
      // DELETE on files followed by the path; any error status goes through wrapException.
      builder(FILES_SEGMENT, gsRemoteFilePath).delete();
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
    }
  }

  @Override
  public GSFileMetadata move(GSFileMetadata gsRemoteObject, GSFileMetadata gsDestinationParentDir, String destObjectName)
  {
    log.trace("move(GSFileMetadata " + gsRemoteObject.getPath() + ",GSFileMetadata " + (gsDestinationParentDir == null ? "null" : gsDestinationParentDir.getPath()) + ",\"" + destObjectName + "\")");
    // determine destination path
    String destPath = null;
    // Examples for a source /Home/x/f.txt: parent /Home/u with name g.txt gives /Home/u/g.txt;
    // parent /Home/u with no name gives /Home/u/f.txt; no parent with name g.txt gives
    // /Home/x/g.txt. The three assignments exclude one another, so at most one applies.
    if (gsDestinationParentDir != null && destObjectName != null)
    {
      destPath = gsDestinationParentDir.getPath() + "/" + destObjectName;
    }
    if (gsDestinationParentDir != null && destObjectName == null)
    {
      destPath = gsDestinationParentDir.getPath() + "/" + gsRemoteObject.getName();
    }
    if (gsDestinationParentDir == null && destObjectName != null)
    {
      destPath = extractParentDirPath(gsRemoteObject.getPath()) + "/" + destObjectName;
    }
    // Checked after the three cases above, which leave destPath null for this combination.
    if (gsDestinationParentDir == null && destObjectName == null)
    {
      throw new GSClientException("Destination parent directory and destination object name cannot both be null", null);
    }
    // create the message body
    JSONObject msgBody = new JSONObject();
    try
    {
      msgBody.put("path", destPath);
    }
    catch (JSONException e)
    {
      // should never happen
      throw new GSClientException("Problem creating body for move request." + "Should never happen!", e);
    }

    try
    {
      refreshAuthorizationIfPossible();
      // A move is a POST to the source's own path whose JSON body carries the new path; the
      // response is the moved object's metadata.
      return builder(FILES_SEGMENT, gsRemoteObject.getPath()).entity(msgBody).post(GSFileMetadataImpl.class);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
      return null;
    }

  }

  @Override
  public GSFileMetadata copy(GSFileMetadata sourceObject, GSFileMetadata gsDestinationParentDir, String destObjectName)
  {
    log.trace("copy(GSFileMetadata " + sourceObject.getPath() + ",GSFileMetadata " + (gsDestinationParentDir == null ? "null" : gsDestinationParentDir.getPath()) + ",\"" + destObjectName + "\")");
    // determine destination path
    String destPath = null;
    // Builds the destination path with the same rules and examples as in move.
    if (gsDestinationParentDir != null && destObjectName != null)
    {
      destPath = gsDestinationParentDir.getPath() + "/" + destObjectName;
    }
    if (gsDestinationParentDir != null && destObjectName == null)
    {
      destPath = gsDestinationParentDir.getPath() + "/" + sourceObject.getName();
    }
    if (gsDestinationParentDir == null && destObjectName != null)
    {
      destPath = extractParentDirPath(sourceObject.getPath()) + "/" + destObjectName;
    }
    if (gsDestinationParentDir == null && destObjectName == null)
    {
      throw new GSClientException("Destination parent directory and destination object name cannot both be null", null);
    }

    try
    {
      refreshAuthorizationIfPossible();
      // Unlike move, a copy is a PUT to the destination path with no body, naming the source in
      // the x-gs-copy-source header.
      return builder(FILES_SEGMENT, destPath).header(COPY_SOURCE_HEADER_NAME, sourceObject.getPath()).put(GSFileMetadataImpl.class);
    }
    catch (UniformInterfaceException e)
    {
      wrapException(e); // never get here
      return null;
    }

  }

  @Override
  public GSFileMetadata getMetadata(String fileObjectFullPath)
  {
      log.trace("getMetadata(\"" + fileObjectFullPath + "\")");
      try {

        // GET on serviceURL/filemetadata followed by the full path.
        return builder(METADATA_URL_SEGMENT, fileObjectFullPath).get(GSFileMetadataImpl.class);
      }
      catch (UniformInterfaceException e)
      {
        wrapException(e); // never get here
        return null;
      }
  }

  // /////////////////////////////////////////
  // HELPER METHODS
  // /////////////////////////////////////////

  private WebResource dmResource()
  {

    try
    {
      // A new WebResource is made on every call from the shared client, so path segments added by
      // one request never carry over to another.
      return webClient.resource(serviceURL.toURI());

    }
    catch (URISyntaxException e)
    {
      throw new GSClientException("Problem initializing client with Data Manager service URL", e);
    }
  }

  // Constructs a WebResource instance from the main serviceURL and appends the
  // listed path segments to it
  private WebResource dmResource(String... pathElements)
  {
    // Each element is appended in order. For example, files, /Home/u and a.txt are appended one
    // after another to the service URL.
    WebResource resource = dmResource();
    for (String currPath : pathElements)
    {
      resource = resource.path(currPath);
    }
    return resource;
  }

  /**
   * Each map entry becomes one query parameter, and a null map adds none. Default headers are
   * added last, to the request builder.
   */
  protected Builder builder(Map<String, String> queryParamMap, String... pathElements)
  {
    WebResource resource = dmResource(pathElements);
    if (queryParamMap != null)
    {
      for (Map.Entry<String, String> paramEntry : queryParamMap.entrySet())
      {
        resource = resource.queryParam(paramEntry.getKey(), paramEntry.getValue());
      }
    }
    return appendDefaultHeaders(resource.getRequestBuilder());
  }

  protected Builder builder(String... pathElements)
  {
    // Shortcut for a request with no query parameters.
    return builder(null, pathElements);
  }

  /**
   * The one place where the builder-based requests and the file downloads get their headers, so
   * overriding it in a subclass changes all of them.
   */
  protected Builder appendDefaultHeaders(Builder builder)
  {
    return appendAcceptHeaders(builder);
  }

  private Builder appendAcceptHeaders(Builder builder)
  {
    // Adds Accept with application/json and text/plain.
    return builder.accept(DEFAULT_MEDIA_TYPES);
  }

  protected void wrapException(UniformInterfaceException e) throws NotFoundException, PermissionException, GSClientException
  {
    ClientResponse response = e.getResponse();
    String customMessage = "";
    // The error body is read only to enrich the log line; reading it consumes the entity.
    if (response.hasEntity())
    {
      customMessage = response.getEntity(String.class);
    }
    log.error("Got error executing a DataManager request with status:" + response.getStatus() + " and message: " + e.getMessage() + " ;" + customMessage);
    if (response.getClientResponseStatus() == null)
    {
      // a status the enum does not list, such as 422
      throw new GSClientException(e.getMessage(), e);
    }
    switch (response.getClientResponseStatus())
    {
    // Maps 401 to AuthorizationException, 403 to PermissionException and 404 to NotFoundException;
    // every other listed status becomes a GSClientException.
    case UNAUTHORIZED:
      throw new AuthorizationException(e.getMessage(), e);
    case FORBIDDEN:
      throw new PermissionException(e.getMessage(), e);
    case NOT_FOUND:
      throw new NotFoundException(e.getMessage(), e);
    default:
      throw new GSClientException(e.getMessage(), e);
    }
  }

  protected void saveStreamToFile(File localFile, InputStream in)
  {
    try
    {
      OutputStream out = null;
      try
      {
        out = new FileOutputStream(localFile);
        // Copies in 1024-byte chunks until read returns a count no greater than zero.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0)
        {
          out.write(buf, 0, len);
        }
      }
      finally
      {

        // Both streams are closed even when the copy fails, the input first. An IOException
        // surfaces as a plain RuntimeException, not a GSClientException.
        if (in != null)
        {
          in.close();
        }
        if (out != null)
        {
          out.close();
        }

      }
    }
    catch (IOException e)
    {
      throw new RuntimeException("Error occurred while saving the file to the local file system", e);
    }
  }

  /**
   * Drops the last segment; the parent keeps one leading slash. For example, "/Home/u/f.txt" gives
   * "/Home/u". A single-segment path such as "/top" gives "", so the caller builds "/newName".
   */
  private String extractParentDirPath(String absoluteFilePath)
  {
    // we assume that absoluteFilePath is really an absolute path - We split on
    // the delimiter "/"
    String[] pathSegmentArray = absoluteFilePath.split("/");
    // For example, /Home/u/f.txt splits into an empty string, Home, u and f.txt. String.split
    // drops trailing empty strings, so /Home/u/ splits the same way as /Home/u.
    List<String> tokens = new ArrayList<String>(Arrays.asList(pathSegmentArray));
    // The empty first token is removed so that the join below does not produce a doubled leading
    // slash.
    if (!tokens.isEmpty() && tokens.get(0).equals(""))
    {
      // that the first token is the empty string indicates that
      // this path token starts with
      // the path separator rather than with a file name
      // We remove this path token, to avoid incorrect behavior
      // later on
      tokens.remove(0);
    }

    String parentDirPath = null;
    // we assume that the destination path always includes the target name
    // so if the absoluteFilePath does not contain more than 1 segment (after
    // removing the initial path separator if present)
    // it must be the name of a top level directory and its parent dir is the
    // root directory
    if (tokens.size() < 2)
    {
      // With at most one segment left, the parent is the root, written as an empty string so that
      // the caller's slash starts the path.
      parentDirPath = "";
    }
    else
    {
      // Joins every segment but the last; for example, Home, u and f.txt give /Home/u.
      parentDirPath = "/" + StringUtils.join(tokens.subList(0, tokens.size() - 1), "/");
    }
    return parentDirPath;
  }

  protected Client getWebClient()
  {
    // Gives subclasses the same shared client, along with its installed token and state.
    return this.webClient;
  }

  @Override
  public void close()
  {
    // Releases the shared client's resources; no request should go through this instance
    // afterwards.
    this.webClient.destroy();
  }

}
