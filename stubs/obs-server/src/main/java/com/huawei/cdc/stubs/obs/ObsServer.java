/*
 * Serves each request on a pool of four threads: Request parses the bucket, key and signed
 * resource, checkSignature verifies the signature, and the bucket or object handler answers, with
 * errors sent as OBS-style XML plus an x-obs-error-code header. All state is files: objects sit
 * under the bucket folders, and the hidden .obs-server folder holds the empty marks of appendable
 * objects and one folder per multipart upload with its parts and its target bucket/key.
 */
package com.huawei.cdc.stubs.obs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OBS object storage service, which cannot be reached here. A small HTTP server
 * that keeps each bucket as a folder and each object as a file under a data folder, and answers the
 * requests the OBS SDK sends for the calls this project makes: the API-version probe, bucket and
 * object HEAD (with the next append position of an appendable object), append at a position, PUT
 * and GET object, multipart initiate / upload part / complete, and the bucket's version listing.
 * Every request must carry a signature made with the configured access key and secret key.
 * Run: ObsServer DATA_DIR PORT ACCESS_KEY SECRET_KEY [BUCKET...]; the named buckets are created.
 */
public final class ObsServer {
    private static final String API_VERSION = "3.0";
    private static final String META = ".obs-server";
    private static final Set<String> SUB_RESOURCES = new HashSet<>(Arrays.asList("acl", "append", "apiversion",
        "delete", "location", "partNumber", "position", "uploadId", "uploads", "versionId", "versioning", "versions"));
    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>");

    private final Path root;
    private final String accessKey;
    private final String secretKey;
    private final HttpServer server;

    /**
     * Binds the server; start() serves.
     *
     * @param root the data folder
     * @param port the port, 0 for any free port
     * @param accessKey the access key requests must be signed with
     * @param secretKey its secret key
     * @throws IOException if the port cannot be bound
     */
    public ObsServer(Path root, int port, String accessKey, String secretKey) throws IOException {
        this.root = root.toAbsolutePath();
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        Files.createDirectories(this.root.resolve(META).resolve("uploads"));
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void createBucket(String bucket) throws IOException {
        Files.createDirectories(root.resolve(bucket));
    }

    public static void main(String[] args) throws IOException {
        ObsServer obs = new ObsServer(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        for (int i = 4; i < args.length; i++) {
            obs.createBucket(args[i]);
        }
        obs.start();
        System.out.println("OBS stand-in serving " + obs.root + " on port " + obs.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("x-obs-request-id", UUID.randomUUID().toString().replace("-", ""));
            Request req = new Request(ex);
            String authError = checkSignature(ex, req);
            if (authError != null) {
                error(ex, 403, authError, "The request signature could not be verified.");
                return;
            }
            // Any request without a bucket, GET / included, gets an empty 200 with x-obs-api,
            // where OBS would answer GET / with the list of buckets.
            if (req.bucket.isEmpty()) {
                ex.getResponseHeaders().set("x-obs-api", API_VERSION);
                send(ex, 200, null);
                return;
            }
            Path bucketDir = root.resolve(req.bucket);
            if (req.bucket.startsWith(".") || !Files.isDirectory(bucketDir)) {
                error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
                return;
            }
            if (req.key.isEmpty()) {
                handleBucket(ex, req, bucketDir);
            } else {
                handleObject(ex, req, bucketDir);
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, "InvalidArgument", e.getMessage());
        } catch (RuntimeException | IOException e) {
            error(ex, 500, "InternalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void handleBucket(HttpExchange ex, Request req, Path bucketDir) throws IOException {
        if ("HEAD".equals(req.method)) {
            ex.getResponseHeaders().set("x-obs-api", API_VERSION);
            send(ex, 200, null);
        } else if ("GET".equals(req.method) && req.query.containsKey("versions")) {
            // The listing is always one page: MaxKeys is fixed at 1000, IsTruncated is false,
            // prefix, marker and max-keys parameters are ignored, and each file appears once with
            // VersionId null, where OBS pages the listing and can keep several versions of a key.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListVersionsResult><Name>")
                .append(escape(req.bucket)).append("</Name><Prefix></Prefix><KeyMarker></KeyMarker>"
                    + "<VersionIdMarker></VersionIdMarker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
            try (Stream<Path> files = Files.walk(bucketDir)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    xml.append("<Version><Key>").append(escape(bucketDir.relativize(file).toString()))
                        .append("</Key><VersionId>null</VersionId><IsLatest>true</IsLatest><LastModified>")
                        .append(isoDate(Files.getLastModifiedTime(file).toMillis())).append("</LastModified><ETag>")
                        .append(etag(file)).append("</ETag><Size>").append(Files.size(file))
                        .append("</Size><StorageClass>STANDARD</StorageClass></Version>");
                }
            }
            send(ex, 200, xml.append("</ListVersionsResult>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            error(ex, 501, "NotImplemented", "This bucket operation is not served by the stand-in.");
        }
    }

    private void handleObject(HttpExchange ex, Request req, Path bucketDir) throws IOException {
        Path file = bucketDir.resolve(req.key).normalize();
        // Keys ending in a slash are refused with 400 here, though OBS stores such keys as folder
        // objects.
        if (!file.startsWith(bucketDir) || req.key.endsWith("/")) {
            throw new IllegalArgumentException("Invalid object key: " + req.key);
        }
        Path appendMark = root.resolve(META).resolve("appendable").resolve(req.bucket).resolve(req.key);
        Headers out = ex.getResponseHeaders();
        switch (req.method) {
            case "HEAD":
            case "GET":
                if (!Files.isRegularFile(file)) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                out.set("ETag", etag(file));
                out.set("Last-Modified", httpDate(Files.getLastModifiedTime(file).toMillis()));
                out.set("Content-Type", "application/octet-stream");
                if (Files.exists(appendMark)) {
                    out.set("x-obs-object-type", "Appendable");
                    out.set("x-obs-next-append-position", String.valueOf(Files.size(file)));
                }
                if ("HEAD".equals(req.method)) {
                    out.set("Content-Length", String.valueOf(Files.size(file)));
                    send(ex, 200, null);
                } else {
                    // The whole file is sent and a Range header is ignored, unlike OBS, which
                    // serves just the requested byte range.
                    send(ex, 200, Files.readAllBytes(file));
                }
                return;
            case "PUT":
                if (req.query.containsKey("uploadId")) {
                    Path upload = uploadDir(req);
                    // Any part number that parses is taken, with none of the 1 to 10000 range
                    // check that OBS makes.
                    int partNumber = Integer.parseInt(req.query.get("partNumber"));
                    Path part = upload.resolve(String.valueOf(partNumber));
                    write(ex.getRequestBody(), part, false);
                    out.set("ETag", etag(part));
                } else {
                    write(ex.getRequestBody(), file, false);
                    Files.deleteIfExists(appendMark);
                    out.set("ETag", etag(file));
                }
                send(ex, 200, null);
                return;
            case "POST":
                if (req.query.containsKey("append")) {
                    append(ex, req, file, appendMark);
                } else if (req.query.containsKey("uploads")) {
                    String uploadId = UUID.randomUUID().toString().replace("-", "");
                    Path upload = root.resolve(META).resolve("uploads").resolve(uploadId);
                    Files.createDirectories(upload);
                    Files.write(upload.resolve("target"), (req.bucket + "/" + req.key).getBytes(StandardCharsets.UTF_8));
                    send(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult><Bucket>"
                        + escape(req.bucket) + "</Bucket><Key>" + escape(req.key) + "</Key><UploadId>" + uploadId
                        + "</UploadId></InitiateMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
                } else if (req.query.containsKey("uploadId")) {
                    complete(ex, req, file, appendMark);
                } else {
                    error(ex, 501, "NotImplemented", "This object operation is not served by the stand-in.");
                }
                return;
            default:
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private void append(HttpExchange ex, Request req, Path file, Path appendMark) throws IOException {
        synchronized (this) {
            boolean exists = Files.isRegularFile(file);
            if (exists && !Files.exists(appendMark)) {
                error(ex, 409, "ObjectNotAppendable", "The object is not appendable.");
                return;
            }
            long length = exists ? Files.size(file) : 0L;
            long position = Long.parseLong(req.query.getOrDefault("position", "0"));
            if (position != length) {
                error(ex, 409, "PositionNotEqualToLength", "Position is not equal to the object length.");
                return;
            }
            write(ex.getRequestBody(), file, true);
            Files.createDirectories(appendMark.getParent());
            Files.write(appendMark, new byte[0]);
            ex.getResponseHeaders().set("ETag", etag(file));
            ex.getResponseHeaders().set("x-obs-next-append-position", String.valueOf(Files.size(file)));
        }
        send(ex, 200, null);
    }

    private void complete(HttpExchange ex, Request req, Path file, Path appendMark) throws IOException {
        Path upload = uploadDir(req);
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        List<Integer> parts = new ArrayList<>();
        Matcher matcher = PART_NUMBER.matcher(body);
        while (matcher.find()) {
            parts.add(Integer.valueOf(matcher.group(1)));
        }
        // Parts are only checked to exist; the ETags in the body and the order of the part numbers
        // are not checked, unlike OBS, which answers InvalidPart or InvalidPartOrder.
        for (Integer part : parts) {
            if (!Files.exists(upload.resolve(String.valueOf(part)))) {
                error(ex, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                return;
            }
        }
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(root.resolve(META), "complete", ".tmp");
        try (OutputStream os = Files.newOutputStream(tmp)) {
            for (Integer part : parts) {
                Files.copy(upload.resolve(String.valueOf(part)), os);
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(appendMark);
        try (Stream<Path> files = Files.list(upload)) {
            for (Path p : files.collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
        Files.delete(upload);
        send(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult><Location>/"
            + escape(req.bucket + "/" + req.key) + "</Location><Bucket>" + escape(req.bucket) + "</Bucket><Key>"
            + escape(req.key) + "</Key><ETag>" + etag(file) + "</ETag></CompleteMultipartUploadResult>")
            .getBytes(StandardCharsets.UTF_8));
    }

    private Path uploadDir(Request req) throws IOException {
        String uploadId = req.query.get("uploadId");
        Path upload = root.resolve(META).resolve("uploads").resolve(uploadId == null ? "" : uploadId).normalize();
        Path target = upload.resolve("target");
        if (uploadId == null || uploadId.isEmpty() || !upload.getParent().endsWith("uploads") || !Files.exists(target)
            || !new String(Files.readAllBytes(target), StandardCharsets.UTF_8).equals(req.bucket + "/" + req.key)) {
            throw new IllegalArgumentException("No such upload: " + uploadId);
        }
        return upload;
    }

    /**
     * Checks "Authorization: OBS ak:signature" (or "AWS ..."), the signature being the Base64
     * HMAC-SHA1 with the secret key of: method, Content-MD5, Content-Type, Date (empty when an
     * x-obs-date / x-amz-date header is sent), the sorted x-obs- (x-amz-) headers, and the resource
     * with its sub-resources.
     */
    private String checkSignature(HttpExchange ex, Request req) {
        // Only the header form of the signature is accepted, with no presigned query-string form,
        // and Date or x-obs-date is never compared with the clock, where OBS refuses a request too
        // far off as RequestTimeTooSkewed.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.contains(" ") || !auth.contains(":")) {
            return "AccessDenied";
        }
        String scheme = auth.substring(0, auth.indexOf(' '));
        String credential = auth.substring(auth.indexOf(' ') + 1);
        String prefix = "OBS".equals(scheme) ? "x-obs-" : "x-amz-";
        if (!accessKey.equals(credential.substring(0, credential.lastIndexOf(':')))) {
            return "InvalidAccessKeyId";
        }
        Headers headers = ex.getRequestHeaders();
        // Content-MD5 only enters the signed text; the body is never checked against it, where OBS
        // answers BadDigest on a mismatch.
        StringBuilder toSign = new StringBuilder(req.method).append('\n')
            .append(first(headers, "Content-MD5")).append('\n')
            .append(first(headers, "Content-Type")).append('\n')
            .append(headers.containsKey(prefix + "date") ? "" : first(headers, "Date")).append('\n');
        Map<String, String> signed = new TreeMap<>();
        headers.forEach((name, values) -> {
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                signed.put(name.toLowerCase(Locale.ROOT), String.join(",", values).trim());
            }
        });
        signed.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append(req.resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(
                toSign.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(credential.substring(credential.lastIndexOf(':') + 1)) ? null
                : "SignatureDoesNotMatch";
        } catch (GeneralSecurityException e) {
            return "SignatureDoesNotMatch";
        }
    }

    private static String first(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static void write(InputStream in, Path file, boolean append) throws IOException {
        Files.createDirectories(file.getParent());
        if (append) {
            try (OutputStream os = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                in.transferTo(os);
            }
        } else {
            Path tmp = Files.createTempFile(file.getParent(), ".put", ".tmp");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String etag(Path file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String requestId = ex.getResponseHeaders().getFirst("x-obs-request-id");
        ex.getResponseHeaders().set("x-obs-error-code", code);
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
            + escape(message) + "</Message><RequestId>" + requestId + "</RequestId><HostId>obs-stand-in</HostId></Error>")
            .getBytes(StandardCharsets.UTF_8);
        send(ex, status, "HEAD".equals(ex.getRequestMethod()) ? null : body);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        if (body == null) {
            if (!"HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", "0");
            }
            ex.sendResponseHeaders(status, -1);
            return;
        }
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/xml");
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The bucket, key, query and signed resource of a request, path-style or virtual-host-style.
     */
    private static final class Request {
        final String method;
        final String bucket;
        final String key;
        final Map<String, String> query = new TreeMap<>();
        final String resource;

        Request(HttpExchange ex) {
            method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            host = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
            String rawBucket;
            String rawKey;
            boolean virtualHost = host.contains(".") && !host.matches("[0-9.]+") && !host.startsWith("localhost");
            if (virtualHost) {
                rawBucket = host.substring(0, host.indexOf('.'));
                rawKey = rawPath.length() > 1 ? rawPath.substring(1) : "";
            } else {
                String path = rawPath.length() > 1 ? rawPath.substring(1) : "";
                rawBucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
                rawKey = path.contains("/") ? path.substring(path.indexOf('/') + 1) : "";
            }
            bucket = decode(rawBucket);
            key = decode(rawKey);
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (!pair.isEmpty()) {
                        int eq = pair.indexOf('=');
                        query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
                    }
                }
            }
            StringBuilder res = new StringBuilder(virtualHost ? "/" + rawBucket + rawPath : rawPath);
            String sep = "?";
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (SUB_RESOURCES.contains(e.getKey())) {
                    res.append(sep).append(e.getKey()).append(e.getValue() == null ? "" : "=" + e.getValue());
                    sep = "&";
                }
            }
            resource = res.toString();
        }

        private static String decode(String text) {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }
}
