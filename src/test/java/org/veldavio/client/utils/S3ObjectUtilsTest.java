/*
 * Unit tests for S3ObjectUtils that need no server. They cover converting between S3 keys and
 * absolute paths, splitting a path into parent and name, checking parent paths segment by segment,
 * and turning an in-memory jets3t S3ObjectsChunk into a GSDirectoryListing with names, paths,
 * URLs, owner, size and dates.
 */
package org.veldavio.client.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.jets3t.service.S3ObjectsChunk;
import org.jets3t.service.model.S3Object;
import org.junit.Test;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

public class S3ObjectUtilsTest {

    /**
     * The URL of each listed entry must be this base followed by the entry's absolute path.
     */
    private static final String BASE = "http://dm.example/datamanager/files";

    @Test
    public void pathsAndKeysConvert() {
        // Keys have no leading slash, and directory keys end in one. Absolute paths start with a
        // slash and have no trailing one, and the empty key becomes the root "/".
        assertEquals("/users/test/d", S3ObjectUtils.toAbsolutePath("users/test/d/"));
        assertEquals("/", S3ObjectUtils.toAbsolutePath(""));
        // A directory key gets exactly one trailing slash whether or not the input had a leading
        // or trailing one.
        assertEquals("users/test/d/", S3ObjectUtils.toS3DirectoryObjectKey("/users/test/d"));
        assertEquals("users/test/d/", S3ObjectUtils.toS3DirectoryObjectKey("users/test/d/"));
        assertEquals("users/test/f.txt", S3ObjectUtils.toS3FileObjectKey("/users/test/f.txt"));
        // A file key keeps the trailing slash of a path that already has one.
        assertEquals("users/test/d/", S3ObjectUtils.toS3FileObjectKey("/users/test/d/"));
        // A top-level file's parent is "/". A key such as "users/test/d/" is made absolute first,
        // giving "/users/test" and "d".
        assertArrayEquals(new String[] { "/myroot", "file.sam" }, S3ObjectUtils.splitPath("/myroot/file.sam"));
        assertArrayEquals(new String[] { "/", "file.sam" }, S3ObjectUtils.splitPath("/file.sam"));
        assertArrayEquals(new String[] { "/users/test", "d" }, S3ObjectUtils.splitPath("users/test/d/"));
    }

    @Test
    public void parentPathsMatchWholeSegments() {
        // Only whole segments count: "/a/b" is not a parent of "/a/bc", nor of itself written with
        // a slash, nor of a shorter path. A trailing slash on the parent is accepted.
        assertTrue(S3ObjectUtils.pathIsParentOfPath("/a/b", "/a/b/c"));
        assertTrue(S3ObjectUtils.pathIsParentOfPath("a/b/", "/a/b/c/d"));
        assertFalse(S3ObjectUtils.pathIsParentOfPath("/a/b", "/a/bc"));
        assertFalse(S3ObjectUtils.pathIsParentOfPath("/a/b", "/a/b/"));
        assertFalse(S3ObjectUtils.pathIsParentOfPath("/a/b/c", "/a/b"));
    }

    @Test
    public void listingFromS3ChunkHoldsTheDirectoryItsFilesAndSubdirectories() {
        // The chunk for prefix "users/test/d/" with delimiter "/" holds the directory's own marker
        // object, one file and one common prefix that stands for a subdirectory.
        S3Object dir = new S3Object("users/test/d/");
        S3Object file = new S3Object("users/test/d/f.txt");
        file.setContentLength(5);
        file.setContentType("text/plain");
        Date modified = new Date();
        file.setLastModifiedDate(modified);
        S3ObjectsChunk chunk = new S3ObjectsChunk("users/test/d/", "/", new S3Object[] { dir, file },
                new String[] { "users/test/d/sub/" }, null);

        GSDirectoryListing listing = S3ObjectUtils.listingFromS3Chunk(chunk, BASE);

        GSFileMetadata directory = listing.getDirectory();
        assertEquals("d", directory.getName());
        assertEquals("/users/test/d", directory.getPath());
        assertEquals(BASE + "/users/test/d", directory.getUrl());
        // The owner comes out as "test", the segment after users/ in the key.
        assertEquals("test", directory.getOwner());
        assertTrue(directory.isDirectory());
        // The two entries are the file and the subdirectory; the directory's own marker object is
        // not among them.
        assertEquals(2, listing.getContents().size());

        GSFileMetadata listedFile = listing.findFiles().get(0);
        assertEquals("f.txt", listedFile.getName());
        assertEquals("/users/test/d/f.txt", listedFile.getPath());
        assertEquals(BASE + "/users/test/d/f.txt", listedFile.getUrl());
        assertEquals(5L, listedFile.getSize().longValue());
        assertEquals(modified, listedFile.getLastModified());
        assertFalse(listedFile.isDirectory());

        GSFileMetadata subdirectory = listing.findDirectories().get(0);
        assertEquals(1, listing.findDirectories().size());
        assertEquals("/users/test/d/sub", subdirectory.getPath());
        assertEquals("test", subdirectory.getOwner());
        // A common prefix carries no object metadata, so the subdirectory has no modification
        // date.
        assertNull(subdirectory.getLastModified());
    }
}
