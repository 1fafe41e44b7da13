// A stand-in for the Central Portal, which can't be reached here: on 127.0.0.1 it takes bundle
// uploads, checks their checksums and answers status queries the way the portal does.
// Run: java stubs/CentralPortal.java <port> <username>:<password>
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class CentralPortal {
    record Deployment(String name, String verdict, Map<String, String> errors, int[] queries) {}

    static final Map<String, Deployment> deployments = new HashMap<>();
    static String token;

    public static void main(String[] args) throws IOException {
        token = "Bearer " + Base64.getEncoder().encodeToString(args[1].getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/publisher/", CentralPortal::handle);
        server.start();
        System.out.println("Central Portal stand-in listening on http://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
        String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery()), id = query.substring(3);
        Deployment deployment = deployments.get(id);
        if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "invalid token");
        } else if (path.endsWith("/upload")) {
            id = UUID.randomUUID().toString();
            deployments.put(id, upload(body, query.endsWith("AUTOMATIC")));
            send(exchange, 201, id);
        } else if (path.endsWith("/status") && deployment != null) {
            // Only the first status query of a deployment gives VALIDATING, and every later one
            // gives the final state at once, so this stub never reports PENDING or PUBLISHING,
            // which the Central Portal passes through.
            String state = deployment.queries[0]++ == 0 ? "VALIDATING" : deployment.verdict;
            StringJoiner errors = new StringJoiner(",", ",\"errors\":{", "}");
            deployment.errors.forEach((file, error) -> errors.add(quote(file) + ":[" + quote(error) + "]"));
            send(exchange, 200, "{\"deploymentId\":" + quote(id) + ",\"deploymentName\":" + quote(deployment.name)
                    + ",\"deploymentState\":\"" + state + "\"" + (state.equals("FAILED") ? errors : "") + "}");
        } else {
            send(exchange, 404, "not found");
        }
    }

    // Takes the zip in the "bundle" part; each file in it but checksums, signatures and maven-metadata
    // needs .md5 and .sha1 files that match its bytes.
    static Deployment upload(String body, boolean automatic) {
        Matcher part = Pattern.compile("name=\"bundle\"; filename=\"([^\"]*)\"\r\n.*?\r\n\r\n", Pattern.DOTALL).matcher(body);
        String name = part.find() ? part.group(1) : "";
        Map<String, byte[]> files = new TreeMap<>();
        Map<String, String> errors = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body.substring(part.end(), body.lastIndexOf("\r\n--")).getBytes("ISO-8859-1")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) files.put(entry.getName(), in.readAllBytes());
            if (files.keySet().stream().noneMatch(file -> file.endsWith(".pom"))) errors.put("bundle", "no .pom file");
            for (String file : files.keySet()) {
                // In this stub .asc signature files are skipped and never required, unlike the
                // Central Portal, which rejects a bundle whose files lack signatures.
                if (file.matches(".*(\\.(md5|sha1|sha256|sha512|asc)|/|maven-metadata\\.xml)")) continue;
                for (String algorithm : List.of("MD5", "SHA-1")) {
                    String sum = file + "." + algorithm.replace("-", "").toLowerCase();
                    String expected = HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(files.get(file)));
                    if (!expected.equals(new String(files.getOrDefault(sum, new byte[0])).trim())) errors.merge(file, "wrong or missing " + sum, (a, b) -> a + "; " + b);
                }
            }
        } catch (Exception e) {
            errors.put("bundle", "unreadable bundle: " + e);
        }
        return new Deployment(name, !errors.isEmpty() ? "FAILED" : automatic ? "PUBLISHED" : "VALIDATED", errors, new int[1]);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
