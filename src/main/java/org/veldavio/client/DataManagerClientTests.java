/*
 * Exercises the data manager client against a running service, logging in as the user "test"
 * before every test and then creating, listing, uploading, downloading, moving, copying and
 * deleting remote files and directories. Each test works inside a fresh directory with a
 * UUID-based name under the home directory, so tests don't depend on each other's leftovers. The
 * file uploaded is "datamanagerTestFile.txt", resolved against the working directory. Private
 * helpers chain: createDirectoryWithRandomName checks the home directory through
 * getHomeDirectoryListing, uploadFileIntoRandomDirectory builds on it, and the verify and check
 * helpers relist directories and compare the metadata the server returns.
 */
package org.veldavio.client;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.exceptions.PermissionException;
import org.veldavio.client.exceptions.ServerNotFoundException;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit tests to test key methods in the DataManagerClient.
 * 
 * 
 */
public class DataManagerClientTests implements ClientTestConstants {

    /**
     * Client used by every test and helper; setup replaces it before each test, so the tests that
     * swap in a token-built client affect only themselves.
     */
    private DataManagerClient dmClient;

    /**
     * Initialize a connection to the DataManagerService
     * 
     */
    @Before
    public void setup() throws MalformedURLException, AuthorizationException, ServerNotFoundException,
            InternalServerException {
        
        // Logging in right after construction means every test starts with an authenticated
        // session and never calls login itself, except where login is the subject.
        dmClient = new DataManagerClientImpl(new URL("https://server.example/datamanager"), new URL(
                "https://server.example/identityServer/basic"), true);

        // Login in as testUser
        dmClient.login("test", "password");
    }

    @Test
    public final void testLogin() {
        // Logs in again on an already authenticated client; login must still hand back a token
        // string.
        Assert.assertNotNull(dmClient.login("test", "password"));
    }

    @Test
    public final void testListDefaultDirectory() {
        GSDirectoryListing listing = dmClient.listDefaultDirectory();
        Assert.assertNotNull(listing);
        GSFileMetadata dir = listing.getDirectory();
        // The default directory is the logged-in user's home, so its name and the tail of its path
        // both equal the user name.
        Assert.assertEquals("test", dir.getName());
        Assert.assertTrue(dir.getPath().endsWith("test"));
    }

    @Test
    public final void testBuildClientWithCookie() throws MalformedURLException {
        // A fresh login supplies a token that the client built next receives through its
        // constructor instead of logging in.
        String token = dmClient.login("test", "password");
        Assert.assertNotNull(token);
        dmClient = new DataManagerClientImpl(new URL("https://server.example/datamanager"), new URL(
                "https://server.example/identityServer/basic"), token, true);
        Assert.assertNotNull(dmClient);
        // Listing succeeds only if the passed-in token alone authenticates the new client.
        GSDirectoryListing listing = dmClient.listDefaultDirectory();
        Assert.assertNotNull(listing);
    }
    @Test
    public final void testUseClientSettingCookie() throws MalformedURLException {
        String token = dmClient.login("test", "password");
        Assert.assertNotNull(token);
        dmClient = new DataManagerClientImpl(new URL("https://server.example/datamanager"), new URL(
                "https://server.example/identityServer/basic"), true);
        
        // Same check as the constructor variant, but the token is set after construction on a
        // client that never logged in.
        dmClient.setAuthenticationToken(token);
        Assert.assertNotNull(dmClient);
        GSDirectoryListing listing = dmClient.listDefaultDirectory();
        Assert.assertNotNull(listing);
    }    

    @Test
    public final void testCreateDirectory() {
        GSDirectoryListing homeDirListing = dmClient.listDefaultDirectory();
        Assert.assertTrue(homeDirListing.getDirectory().getPath().endsWith("test"));
        // The UUID suffix keeps the name unique across runs, which the one-more-directory count in
        // checkHomeDirForNewFolder relies on.
        String newFolderName = "dmClientTest-" + UUID.randomUUID();
        // This overload takes the parent as a path string; testCreateDirectoryFromParentMetadata
        // covers the overload taking parent metadata.
        GSFileMetadata newDir = dmClient.createDirectory(homeDirListing.getDirectory().getPath(), newFolderName);
        Assert.assertEquals(newFolderName, newDir.getName());
        // The new directory's path must sit under the home path, which shows it was created inside
        // the home directory.
        Assert.assertTrue(newDir.getPath().startsWith(homeDirListing.getDirectory().getPath()));
        checkHomeDirForNewFolder(homeDirListing, newFolderName);
    }

    @Test
    public final void testCreateDirectoryFromParentMetadata() {
        GSDirectoryListing homeDirListing = getHomeDirectoryListing();

        String newFolderName = "dmClientTest-" + UUID.randomUUID();
        GSFileMetadata newDir = dmClient.createDirectory(homeDirListing.getDirectory(), newFolderName);
        Assert.assertNotNull(newDir);
        Assert.assertEquals(newFolderName, newDir.getName());
        checkHomeDirForNewFolder(homeDirListing, newFolderName);
    }

    @Test
    public final void testUploadFileFileGSFileMetadata() {
        GSFileMetadata newDir = createDirectoryWithRandomName();
        // Relative name, so the file is looked up in the working directory; the assertion fails
        // the test early if it is absent.
        File testFile = new File("datamanagerTestFile.txt");
        Assert.assertTrue(testFile.exists());
        // This overload keeps the local file's name as the remote name, hence the expected name
        // passed below.
        GSFileMetadata fileMeta = dmClient.uploadFile(testFile, newDir);
        // The returned metadata is checked first, then a fresh listing confirms the server really
        // stores the file.
        verifyUploadedFileMetaData(newDir, testFile, "datamanagerTestFile.txt", fileMeta);
        verifyUploadedFile(newDir, testFile, "datamanagerTestFile.txt");
    }

    @Test
    public final void testUploadFileFileStringString() throws MalformedURLException {
        GSFileMetadata newDir = createDirectoryWithRandomName();
        File testFile = new File("datamanagerTestFile.txt");
        String uploadFileName = "AFileNamedDummy.txt";
        // This overload uploads under a different remote name, so the checks expect uploadFileName
        // rather than the local name.
        GSFileMetadata fileMeta = dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
        verifyUploadedFileMetaData(newDir, testFile, uploadFileName, fileMeta);
        verifyUploadedFile(newDir, testFile, uploadFileName);
    }

    @Test
    public final void testListEmptyDirfromMetadata() {
        GSFileMetadata newDir = createDirectoryWithRandomName();
        // The directory was just created, so its listing must be empty and describe the same path.
        GSDirectoryListing emptyDirListing = dmClient.list(newDir);
        checkDirectoryListing(newDir, emptyDirListing);
    }

    @Test
    public final void testListEmptyDirfromPathString() {
        GSFileMetadata newDir = createDirectoryWithRandomName();
        GSDirectoryListing emptyDirListing = dmClient.list(newDir.getPath());
        checkDirectoryListing(newDir, emptyDirListing);
    }

    @Test
    public final void testListDirfromMetadataWithFileAndSubdir() {
        GSFileMetadata newDir = createDirectoryWithRandomName();
        File testFile = new File("datamanagerTestFile.txt");
        String uploadFileName = "ASillyLittleFile.txt";
        dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
        // Created after the upload so the listing below holds exactly one file and one directory.
        GSFileMetadata subdir = dmClient.createDirectory(newDir, "aLittleSubdir");
        GSDirectoryListing listing = dmClient.list(newDir);
        Assert.assertEquals(newDir.getPath(), listing.getDirectory().getPath());
        // getContents counts both kinds of entry, while findDirectories and findFiles split them,
        // so 2 = 1 + 1.
        Assert.assertEquals(2, listing.getContents().size());
        Assert.assertEquals(1, listing.findDirectories().size());
        Assert.assertEquals(1, listing.findFiles().size());
        GSFileMetadata subdirFromListing = listing.findDirectories().get(0);
        // Directories in a listing are expected to have no last-modified time, unlike the file
        // checked below.
        checkNewDirFromListing(subdir, subdirFromListing);
        GSFileMetadata fileFromListing = listing.findFiles().get(0);
        Assert.assertEquals(uploadFileName, fileFromListing.getName());
        // The file path is the directory path, a "/" separator and the remote name.
        Assert.assertEquals(newDir.getPath() + "/" + uploadFileName, fileFromListing.getPath());
        checkLastModifiedIsRecent(fileFromListing);
        Assert.assertEquals("test", fileFromListing.getOwner());
        // getSize returns a boxed number, unboxed here to compare with the local length.
        Assert.assertEquals(testFile.length(), fileFromListing.getSize().longValue());
    }

    @Test
    public final void testDownloadFile() throws IOException {
        GSFileMetadata newDir = createDirectoryWithRandomName();
        String uploadFileName = "AnotherLittleFile.txt";
        File testFile = new File("datamanagerTestFile.txt");
        dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
        GSDirectoryListing dirList = dmClient.list(newDir);

        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertNotNull(files);
        Assert.assertEquals(1, files.size());

        // create a temp file to write the downloaded file to
        File downloadFile = File.createTempFile("dummy", ".tmp");

        // make sure the temp file is deleted when this jvm exits
        // so that we don't clutter up the system.
        downloadFile.deleteOnExit();

        dmClient.downloadFile(files.get(0), downloadFile, true);
        // Matching CRC32 checksums of the local original and the downloaded copy show the content
        // survived the round trip.
        long testFileCrc = FileUtils.checksumCRC32(testFile);
        long downloadedFileCrc = FileUtils.checksumCRC32(downloadFile);
        Assert.assertEquals(testFileCrc, downloadedFileCrc);
    }

    @Test
    public final void testDeleteFileFromGsFileMetadata() {
        File testFile = new File("datamanagerTestFile.txt");
        // Returns the listing of a new directory taken after the upload, so it contains the single
        // uploaded file.
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertNotNull(files);
        Assert.assertEquals(1, files.size());

        // Delete by metadata; testDeleteWithPathString covers the overload taking a path string.
        dmClient.delete(files.get(0));
        // Relisting the same directory must still succeed, showing that only the file was removed.
        GSDirectoryListing dirListAfterDelete = dmClient.list(dirList.getDirectory());
        Assert.assertEquals(dirList.getDirectory().getPath(), dirListAfterDelete.getDirectory().getPath());
        Assert.assertTrue(dirListAfterDelete.findFiles().isEmpty());
    }

    @Test
    public final void testDeleteWithPathString() {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertNotNull(files);
        Assert.assertEquals(1, files.size());

        dmClient.delete(files.get(0).getPath());
        GSDirectoryListing dirListAfterDelete = dmClient.list(dirList.getDirectory());
        Assert.assertEquals(dirList.getDirectory().getPath(), dirListAfterDelete.getDirectory().getPath());
        Assert.assertTrue(dirListAfterDelete.findFiles().isEmpty());
    }

    @Test
    public final void testDeleteSubdirectoryWithFilesAndSubdirectories() {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        GSFileMetadata subDir = dmClient.createDirectory(dirList.getDirectory(), "anotherSubdir");

        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertNotNull(files);
        Assert.assertEquals(1, files.size());

        // Deleting a directory that still holds a file and a subdirectory must raise
        // PermissionException; any other exception escapes and fails the test.
        boolean permissionException = false;
        try {
            dmClient.delete(dirList.getDirectory());
        } catch (PermissionException e) {
            permissionException = true;
        }
        Assert.assertTrue(permissionException);

        // dirList was taken before the subdirectory was created, so its file list still holds only
        // the uploaded file, which is removed before the now empty subdirectory.
        dmClient.delete(dirList.findFiles().get(0));
        dmClient.delete(subDir);
        // Deleted paths must make getMetadata throw NotFoundException; the emptied parent
        // directory itself is left in place.
        assertNotFound(subDir.getPath());
        assertNotFound(dirList.findFiles().get(0).getPath());
    }

    @Test
    public final void testMoveSingleFile() {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertEquals(1, files.size());
        GSFileMetadata fileToMove = files.get(0);
        String destObjectName = "SomeOtherName.txt";
        // Moving into the file's own directory under a new name acts as a rename.
        GSFileMetadata movedObject = dmClient.move(fileToMove, dirList.getDirectory(), destObjectName);
        Assert.assertNotNull(movedObject);
        Assert.assertEquals(destObjectName, movedObject.getName());
        Assert.assertTrue(movedObject.getPath().startsWith(dirList.getDirectory().getPath()));
        // The source path must be gone afterwards, so the move did not leave a copy behind.
        assertNotFound(fileToMove.getPath());
    }

    @Test
    public final void testMoveDirWithFile() {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        GSFileMetadata fileToMove = files.get(0);
        Assert.assertEquals(1, files.size());
        GSFileMetadata dirToMove = dirList.getDirectory();
        GSFileMetadata destDir = createDirectoryWithRandomName();
        // Moves the whole directory into another new directory, keeping its name.
        GSFileMetadata movedDir = dmClient.move(dirToMove, destDir, dirToMove.getName());
        Assert.assertNotNull(movedDir);
        Assert.assertEquals(dirToMove.getName(), movedDir.getName());
        Assert.assertTrue(movedDir.getPath().startsWith(destDir.getPath()));
        // The file inside moved with its directory, so its old path must no longer resolve.
        assertNotFound(fileToMove.getPath());
        assertNotFound(dirToMove.getPath());

        GSDirectoryListing movedDirList = dmClient.list(movedDir);
        Assert.assertEquals(1, movedDirList.findFiles().size());
        GSFileMetadata movedFile = movedDirList.findFiles().get(0);
        Assert.assertEquals(fileToMove.getName(), movedFile.getName());
        // Sizes are compared as objects, so equal values in distinct boxed instances still pass.
        Assert.assertEquals(fileToMove.getSize(), movedFile.getSize());

    }

    @Test
    public void testCopyFile() {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        GSFileMetadata fileToCopy = files.get(0);
        Assert.assertEquals(1, files.size());
        GSFileMetadata destDir = createDirectoryWithRandomName();
        String destFileName = "TheCopyOfTheFile.txt";
        // Copy into another directory under a new name; both source and copy must then resolve
        // through getMetadata, which throws NotFoundException otherwise.
        GSFileMetadata newFile = dmClient.copy(fileToCopy, destDir, destFileName);
        Assert.assertNotNull(newFile);
        GSFileMetadata originalFile = dmClient.getMetadata(fileToCopy.getPath());
        Assert.assertNotNull(originalFile);
        GSFileMetadata fileCopy = dmClient.getMetadata(newFile.getPath());
        Assert.assertNotNull(fileCopy);

        // destDir was empty, so after the copy it must hold exactly one file whose name and size
        // match the local original.
        verifyUploadedFile(destDir, testFile, destFileName);
    }

    @Test
    public void testCopyDirectory() {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertEquals(1, files.size());

        GSFileMetadata srcDir = dirList.getDirectory();
        // An empty child and a child holding a second file make the source tree nested, so the
        // copy must recurse.
        dmClient.createDirectory(srcDir, "childEmptyDir1");
        String dirWithFileName = "dirWithFile";
        GSFileMetadata dirWithFile2 = dmClient.createDirectory(srcDir, dirWithFileName);
        String secondFileName = "dummyFile2.txt";
        dmClient.uploadFile(testFile, dirWithFile2.getPath(), secondFileName);

        GSFileMetadata destDir = createDirectoryWithRandomName();
        String copiedDirName = "copiedDir";
        GSFileMetadata newDir = dmClient.copy(srcDir, destDir, copiedDirName);

        Assert.assertNotNull(newDir);
        Assert.assertTrue(newDir.getPath().endsWith(copiedDirName));
        Assert.assertTrue(newDir.getPath().startsWith(destDir.getPath()));

        GSDirectoryListing copiedDirList = dmClient.list(newDir);
        Assert.assertNotNull(copiedDirList);
        // The copy must mirror the source's top level: the uploaded file plus the two child
        // directories.
        Assert.assertEquals(1, copiedDirList.findFiles().size());
        Assert.assertEquals(2, copiedDirList.findDirectories().size());

        // The path is built from names, so finding the file two levels down proves the nested
        // content was copied too.
        GSFileMetadata secondCopiedFileMeta = dmClient.getMetadata(newDir.getPath() + "/" + dirWithFileName + "/"
                + secondFileName);
        Assert.assertNotNull(secondCopiedFileMeta);
        Assert.assertFalse(secondCopiedFileMeta.isDirectory());

    }

    @Test
    public void testGetDownloadUrlFromString() throws IOException {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertEquals(1, files.size());
        // The remote path is built from the directory path and the file name rather than taken
        // from the file's own metadata path.
        URL downloadUrl = dmClient.getTemporaryDownloadUrl(dirList.getDirectory().getPath() + "/" + files.get(0).getName());
        Assert.assertNotNull(downloadUrl);

        File fileToSave = new File("dummyFile.txt");
        try {
            // The URL is read by commons-io without the client or its token, so it must be usable
            // on its own.
            FileUtils.copyURLToFile(downloadUrl, fileToSave);
            Assert.assertTrue(fileToSave.exists());
            Assert.assertTrue(FileUtils.contentEquals(testFile, fileToSave));
        } finally {
            // The saved copy is removed even when an assertion fails, because both download URL
            // tests reuse the same local file name.
            if (fileToSave.exists())
                fileToSave.delete();
        }

    }

    @Test
    public void testGetDownloadUrlFromMetadata() throws IOException {
        File testFile = new File("datamanagerTestFile.txt");
        GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
        List<GSFileMetadata> files = dirList.findFiles();
        Assert.assertEquals(1, files.size());
        // Same check as the string variant, but the URL is requested from the file's metadata.
        URL downloadUrl = dmClient.getTemporaryDownloadUrl(files.get(0));
        Assert.assertNotNull(downloadUrl);

        File fileToSave = new File("dummyFile.txt");
        try {
            FileUtils.copyURLToFile(downloadUrl, fileToSave);
            Assert.assertTrue(fileToSave.exists());
            Assert.assertTrue(FileUtils.contentEquals(testFile, fileToSave));
        } finally {
            if (fileToSave.exists())
                fileToSave.delete();
        }

    }

    /**
     * Passes only when getMetadata throws NotFoundException; a successful lookup fails the
     * assertion and other exceptions propagate.
     */
    private void assertNotFound(String path) {
        boolean notFoundException = false;
        try {
            dmClient.getMetadata(path);
        } catch (NotFoundException e) {
            notFoundException = true;
        }
        Assert.assertTrue(notFoundException);
    }

    /**
     * Upload the specified File to a new randomly named directory
     * 
     * @param testFile
     * @return the DirectoryListing containing the new file
     */
    private GSDirectoryListing uploadFileIntoRandomDirectory(File testFile) {
        // Each call uses a fresh directory, so the fixed remote name below never clashes with an
        // earlier upload.
        GSFileMetadata newDir = createDirectoryWithRandomName();
        String uploadFileName = "AnotherLittleFile.txt";
        dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
        // Listing after the upload guarantees the returned listing already includes the new file.
        return dmClient.list(newDir);
    }

    /**
     * Requires an empty listing whose directory has the same path, name and owner as the metadata
     * returned when it was created.
     */
    private void checkDirectoryListing(GSFileMetadata newDir, GSDirectoryListing emptyDirListing) {
        Assert.assertNotNull(emptyDirListing);
        Assert.assertTrue(emptyDirListing.getContents().isEmpty());
        Assert.assertTrue(emptyDirListing.findDirectories().isEmpty());
        Assert.assertTrue(emptyDirListing.findFiles().isEmpty());
        Assert.assertTrue(emptyDirListing.getDirectory().getPath().equals(newDir.getPath()));
        GSFileMetadata dirFromListing = emptyDirListing.getDirectory();
        checkNewDirFromListing(newDir, dirFromListing);
    }

    /**
     * Owner must be the logged-in user, and listed directories are expected to carry no
     * last-modified time.
     */
    private void checkNewDirFromListing(GSFileMetadata newDir, GSFileMetadata dirFromListing) {
        Assert.assertEquals("test", dirFromListing.getOwner());
        Assert.assertEquals(newDir.getPath(), dirFromListing.getPath());
        Assert.assertEquals(newDir.getName(), dirFromListing.getName());
        Assert.assertNull(dirFromListing.getLastModified());
    }

    /**
     * Accepts times strictly within one minute either side of now; at 12:00:30 local time the
     * window runs from 11:59:30 to 12:01:30, so client and server clocks must agree within a
     * minute.
     */
    private void checkLastModifiedIsRecent(GSFileMetadata dirFromListing) {
        GregorianCalendar dirLastModified = new GregorianCalendar();
        dirLastModified.setTime(dirFromListing.getLastModified());
        GregorianCalendar later = new GregorianCalendar();
        later.add(GregorianCalendar.MINUTE, 1);
        GregorianCalendar earlier = new GregorianCalendar();
        earlier.add(GregorianCalendar.MINUTE, -1);
        Assert.assertTrue(dirLastModified.before(later) && dirLastModified.after(earlier));
    }

    /**
     * Relists the directory and insists it holds exactly one file, so it only suits directories
     * that received a single upload.
     */
    private void verifyUploadedFile(GSFileMetadata newDir, File testFile, String testFileName) {
        GSDirectoryListing newDirList = dmClient.list(newDir);
        Assert.assertNotNull(newDirList);
        Assert.assertEquals(1, newDirList.findFiles().size());
        GSFileMetadata remoteFileMeta = newDirList.findFiles().get(0);
        verifyUploadedFileMetaData(newDir, testFile, testFileName, remoteFileMeta);
    }

    private void verifyUploadedFileMetaData(GSFileMetadata newDir, File testFile, String testFileName,
            GSFileMetadata remoteFileMeta) {
        Assert.assertEquals(testFileName, remoteFileMeta.getName());
        // The remote path must start with the directory path and end with the expected name,
        // confirming the file landed in that directory.
        Assert.assertTrue(remoteFileMeta.getPath().startsWith(newDir.getPath()));
        Assert.assertTrue(remoteFileMeta.getPath().endsWith(testFileName));
        Assert.assertNotNull(remoteFileMeta.getSize());
        // Both sizes are turned into strings before comparing, which equals numeric equality: a
        // 1024-byte file gives "1024" on each side.
        Assert.assertEquals(testFile.length() + "", remoteFileMeta.getSize().longValue() + "");
        // This checks the local file, not the remote one, so it guards against uploading a
        // directory.
        Assert.assertFalse(testFile.isDirectory());
        Assert.assertNotNull(remoteFileMeta.getLastModified());
    }

    /**
     * Check that a new folder was created properly on a JUnit Assert fails if
     * the new folder does not appear in the home directory listing
     * 
     * @param homeDirListing
     *            the original home directory listing
     * @param newFolderName
     *            the name of the newly created folder
     */
    private void checkHomeDirForNewFolder(GSDirectoryListing homeDirListing, String newFolderName) {
        // A new listing is compared with the one taken before creation; this assumes nothing else
        // adds or removes home directories meanwhile.
        GSDirectoryListing homeDirListing2 = dmClient.listDefaultDirectory();
        // There should be one more directory
        Assert.assertEquals(homeDirListing.findDirectories().size() + 1, homeDirListing2.findDirectories().size());

        // Make sure that the new directory name actually appears in the new
        // home dir listing...
        GSFileMetadata newDirFromHomeDirListing = null;
        // The loop keeps the last match by name; null afterwards means the folder is missing from
        // the new listing.
        for (GSFileMetadata currentDir : homeDirListing2.findDirectories()) {
            if (currentDir.getName().equals(newFolderName)) {
                newDirFromHomeDirListing = currentDir;
            }
        }
        Assert.assertNotNull(newDirFromHomeDirListing);
    }

    private GSFileMetadata createDirectoryWithRandomName() {
        // Going through getHomeDirectoryListing also checks that the home path ends with the user
        // name before anything is created in it.
        GSFileMetadata homeDir = getHomeDirectoryListing().getDirectory();
        String newFolderName = "dmClientTest-" + UUID.randomUUID();
        GSFileMetadata newDir = dmClient.createDirectory(homeDir, newFolderName);
        Assert.assertNotNull(newDir);
        // The path must be non-blank and the name must match exactly, because callers build
        // further paths from this metadata.
        Assert.assertTrue(StringUtils.isNotBlank(newDir.getPath()));

        Assert.assertTrue(newDir.getName().equals(newFolderName));
        return newDir;
    }

    private GSDirectoryListing getHomeDirectoryListing() {
        // Every helper that needs the home directory uses this listing, so a wrong default
        // directory fails at this assertion.
        GSDirectoryListing homeDirListing = dmClient.listDefaultDirectory();
        Assert.assertTrue(homeDirListing.getDirectory().getPath().endsWith("test"));
        return homeDirListing;
    }

}
