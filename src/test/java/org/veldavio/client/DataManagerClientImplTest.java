/*
 * Exercises DataManagerClientImpl against the data manager and identity services at the fixture's
 * URLs: signing in by token, listing, creating directories, uploading, downloading in data
 * formats, temporary and format URLs, deleting, moving, copying, and the token-carrying subclass.
 * Before each test a new user signs in, a small text file is written to a temporary folder and a
 * directory named work is created in the user's home, so each test starts from an empty home/work.
 */
package org.veldavio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.veldavio.client.StandInFixture.PASSWORD;
import static org.veldavio.client.StandInFixture.newUser;
import static org.veldavio.client.StandInFixture.url;

import com.sun.jersey.api.client.ClientResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.exceptions.PermissionException;
import org.veldavio.client.utils.WebClientBuilder;
import org.veldavio.datamanager.core.GSDataFormat;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

public class DataManagerClientImplTest {

    /**
     * Two lines of text, 11 plus 12 bytes, so 23 bytes: the size a listing must report for an
     * uploaded copy.
     */
    private static final byte[] TEXT = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String username = newUser();
    /**
     * A user's home is /users/ followed by the username, as the listings below confirm.
     */
    private final String home = "/users/" + username;
    private DataManagerClientImpl dm;
    private String token;
    private File local;
    private GSFileMetadata dir;

    @Before
    public void signIn() throws Exception {
        dm = new DataManagerClientImpl(url("/datamanager"), url("/identityServer/basic"), false);
        // The token is kept for tests that sign other clients in without credentials.
        token = dm.login(username, PASSWORD);
        local = folder.newFile("datamanagerTestFile.txt");
        Files.write(local.toPath(), TEXT);
        dir = dm.createDirectory(home, "work");
    }

    /**
     * Reads the whole stream and closes it, so every download stream the tests open is released.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private GSDataFormat format(String name) {
        for (GSDataFormat format : dm.listDataFormats()) {
            // Matching the slash too picks a format only by its whole last path segment: name zip
            // would not match a URL ending /gzip.
            if (format.getUrl().endsWith("/" + name)) {
                return format;
            }
        }
        // Fails the test when the server offers no format of that name.
        throw new AssertionError("no data format " + name);
    }

    private void assertNotFound(String path) {
        try {
            // getMetadata raises NotFoundException for a missing path; any other outcome fails the
            // test.
            dm.getMetadata(path);
            fail("found " + path);
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void theTokenSignsInWithoutCredentialsAndNothingSignsInWithout() throws Exception {
        // The token given to the constructor signs requests in place of credentials; its default
        // directory is this user's home.
        DataManagerClientImpl byConstructor = new DataManagerClientImpl(url("/datamanager"), url("/identityServer/basic"), token, false);
        assertEquals(home, byConstructor.listDefaultDirectory().getDirectory().getPath());
        DataManagerClientImpl bySetter = new DataManagerClientImpl(url("/datamanager"), url("/identityServer/basic"), false);
        bySetter.setAuthenticationToken(token);
        // Stripping /work from the directory's path gives back home, showing the token set later
        // through the setter reaches the same user's tree.
        assertEquals(home, bySetter.getMetadata(dir.getPath()).getPath().replace("/work", ""));
        try {
            // A client with neither token nor credentials gets AuthorizationException on its first
            // request.
            new DataManagerClientImpl(url("/datamanager"), url("/identityServer/basic"), false).listDefaultDirectory();
            fail("listed without signing in");
        } catch (AuthorizationException expected) {
        }
        // the cookie of a client built to carry it is secure: it does not go out over plain HTTP
        assertEquals(401, WebClientBuilder.build(GsAuthorizationConstants.TOKEN_COOKIE_NAME, token, "/", "127.0.0.1", -1, false)
                .resource(url("/datamanager/defaultdirectory").toURI()).get(ClientResponse.class).getStatus());
    }

    @Test
    public void theSessionsClientListsTheHomeAndUploads() {
        GsSession session = new GsSession();
        session.login(username, PASSWORD);
        DataManagerClient sessionClient = session.getDataManagerClient();
        GSDirectoryListing listing = sessionClient.listDefaultDirectory();
        assertEquals(username, listing.getDirectory().getName());
        // The home holds only work at this point, created before the test, so it is the first
        // directory.
        assertEquals("work", listing.findDirectories().get(0).getName());
        sessionClient.uploadFile(local, listing.getDirectory().getPath(), "up.txt");
        // up.txt is the only file in the home, so it comes first among the files.
        assertEquals("up.txt", sessionClient.listDefaultDirectory().findFiles().get(0).getName());
    }

    @Test
    public void listingsHoldTheDirectoryItsFilesAndSubdirectories() {
        GSDirectoryListing empty = dm.list(dir);
        assertTrue(empty.getContents().isEmpty());
        assertEquals(dir.getPath(), empty.getDirectory().getPath());
        // Directories in listings carry no last-modified time, while files do.
        assertNull(empty.getDirectory().getLastModified());

        dm.uploadFile(local, dir.getPath(), "a.txt");
        dm.createDirectory(dir, "sub");
        GSDirectoryListing listing = dm.list(dir.getPath());
        // Two entries: a.txt and sub.
        assertEquals(2, listing.getContents().size());
        GSFileMetadata file = listing.findFiles().get(0);
        assertEquals("a.txt", file.getName());
        assertEquals(dir.getPath() + "/a.txt", file.getPath());
        assertEquals(username, file.getOwner());
        assertEquals(TEXT.length, file.getSize().longValue());
        // The file's last-modified time must be within 60000 ms, one minute, of the local clock.
        assertTrue(Math.abs(file.getLastModified().getTime() - System.currentTimeMillis()) < 60000);
        GSFileMetadata sub = listing.findDirectories().get(0);
        assertEquals(dir.getPath() + "/sub", sub.getPath());
        assertEquals(username, sub.getOwner());
        assertNull(sub.getLastModified());
        try {
            // Listing a file rather than a directory is refused with GSClientException.
            dm.list(file);
            fail("listed a file");
        } catch (GSClientException expected) {
        }
    }

    @Test
    public void directoriesAreCreatedByParentPathAndByParentMetadata() {
        assertEquals(home + "/work", dir.getPath());
        assertTrue(dir.isDirectory());
        GSFileMetadata sub = dm.createDirectory(dir, "sub");
        assertEquals("sub", sub.getName());
        assertEquals("sub", dm.list(dir).findDirectories().get(0).getName());
    }

    @Test
    public void uploadsKeepTheLocalNameOrTakeAnother() throws Exception {
        // Without a name the upload keeps the local file's name, datamanagerTestFile.txt.
        GSFileMetadata kept = dm.uploadFile(local, dir);
        assertEquals(dir.getPath() + "/datamanagerTestFile.txt", kept.getPath());
        assertEquals(TEXT.length, kept.getSize().longValue());
        assertArrayEquals(TEXT, read(dm.getInputStream(kept)));
        GSFileMetadata named = dm.uploadFile(local, dir.getPath(), "named.txt");
        assertEquals("named.txt", named.getName());
        assertArrayEquals(TEXT, read(dm.getInputStream(named)));
    }

    @Test
    public void downloadsGiveTheBytesInTheirFormat() throws Exception {
        GSFileMetadata file = dm.uploadFile(local, dir);
        File target = new File(folder.getRoot(), "downloaded.txt");
        // With false the download will not overwrite: the next call to an existing file fails and
        // leaves it at 0 bytes, while the later call with true writes over it.
        dm.downloadFile(file, target, false);
        assertArrayEquals(TEXT, Files.readAllBytes(target.toPath()));
        File existing = folder.newFile("existing.txt");
        try {
            dm.downloadFile(file, existing, false);
            fail("overwrote an existing file");
        } catch (GSClientException expected) {
        }
        assertEquals(0, existing.length());
        dm.downloadFile(file, format("gzip"), existing, true);
        // The gzip format saves compressed bytes; unzipping them gives TEXT back.
        assertArrayEquals(TEXT, read(new GZIPInputStream(Files.newInputStream(existing.toPath()))));

        // an error answer is raised, and its text is not saved as the file
        dm.delete(file);
        try {
            dm.downloadFile(file, target, true);
            fail("downloaded a deleted file");
        } catch (NotFoundException expected) {
        }
        // target still holds TEXT from the first download, so the failed download of the deleted
        // file wrote no error text over it.
        assertArrayEquals(TEXT, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadFileToDirTakesTheServersNameAndStreamsGiveTheBytes() throws Exception {
        GSFileMetadata file = dm.uploadFile(local, dir);
        File directory = folder.newFolder();
        // With a format the saved name gets the format's suffix, datamanagerTestFile.txt plus
        // .base64; without one it keeps the server's name.
        File downloaded = dm.downloadFileToDir(file, format("base64"), directory, false);
        assertEquals(new File(directory, "datamanagerTestFile.txt.base64"), downloaded);
        // The base64 file holds exactly the encoded text, with no line break added.
        assertEquals(java.util.Base64.getEncoder().encodeToString(TEXT), Files.readString(downloaded.toPath()));
        assertEquals(new File(directory, "datamanagerTestFile.txt"), dm.downloadFileToDir(file, directory, false));
        assertArrayEquals(TEXT, read(dm.getInputStream(file)));
        // The gzip stream is compressed, so it is unzipped before comparing.
        assertArrayEquals(TEXT, read(new GZIPInputStream(dm.getInputStream(file, format("gzip")))));
        assertArrayEquals(TEXT, read(dm.getInputStream(new URL(file.getUrl()))));
    }

    @Test
    public void temporaryDownloadUrlsNeedNoCredentialsAndFileUrlsNameTheFormat() throws Exception {
        GSFileMetadata file = dm.uploadFile(local, dir);
        // The temporary URL is opened by plain URL.openStream with no token or cookie, yet serves
        // the bytes, both when built from metadata and from a path.
        assertArrayEquals(TEXT, read(dm.getTemporaryDownloadUrl(file).openStream()));
        assertArrayEquals(TEXT, read(dm.getTemporaryDownloadUrl(file.getPath()).openStream()));

        assertEquals(file.getUrl(), dm.getFileUrl(file.getPath()).toString());
        GSDataFormat gzip = format("gzip");
        // A format URL is the file's URL plus a dataformat query holding the URL-encoded format
        // URL, so each colon and slash of the format URL appears as %3A and %2F.
        String inFormat = file.getUrl() + "?dataformat=" + URLEncoder.encode(gzip.getUrl(), StandardCharsets.UTF_8);
        assertEquals(inFormat, dm.getFileUrl(file, gzip).toString());
        // The overload taking two URLs builds the same text as the one taking metadata and a
        // format.
        assertEquals(inFormat, dm.getFileUrl(new URL(file.getUrl()), new URL(gzip.getUrl())).toString());
        assertArrayEquals(TEXT, read(new GZIPInputStream(dm.getInputStream(new URL(inFormat)))));
    }

    @Test
    public void deletesTakeFilesAndEmptyDirectoriesOnly() {
        GSFileMetadata first = dm.uploadFile(local, dir.getPath(), "first.txt");
        GSFileMetadata second = dm.uploadFile(local, dir.getPath(), "second.txt");
        try {
            // A directory that still holds files is refused with PermissionException; once both
            // files are gone, one by metadata and one by path, it can be deleted.
            dm.delete(dir);
            fail("deleted a directory that holds files");
        } catch (PermissionException expected) {
        }
        dm.delete(first);
        dm.delete(second.getPath());
        assertTrue(dm.list(dir).getContents().isEmpty());
        dm.delete(dir.getPath());
        assertNotFound(dir.getPath());
    }

    @Test
    public void movesRenameAndRelocateWithAllBelow() {
        GSFileMetadata file = dm.uploadFile(local, dir);
        // A null parent keeps the file in its directory and only renames it.
        GSFileMetadata renamed = dm.move(file, null, "renamed.txt");
        assertEquals(dir.getPath() + "/renamed.txt", renamed.getPath());
        assertNotFound(file.getPath());

        GSFileMetadata other = dm.createDirectory(home, "other");
        // A null name keeps the name work; the move carries renamed.txt along, so the old paths of
        // both are gone.
        GSFileMetadata moved = dm.move(dir, other, null);
        assertEquals(other.getPath() + "/work", moved.getPath());
        assertEquals("renamed.txt", dm.list(moved).findFiles().get(0).getName());
        assertNotFound(dir.getPath());
        assertNotFound(renamed.getPath());
        try {
            // A move with neither a parent nor a name is refused with GSClientException.
            dm.move(moved, null, null);
            fail("moved with neither a parent nor a name");
        } catch (GSClientException expected) {
        }
    }

    @Test
    public void copiesKeepTheOriginalAndCopyAllBelow() throws Exception {
        GSFileMetadata file = dm.uploadFile(local, dir);
        GSFileMetadata copy = dm.copy(file, dir, "copy.txt");
        assertArrayEquals(TEXT, read(dm.getInputStream(copy)));
        // The original still resolves to its own path after the copy.
        assertEquals(file.getPath(), dm.getMetadata(file.getPath()).getPath());

        dm.createDirectory(dir, "empty");
        GSFileMetadata nested = dm.createDirectory(dir, "nested");
        dm.uploadFile(local, nested.getPath(), "deep.txt");
        // Copying work into the home as copied takes both files, datamanagerTestFile.txt and
        // copy.txt, both subdirectories and the file inside nested.
        GSFileMetadata copied = dm.copy(dir, dm.listDefaultDirectory().getDirectory(), "copied");
        assertEquals(home + "/copied", copied.getPath());
        GSDirectoryListing listing = dm.list(copied);
        assertEquals(2, listing.findFiles().size());
        assertEquals(2, listing.findDirectories().size());
        assertArrayEquals(TEXT, read(dm.getInputStream(dm.getMetadata(copied.getPath() + "/nested/deep.txt"))));
    }

    @Test
    public void metadataDataFormatsAndClose() {
        assertEquals(dir.getPath(), dm.getMetadata(dir.getPath()).getPath());
        assertNotFound(dir.getPath() + "/missing.txt");
        // Exactly two data formats are offered; the tests use them by the names gzip and base64.
        assertEquals(2, dm.listDataFormats().size());
        // close is called last, after the client's other calls in this test.
        dm.close();
    }

    @Test
    public void theAuthorizationTokenClientFollowsTheRedirectWithItsToken() throws Exception {
        GSFileMetadata file = dm.uploadFile(local, dir);
        File target = new File(folder.getRoot(), "redirected.txt");
        // This client gets only the token; the test expects the file's bytes to reach target.
        new DataManagerClientWithAuthorizationToken(url("/datamanager"), url("/identityServer/basic"), token, false)
                .downloadFile(file, target, false);
        assertArrayEquals(TEXT, Files.readAllBytes(target.toPath()));
        // No other file named other.txt was written into the temporary folder.
        assertFalse(new File(folder.getRoot(), "other.txt").exists());
    }
}
