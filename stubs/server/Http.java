/**
 * Stand-in backend server's HTTP side (see StandInServer): reads one HTTP/1.1 request (request line,
 * headers, Content-Length body; query string, urlencoded form and multipart parts merged into one
 * request) and writes an HTTP 200 answer; holds the reply envelope the app reads.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {

    private Http() {
    }

    /** One request: method, path without leading or repeated slashes, parameters, parts, session user. */
    static class Req {
        String method;
        String path;
        String user;
        final Map<String, String> params = new HashMap<>();
        /** Multipart parts: name -> {filename, bytes}. */
        final Map<String, Object[]> parts = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        String header(String key) {
            String v = headers.get(key.toLowerCase());
            return v == null ? "" : v;
        }
    }

    /** The reply envelope the app's Json class reads. */
    static class Reply {
        int code;
        String message;
        List<Object> returnData = new ArrayList<>();
        Map<String, Object> returnMap = new LinkedHashMap<>();

        Reply(int code, String message) {
            this.code = code;
            this.message = message;
        }

        Reply data(Object row) {
            returnData.add(row);
            return this;
        }

        Reply map(String key, Object value) {
            returnMap.put(key, value);
            return this;
        }
    }

    static Reply ok(String message) {
        return new Reply(0, message);
    }

    static Reply fail(String message) {
        return new Reply(1, message);
    }

    /**
     * Reads one request, or null if the connection sent none. A body that is neither a form nor
     * multipart (xUtils' way of sending a value under an empty key) is kept under the key "".
     */
    static Req read(InputStream stream) throws IOException {
        InputStream in = new BufferedInputStream(stream);
        String[] line = readLine(in).split(" ");
        if (line.length < 2) {
            return null;
        }
        Req r = new Req();
        r.method = line[0];
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                r.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
        }
        // Only a Content-Length body is read. A request sent with Transfer-Encoding: chunked,
        // which an HTTP/1.1 server has to accept, gets an empty body here, and its chunks stay
        // unread in the stream.
        byte[] body = new byte[r.header("Content-Length").isEmpty() ? 0 : Integer.parseInt(r.header("Content-Length"))];
        new DataInputStream(in).readFully(body);
        int q = line[1].indexOf('?');
        String path = q < 0 ? line[1] : line[1].substring(0, q);
        r.path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8").replaceAll("/+", "/").replaceFirst("^/", "");
        parseForm(q < 0 ? "" : line[1].substring(q + 1), r.params);
        String type = r.header("Content-Type");
        if (type.contains("multipart/form-data")) {
            parseMultipart(body, type, r.parts);
        } else if (type.contains("x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        } else if (body.length > 0) {
            r.params.put("", new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    static void send(OutputStream out, byte[] bytes, String type) throws IOException {
        // Every answer has status 200 and Connection: close, so each connection carries a single
        // exchange. HTTP/1.1 otherwise keeps a connection open for further requests by default.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, Object[]> into) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd);
            if (next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            into.put(attribute(head, "name"), new Object[]{attribute(head, "filename"),
                    Arrays.copyOfRange(body, headEnd + 4, next - 2)});
            pos = next;
        }
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : "";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
