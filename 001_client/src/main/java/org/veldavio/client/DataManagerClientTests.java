/*
 * Integration tests that drive DataManagerClient against a live data manager and identity server,
 * logged in as user test. setup builds a fresh client before every test. Most tests then create a
 * directory under the home directory with a UUID-based name, so their objects never collide with
 * earlier runs, and exercise create, upload, list, move, copy, delete, metadata and download calls
 * inside it. Private helpers bundle the recurring steps: making that directory, uploading the
 * local datamanagerTestFile.txt into it and checking the metadata the server lists back. Failures
 * surface as JUnit assertion errors or as the client's exceptions; assertNotFound and the
 * directory-delete test catch specific ones to assert an expected refusal.
 */
package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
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
import org.junit.Before;
import org.junit.Test;

public class DataManagerClientTests implements ClientTestConstants {

	/**
	 * Reassigned by setup before each test, so every test starts with a newly constructed client.
	 */
	private DataManagerClient dmClient;
	
	@Before
	public void setup() throws MalformedURLException, AuthorizationException, ServerNotFoundException, InternalServerException {
		// Arguments are the data manager endpoint, the identity server's basic endpoint, then user
		// name and password. The user name test is what later assertions expect as the home
		// directory name and as owner. The constructor declares AuthorizationException, so a
		// failed login aborts setup and the test errors before running.
		dmClient = new DataManagerClientImpl(new URL("https://identity.veldavio.example/datamanager"), new URL("https://identity.veldavio.example/identityServer/basic"), "test", "<password>", true);
	}
	
	@Test
	public final void testLogin() {
		// Calls refreshAuthorization through the implementation type; a non-null result is taken
		// as a successful login with the setup credentials.
		String authString = ((DataManagerClientImpl)dmClient).refreshAuthorization();
		assertNotNull(authString);
	}


	@Test public final void testListDefaultDirectory() {
		GSDirectoryListing contents = dmClient.listDefaultDirectory();
		assertNotNull(contents);
		GSFileMetadata dir = contents.getDirectory();
		// The default directory is expected to be the user's home, named after the login user.
		assertEquals("test", dir.getName());
		assertTrue(dir.getPath().endsWith("test"));
	}

    @Test
    public final void testCreateDirectory() {
        GSDirectoryListing homeDirListing = dmClient.listDefaultDirectory();
        assertTrue(homeDirListing.getDirectory().getPath().endsWith("test"));

        // The random UUID suffix keeps the folder name unique, so repeated runs never hit an
        // existing folder.
        String newFolderName = "dmClientTest-" + UUID.randomUUID();
        GSFileMetadata newDir = dmClient.createDirectory(homeDirListing.getDirectory().getPath(), newFolderName);

        assertEquals(newFolderName, newDir.getName());
        assertTrue(newDir.getPath().startsWith(homeDirListing.getDirectory().getPath()));

        // Re-lists the home directory and expects exactly one more subdirectory, one of them
        // carrying the new name.
        checkHomeDirForNewFolder(homeDirListing, newFolderName);
    }

	@Test public final void testCreateDirectoryFromParentMetadata() {
		GSDirectoryListing homeDirListing = getHomeDirectoryListing();
		String newFolderName = "dmClientTest-" + UUID.randomUUID();
		// Same check as testCreateDirectory, but the parent is passed as metadata instead of a
		// path string.
		GSFileMetadata newDir = dmClient.createDirectory(homeDirListing.getDirectory(), newFolderName);
		assertNotNull(newDir);
		assertEquals(newFolderName, newDir.getName());
		checkHomeDirForNewFolder(homeDirListing, newFolderName);
	}


	@Test public final void testUploadFileFileGSFileMetadata() {
		GSFileMetadata newDir = createDirectoryWithRandomName();
		
		File testFile = new File("datamanagerTestFile.txt");
		assertTrue(testFile.exists());
		
		GSFileMetadata fileMeta = dmClient.uploadFile(testFile, newDir);
		verifyUploadedFileMetaData(newDir, testFile, "datamanagerTestFile.txt", fileMeta);
		verifyUploadedFile(newDir, testFile, "datamanagerTestFile.txt");
	}


	@Test public final void testUploadFileFileStringString() throws MalformedURLException {
		GSFileMetadata newDir = createDirectoryWithRandomName();
		
		File testFile = new File("datamanagerTestFile.txt");
		String uploadFileName = "AFileNamedDummy.txt";
		// The path-and-name overload lets the remote name differ from the local one, and the
		// checks expect the remote name.
		GSFileMetadata fileMeta = dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
		verifyUploadedFileMetaData(newDir, testFile, uploadFileName, fileMeta);
		verifyUploadedFile(newDir, testFile, uploadFileName);
	}


	@Test public final void testListEmptyDirfromMetadata() {
		GSFileMetadata newDir = createDirectoryWithRandomName();
		GSDirectoryListing emptyDirListing = dmClient.list(newDir);	
		checkDirectoryListing(newDir, emptyDirListing);
	}

	@Test public final void testListEmptyDirfromPathString() {
		GSFileMetadata newDir = createDirectoryWithRandomName();
		GSDirectoryListing emptyDirListing = dmClient.list(newDir.getPath());
		checkDirectoryListing(newDir, emptyDirListing);
	}

	@Test public final void testListDirfromMetadataWithFileAndSubdir() {
		GSFileMetadata newDir = createDirectoryWithRandomName();
		File testFile = new File("datamanagerTestFile.txt");
		String uploadFileName = "ASillyLittleFile.txt";
		dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
		
		GSFileMetadata subdir = dmClient.createDirectory(newDir, "aLittleSubdir");
		
		GSDirectoryListing listing = dmClient.list(newDir);
		assertEquals(newDir.getPath(), listing.getDirectory().getPath());
		// The directory holds only the uploaded file and the subdirectory; the counts assume
		// findDirectories and findFiles split getContents by type, so 2 = 1 + 1.
		assertEquals(2, listing.getContents().size());
		assertEquals(1, listing.findDirectories().size());
		assertEquals(1, listing.findFiles().size());
		
		GSFileMetadata subdirFromListing = listing.findDirectories().get(0);
		// checkNewDirFromListing expects a directory entry to have no last-modified time, while
		// the file entry below must have a recent one.
		checkNewDirFromListing(subdir, subdirFromListing);
		GSFileMetadata fileFromListing = listing.findFiles().get(0);
		assertEquals(uploadFileName, fileFromListing.getName());
		// A child's path is expected to be the parent path, a slash and the child's name.
		assertEquals(newDir.getPath() + "/" + uploadFileName, fileFromListing.getPath());
		checkLastModifiedIsRecent(fileFromListing);
		assertEquals("test", fileFromListing.getOwner());
		assertEquals(testFile.length(), fileFromListing.getSize().longValue());
	}	
	
	@Test public final void testDownloadFile() throws IOException {
		GSFileMetadata newDir = createDirectoryWithRandomName();
		String uploadFileName = "AnotherLittleFile.txt";
		File testFile = new File("datamanagerTestFile.txt");
		dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
		
		GSDirectoryListing dirList = dmClient.list(newDir);
		List<GSFileMetadata> files = dirList.findFiles();
		assertNotNull(files);
		assertEquals(1, files.size());

		// A temp file keeps the download apart from the source file; deleteOnExit removes it only
		// when the JVM ends.
		File downloadFile = File.createTempFile("dummy", ".tmp");
		downloadFile.deleteOnExit();
		dmClient.downloadFile(files.get(0), downloadFile, true);
		// Source and download are compared by CRC32 checksum rather than byte by byte.
		long testFileCrc = FileUtils.checksumCRC32(testFile);
		long downloadedFileCrc = FileUtils.checksumCRC32(downloadFile);
		assertEquals(testFileCrc, downloadedFileCrc);
	}

	@Test public final void testDeleteFileFromGsFileMetadata() {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		assertNotNull(files);
		assertEquals(1, files.size());
		
		dmClient.delete(files.get(0));
		// Re-lists the same directory after deleting by metadata: its path must be unchanged and
		// no file may remain.
		GSDirectoryListing dirListAfterDelete = dmClient.list(dirList.getDirectory());
		assertEquals(dirList.getDirectory().getPath(), dirListAfterDelete.getDirectory().getPath());
		assertTrue(dirListAfterDelete.findFiles().isEmpty());
	}

	@Test public final void testDeleteWithPathString() {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		assertNotNull(files);
		assertEquals(1, files.size());
		
		// Same as the metadata variant, but the file is deleted by its path string.
		dmClient.delete(files.get(0).getPath());
		GSDirectoryListing dirListAfterDelete = dmClient.list(dirList.getDirectory());
		assertEquals(dirList.getDirectory().getPath(), dirListAfterDelete.getDirectory().getPath());
		assertTrue(dirListAfterDelete.findFiles().isEmpty());

	}
	
	
	@Test public final void testDeleteSubdirectoryWithFilesAndSubdirectories() {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		GSFileMetadata subDir = dmClient.createDirectory(dirList.getDirectory(), "anotherSubdir");
		
		List<GSFileMetadata> files = dirList.findFiles();
		assertNotNull(files);
		assertEquals(1, files.size());

		/* First try to delete the directory, should get a permission error */
		boolean permissionException = false;
		// The directory still holds a file and a subdirectory, so delete must be refused. If the
		// call returns normally the flag stays false and the assertion fails; any other exception
		// propagates out of the test.
		try {
			dmClient.delete(dirList.getDirectory());
		} catch (PermissionException e) {
			permissionException = true;
		}
		assertTrue(permissionException);

		/* Delete the file and the sub folder */
		dmClient.delete(dirList.findFiles().get(0));
		dmClient.delete(subDir);
		
		/* Verify that the directory and the file no longer exist */
		assertNotFound(subDir.getPath());
		// dirList is the listing taken before the deletes, so the file's path still comes from
		// that snapshot.
		assertNotFound(dirList.findFiles().get(0).getPath());
	}
	
	
	@Test public final void testMoveSingleFile() {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		assertEquals(1, files.size());
		GSFileMetadata fileToMove = files.get(0);
		
		String destObjectName = "SomeOtherName.txt";
		// Moving into the same directory under a new name acts as a rename; the old path must then
		// report NotFoundException.
		GSFileMetadata movedObject = dmClient.move(fileToMove, dirList.getDirectory(), destObjectName);
		assertNotNull(movedObject);
		assertEquals(destObjectName, movedObject.getName());
		assertTrue(movedObject.getPath().startsWith(dirList.getDirectory().getPath()));
		
		assertNotFound(fileToMove.getPath());
	}
	
	@Test public final void testMoveDirWithFile() {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		GSFileMetadata fileToMove = files.get(0);
		assertEquals(1, files.size());

		GSFileMetadata dirToMove = dirList.getDirectory();
		GSFileMetadata destDir = createDirectoryWithRandomName();
		// The directory keeps its name but gets a new parent, so both the file's and the
		// directory's old paths must vanish.
		GSFileMetadata movedDir = dmClient.move(dirToMove, destDir, dirToMove.getName());
		assertNotNull(movedDir);
		assertEquals(dirToMove.getName(), movedDir.getName());
		assertTrue(movedDir.getPath().startsWith(destDir.getPath()));
		
		assertNotFound(fileToMove.getPath());
		assertNotFound(dirToMove.getPath());
		
		// The file must have moved along with its directory, with the same name and size.
		GSDirectoryListing movedDirList = dmClient.list(movedDir);
		assertEquals(1, movedDirList.findFiles().size());
		GSFileMetadata movedFile = movedDirList.findFiles().get(0);
		assertEquals(fileToMove.getName(), movedFile.getName());
		assertEquals(fileToMove.getSize(), movedFile.getSize());
		
	}

	@Test
	public void testCopyFile() {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		GSFileMetadata fileToCopy = files.get(0);
		assertEquals(1, files.size());
		
		GSFileMetadata destDir = createDirectoryWithRandomName();
		String destFileName = "TheCopyOfTheFile.txt";
		
		GSFileMetadata newFile = dmClient.copy(fileToCopy, destDir, destFileName);
		assertNotNull(newFile);
		
		/* Verify that the original file still exist */
		GSFileMetadata originalFile = dmClient.getMetadata(fileToCopy.getPath());
		assertNotNull(originalFile);
		
		/* Verify that the file copy exists */
		GSFileMetadata fileCopy = dmClient.getMetadata(newFile.getPath());
		assertNotNull(fileCopy);
		
		/* Check the metadata of the file copy in the destination directory listing */
		verifyUploadedFile(destDir, testFile, destFileName);
	}
	
	@Test
	public void testCopyDirectory() {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		assertEquals(1, files.size());
		
		GSFileMetadata srcDir = dirList.getDirectory();
		
		// Source layout is now one file plus childEmptyDir1 and dirWithFile, the latter holding
		// dummyFile2.txt, so the copy must show 1 file and 2 directories at its top level.
		dmClient.createDirectory(srcDir, "childEmptyDir1");
		
		String dirWithFileName = "dirWithFile";
		GSFileMetadata dirWithFile2 = dmClient.createDirectory(srcDir, dirWithFileName);
		
		String secondFileName = "dummyFile2.txt";
		dmClient.uploadFile(testFile, dirWithFile2.getPath(), secondFileName);
		
		GSFileMetadata destDir = createDirectoryWithRandomName();
		String copiedDirName = "copiedDir";
		
		GSFileMetadata newDir = dmClient.copy(srcDir, destDir, copiedDirName);
		assertNotNull(newDir);
		assertTrue(newDir.getPath().endsWith(copiedDirName));
		assertTrue(newDir.getPath().startsWith(destDir.getPath()));
		
		/* Verify the contents of the copied dir */
		GSDirectoryListing copiedDirList = dmClient.list(newDir);
		assertNotNull(copiedDirList);
		assertEquals(1, copiedDirList.findFiles().size());
		assertEquals(2, copiedDirList.findDirectories().size());
		
		// Fetching the file nested two levels down shows the copy recursed into subdirectories.
		GSFileMetadata secondCopiedFileMeta = dmClient.getMetadata(newDir.getPath() + "/" + dirWithFileName + "/" + secondFileName);
		assertNotNull(secondCopiedFileMeta);
		assertFalse(secondCopiedFileMeta.isDirectory());

	}
	
	@Test public void testGetDownloadUrlFromString() throws IOException {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		assertEquals(1, files.size());
		
		// The path is built from the directory path and the file name rather than taken from the
		// file's own metadata.
		URL downloadUrl = dmClient.getDownloadUrl(dirList.getDirectory().getPath() + "/" + files.get(0).getName());
		assertNotNull(downloadUrl);
		
		File fileToSave = new File("dummyFile.txt");
		try {
			// Downloads the URL with commons-io, outside the client, and compares the bytes with
			// the original file.
			FileUtils.copyURLToFile(downloadUrl, fileToSave);
			assertTrue(fileToSave.exists());
			assertTrue(FileUtils.contentEquals(testFile, fileToSave));
		} finally {
			/* Delete the downloaded file if it exists, preparing us for the next time */
			if (fileToSave.exists()) {
				fileToSave.delete();
			}
		}
	}
	
	@Test public void testGetDownloadUrlFromMetadata() throws IOException {
		File testFile = new File("datamanagerTestFile.txt");
		GSDirectoryListing dirList = uploadFileIntoRandomDirectory(testFile);
		
		List<GSFileMetadata> files = dirList.findFiles();
		assertEquals(1, files.size());
		
		// Same check as the string variant, but the URL is requested with the file's metadata.
		URL downloadUrl = dmClient.getDownloadUrl(files.get(0));
		assertNotNull(downloadUrl);;
		
		File fileToSave = new File("dummyFile.txt");
		
		try {

			FileUtils.copyURLToFile(downloadUrl, fileToSave);
			assertTrue(fileToSave.exists());
			assertTrue(FileUtils.contentEquals(testFile, fileToSave));
		} finally {
			/* Delete the downloaded file if it exists, preparing us for the next time */
			if (fileToSave.exists()) {
				fileToSave.delete();
			}
		}
	}
	

	/**
	 * Only NotFoundException counts as proof of absence; a successful lookup leaves the flag false
	 * and fails the assertion, and other exceptions propagate.
	 */
	private void assertNotFound(String path) {
		boolean notFoundException = false;
		try {
			dmClient.getMetadata(path);
		} catch (NotFoundException e) {
			notFoundException = true;
		}
		assertTrue(notFoundException);
	}

	/**
	 * Uploads under the fixed name AnotherLittleFile.txt into a new random directory; the listing
	 * is taken after the upload, so it holds exactly that one file.
	 */
	private GSDirectoryListing uploadFileIntoRandomDirectory(File testFile) {
		GSFileMetadata newDir = createDirectoryWithRandomName();
		String uploadFileName = "AnotherLittleFile.txt";
		dmClient.uploadFile(testFile, newDir.getPath(), uploadFileName);
		
		GSDirectoryListing dirList = dmClient.list(newDir);
		return dirList;
	}
	/**
	 * Requires the listing to be empty in every view, contents, directories and files, and its
	 * directory entry to match the created one.
	 */
	private void checkDirectoryListing(GSFileMetadata newDir, GSDirectoryListing emptyDirListing) {
		assertNotNull(emptyDirListing);
		assertTrue(emptyDirListing.getContents().isEmpty());
		assertTrue(emptyDirListing.findDirectories().isEmpty());
		assertTrue(emptyDirListing.findFiles().isEmpty());
		assertTrue(emptyDirListing.getDirectory().getPath().equals(newDir.getPath()));
		GSFileMetadata dirFromListing = emptyDirListing.getDirectory();
		checkNewDirFromListing(newDir, dirFromListing);
	}


	/**
	 * Directory entries are expected to be owned by test, have matching path and name, and carry a
	 * null last-modified time.
	 */
	private void checkNewDirFromListing(GSFileMetadata newDir,
			GSFileMetadata dirFromListing) {
		assertEquals("test", dirFromListing.getOwner());
		assertEquals(newDir.getPath(), dirFromListing.getPath());
		assertEquals(newDir.getName(), dirFromListing.getName());
		assertNull(dirFromListing.getLastModified());
	}
	
	/**
	 * Accepts a timestamp strictly within one minute of the local clock. Example: at 12:00:30 the
	 * bounds are 11:59:30 and 12:01:30, so this depends on the server and client clocks agreeing.
	 */
	private void checkLastModifiedIsRecent(GSFileMetadata dirFromListing) {
		GregorianCalendar dirLastModified = new GregorianCalendar();
		dirLastModified.setTime(dirFromListing.getLastModified());
		GregorianCalendar later = new GregorianCalendar();
		later.add(Calendar.MINUTE, 1);
		GregorianCalendar earlier = new GregorianCalendar();
		earlier.add(Calendar.MINUTE, -1);
		assertTrue(dirLastModified.before(later) && dirLastModified.after(earlier));
	}
	
	private void verifyUploadedFile(GSFileMetadata newDir, File testFile,
			String testFileName) {
		// Lists the directory again from the server, so the check covers stored state, not just
		// the upload response.
		GSDirectoryListing newDirList = dmClient.list(newDir);
		assertNotNull(newDirList);
		assertEquals(1, newDirList.findFiles().size());
		GSFileMetadata remoteFileMeta = newDirList.findFiles().get(0);
		verifyUploadedFileMetaData(newDir, testFile, testFileName,
				remoteFileMeta);
	}


	private void verifyUploadedFileMetaData(GSFileMetadata newDir,
			File testFile, String testFileName, GSFileMetadata remoteFileMeta) {
		// The name must equal the expected upload name, and the path must start with the directory
		// path and end with that name.
		assertEquals(testFileName, remoteFileMeta.getName());
		assertTrue(remoteFileMeta.getPath().startsWith(newDir.getPath()));
		assertTrue(remoteFileMeta.getPath().endsWith(testFileName));
		assertNotNull(remoteFileMeta.getSize());
		// The sizes are compared as decimal strings, which gives the same result as comparing the
		// two long values.
		assertEquals(testFile.length() + "", remoteFileMeta.getSize().longValue() + "");
		assertFalse(testFile.isDirectory());
		assertNotNull(remoteFileMeta.getLastModified());
	}
	
	private void checkHomeDirForNewFolder(GSDirectoryListing homeDirListing, String newFolderName) {
		GSDirectoryListing homeDirListing2 = dmClient.listDefaultDirectory();
		// Precondition: no other directory may appear in or vanish from the home directory between
		// the two listings, or the count check fails.
		assertEquals(homeDirListing.findDirectories().size() + 1, homeDirListing2.findDirectories().size());
		GSFileMetadata newDirFromHomeDirListing = null;
		// Keeps the last entry with the name; since the name carries a UUID, at most one is
		// expected.
		for (GSFileMetadata currentDir : homeDirListing2.findDirectories()) {
			if (currentDir.getName().equals(newFolderName)) {
				newDirFromHomeDirListing = currentDir;
			}
		}
		assertNotNull(newDirFromHomeDirListing);
	}

	/**
	 * Creates a UUID-named directory under home through the metadata overload and checks its
	 * non-blank path and exact name before returning it.
	 */
	private GSFileMetadata createDirectoryWithRandomName() {
		GSFileMetadata homeDir = getHomeDirectoryListing().getDirectory();
		String newFolderName = "dmClientTest-" + UUID.randomUUID();
		GSFileMetadata newDir = dmClient.createDirectory(homeDir, newFolderName);
		assertNotNull(newDir);
		assertTrue(StringUtils.isNotBlank(newDir.getPath()));
		assertTrue(newDir.getName().equals(newFolderName));
		return newDir;
	}


	private GSDirectoryListing getHomeDirectoryListing() {
		GSDirectoryListing homeDirListing = dmClient.listDefaultDirectory();
		// Guards that the default directory really is the test user's home before tests build on
		// it.
		assertTrue(homeDirListing.getDirectory().getPath().endsWith("test"));
		return homeDirListing;
	}
}
