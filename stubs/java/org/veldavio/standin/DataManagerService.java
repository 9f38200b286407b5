/*
 * Part of the stand-in back end (see StandIn), not of the library: stands in for the data manager
 * under /datamanager, as DataManagerClientImpl and DataManagerClientWithAuthorizationToken call
 * it. Files live in StandIn's store as jets3t S3Objects keyed by path ("users/<name>/...", a
 * directory's key ends in '/'); listings and metadata are built by the library's own
 * S3ObjectUtils and written as JSON in the form JAXBContextResolver gives the client. A caller
 * reaches only its own home directory. File bytes are read from the S3 stand-in (S3Service)
 * through signed URLs.
 */
package org.veldavio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBException;

import org.codehaus.jettison.json.JSONException;
import org.jets3t.service.S3ObjectsChunk;
import org.jets3t.service.model.S3Object;
import org.veldavio.client.utils.S3ObjectUtils;
import org.veldavio.datamanager.core.impl.GSDataFormatImpl;
import org.veldavio.datamanager.core.impl.GSFileMetadataImpl;
import org.veldavio.datamanager.provider.JAXBContextResolver;

import com.sun.jersey.api.json.JSONJAXBContext;

class DataManagerService extends Service {

    static final String COPY_SOURCE_HEADER = "x-gs-copy-source";

    /** The data formats the stand-in converts files to, by the last segment of their URL. */
    private static final Map<String, UnaryOperator<byte[]>> FORMATS = new LinkedHashMap<>();
    static {
        FORMATS.put("gzip", DataManagerService::gzip);
        FORMATS.put("base64", bytes -> Base64.getEncoder().encode(bytes));
    }

    private final JSONJAXBContext json;

    DataManagerService(StandIn standIn) {
        super(standIn);
        try {
            json = (JSONJAXBContext) new JAXBContextResolver().getContext(GSFileMetadataImpl.class);
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void serve(Call call) throws Call.Refusal, JSONException, IOException {
        String caller = call.caller();
        String filesUrl = call.serviceUrl() + "/files";
        if (call.is("GET", "defaultdirectory")) {
            call.answer(200, "application/json", listing("users/" + caller + "/", filesUrl));
            return;
        }
        if (call.is("GET", "dataformat")) {
            List<byte[]> formats = new ArrayList<>();
            for (String format : FORMATS.keySet()) {
                formats.add(toJson(new GSDataFormatImpl(call.serviceUrl() + "/dataformat/" + format)));
            }
            call.answer(200, "application/json", jsonArray(formats));
            return;
        }
        if (call.segments.size() < 2) {
            throw notFound(call.exchange.getRequestURI().getPath());
        }
        String path = call.path(1);
        String fileKey = ownKey(caller, path);
        S3Object object = find(fileKey);
        String resource = call.segments.get(0);
        if (call.method.equals("GET") && resource.equals("files")) {
            if (object == null) {
                throw notFound(path);
            } else if (S3ObjectUtils.isDirectory(object)) {
                call.answer(200, "application/json", listing(object.getKey(), filesUrl));
            } else if (call.query.containsKey("dataformat")) {
                String format = call.query.get("dataformat").replaceAll(".*/", "");
                if (!FORMATS.containsKey(format)) {
                    throw new Call.Refusal(415, "No such data format: " + call.query.get("dataformat"));
                }
                call.setHeader("Content-Disposition", "attachment; filename=" + S3ObjectUtils.getBaseName(object) + "." + format);
                call.answer(200, "application/octet-stream", FORMATS.get(format).apply(standIn.contents.get(fileKey)));
            } else {
                call.setHeader("Location", S3Service.signedUrl(standIn, call, "GET", fileKey, null, null));
                call.answer(303, null, new byte[0]);
            }
        } else if (call.method.equals("GET") && resource.equals("filemetadata")) {
            if (object == null) {
                throw notFound(path);
            }
            call.answer(200, "application/json", toJson(S3ObjectUtils.fileMetatadataForS3Object(object, filesUrl)));
        } else if (call.method.equals("GET") && resource.equals("uploadurls")) {
            if (find(S3ObjectUtils.splitPath(path)[0]) == null) {
                throw notFound(S3ObjectUtils.splitPath(path)[0]);
            }
            call.text(200, S3Service.signedUrl(standIn, call, "PUT", fileKey, call.query.get("Content-MD5"), call.query.get("Content-Type")));
        } else if (call.method.equals("GET") && resource.equals("downloadurls")) {
            if (object == null || S3ObjectUtils.isDirectory(object)) {
                throw notFound(path);
            }
            call.text(200, S3Service.signedUrl(standIn, call, "GET", fileKey, null, null));
        } else if (resource.equals("files") && call.method.equals("PUT") && call.header(COPY_SOURCE_HEADER) != null) {
            String source = call.header(COPY_SOURCE_HEADER);
            call.answer(200, "application/json", toJson(copy(find(ownKey(caller, source)), source, path, filesUrl, false)));
        } else if (resource.equals("files") && call.method.equals("PUT")) {
            if (!call.json().optBoolean("isDirectory") || object != null || find(S3ObjectUtils.splitPath(path)[0]) == null) {
                throw new Call.Refusal(409, "Cannot create directory " + path);
            }
            S3Object directory = standIn.store(S3ObjectUtils.toS3DirectoryObjectKey(path), null, null);
            call.answer(201, "application/json", toJson(S3ObjectUtils.fileMetatadataForS3Object(directory, filesUrl)));
        } else if (resource.equals("files") && call.method.equals("POST")) {
            String destination = call.json().getString("path");
            if (!destination.startsWith("/")) {
                throw new Call.Refusal(400, "Not an absolute path: " + destination);
            }
            ownKey(caller, destination);
            call.answer(200, "application/json", toJson(copy(object, path, destination, filesUrl, true)));
        } else if (resource.equals("files") && call.method.equals("DELETE")) {
            if (object == null) {
                throw notFound(path);
            }
            if ((S3ObjectUtils.isDirectory(object) && below(object.getKey()).size() > 1)
                    || S3ObjectUtils.tokenizePath(path).size() < 3) {
                throw new Call.Refusal(403, "Cannot delete " + path + ": it is a home directory or holds something");
            }
            standIn.objects.remove(object.getKey());
            standIn.contents.remove(object.getKey());
            call.answer(204, null, new byte[0]);
        } else {
            throw notFound(call.exchange.getRequestURI().getPath());
        }
    }

    /**
     * The file key of a path in the caller's home; another's answers 403.
     */
    private static String ownKey(String caller, String path) throws Call.Refusal {
        List<String> segments = S3ObjectUtils.tokenizePath(path);
        if (segments.size() < 2 || !segments.get(0).equals("users") || !segments.get(1).equals(caller)) {
            throw new Call.Refusal(403, caller + " may not reach " + path);
        }
        return S3ObjectUtils.toS3FileObjectKey(path);
    }

    /**
     * The file or the directory at a file key, or null.
     */
    private S3Object find(String fileKey) {
        S3Object file = standIn.objects.get(S3ObjectUtils.toS3FileObjectKey(fileKey));
        return file != null ? file : standIn.objects.get(S3ObjectUtils.toS3DirectoryObjectKey(fileKey));
    }

    /**
     * A directory's object and all objects below it.
     */
    private List<S3Object> below(String directoryKey) {
        return new ArrayList<>(standIn.objects.subMap(directoryKey, directoryKey + Character.MAX_VALUE).values());
    }

    /**
     * Copies or moves an object with all that lies below it, and gives the metadata of the copy.
     */
    private GSFileMetadataImpl copy(S3Object source, String sourcePath, String destinationPath, String filesUrl,
            boolean move) throws Call.Refusal {
        if (source == null) {
            throw notFound(sourcePath);
        }
        if (find(destinationPath) != null || find(S3ObjectUtils.splitPath(destinationPath)[0]) == null
                || S3ObjectUtils.pathIsParentOfPath(sourcePath, destinationPath)) {
            throw new Call.Refusal(409, "Cannot copy " + sourcePath + " to " + destinationPath);
        }
        String from = source.getKey();
        boolean directory = S3ObjectUtils.isDirectory(source);
        String to = directory ? S3ObjectUtils.toS3DirectoryObjectKey(destinationPath) : S3ObjectUtils.toS3FileObjectKey(destinationPath);
        for (S3Object object : directory ? below(from) : List.of(source)) {
            if (move) {
                standIn.objects.remove(object.getKey());
            }
            standIn.store(to + object.getKey().substring(from.length()), object.getContentType(),
                    move ? standIn.contents.remove(object.getKey()) : standIn.contents.get(object.getKey()));
        }
        return (GSFileMetadataImpl) S3ObjectUtils.fileMetatadataForS3Object(standIn.objects.get(to), filesUrl);
    }

    /**
     * The listing of one directory level, built from an S3 chunk as an S3 listing with the
     * delimiter '/' gives it: the directory's object and its files, and its subdirectories as
     * common prefixes.
     */
    private byte[] listing(String directoryKey, String filesUrl) throws IOException {
        List<S3Object> objects = new ArrayList<>();
        TreeSet<String> prefixes = new TreeSet<>();
        for (S3Object object : below(directoryKey)) {
            String rest = object.getKey().substring(directoryKey.length());
            if (rest.indexOf('/') < 0) {
                objects.add(object);
            } else {
                prefixes.add(directoryKey + rest.substring(0, rest.indexOf('/') + 1));
            }
        }
        S3ObjectsChunk chunk = new S3ObjectsChunk(directoryKey, "/", objects.toArray(new S3Object[0]),
                prefixes.toArray(new String[0]), null);
        return toJson(S3ObjectUtils.listingFromS3Chunk(chunk, filesUrl));
    }

    private byte[] toJson(Object bean) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            json.createJSONMarshaller().marshallToJSON(bean, out);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] jsonArray(List<byte[]> elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('[');
        for (int i = 0; i < elements.size(); i++) {
            out.writeBytes(i > 0 ? ",".getBytes(StandardCharsets.UTF_8) : new byte[0]);
            out.writeBytes(elements.get(i));
        }
        out.write(']');
        return out.toByteArray();
    }

    private static byte[] gzip(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
