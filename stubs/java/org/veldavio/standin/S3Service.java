/*
 * Part of the stand-in back end (see StandIn), not of the library: stands in for Amazon S3 at the
 * server's root, for requests on URLs that the data manager stand-in signed. The URL's path is the
 * object's key; no other credentials are needed. A PUT stores the body, checking the signature,
 * the expiry and Content-MD5, and answers the ETag of the body (its MD5 in hex, which jets3t
 * compares); a GET answers the bytes with their content type and file name. A bad or expired
 * signature answers 403.
 */
package org.veldavio.standin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.jets3t.service.model.S3Object;
import org.jets3t.service.utils.ServiceUtils;
import org.veldavio.client.utils.S3ObjectUtils;

class S3Service extends Service {

    static final long URL_LIFETIME_SECONDS = 15 * 60;

    S3Service(StandIn standIn) {
        super(standIn);
    }

    /**
     * A URL on this server for one method on one object until it expires. A PUT must carry the
     * given Content-MD5 and Content-Type.
     */
    static String signedUrl(StandIn standIn, Call call, String method, String key, String contentMd5, String contentType) {
        long expires = System.currentTimeMillis() / 1000 + URL_LIFETIME_SECONDS;
        String signature = standIn.sign(method, contentMd5, contentType, expires, key);
        try {
            return "http://" + call.header("Host") + new URI(null, null, "/" + key, null).getRawPath() + "?Expires=" + expires
                    + "&Signature=" + URLEncoder.encode(signature, StandardCharsets.UTF_8);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    @Override
    void serve(Call call) throws Call.Refusal, IOException {
        String key = call.exchange.getRequestURI().getPath().substring(1);
        boolean put = call.method.equals("PUT");
        String expires = call.query.getOrDefault("Expires", "0");
        String expected = standIn.sign(call.method, put ? call.header("Content-MD5") : null,
                put ? call.header("Content-Type") : null, Long.parseLong(expires), key);
        if (!expected.equals(call.query.get("Signature")) || Long.parseLong(expires) < System.currentTimeMillis() / 1000) {
            throw new Call.Refusal(403, "Bad or expired signature");
        }
        if (put) {
            byte[] md5 = md5(call.body);
            if (!Base64.getEncoder().encodeToString(md5).equals(call.header("Content-MD5"))) {
                throw new Call.Refusal(400, "The body does not match its Content-MD5");
            }
            standIn.store(key, call.header("Content-Type"), call.body);
            call.setHeader("ETag", "\"" + ServiceUtils.toHex(md5) + "\"");
            call.answer(200, null, new byte[0]);
        } else if (call.method.equals("GET") && standIn.contents.containsKey(key)) {
            S3Object object = standIn.objects.get(key);
            call.setHeader("Content-Disposition", "attachment; filename=" + S3ObjectUtils.getBaseName(object));
            call.answer(200, object.getContentType(), standIn.contents.get(key));
        } else {
            throw notFound(key);
        }
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
