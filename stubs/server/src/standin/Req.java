package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** One parsed request: path ("//x" read as "/x"), host, session cookie, query + form/multipart fields, files, JSON body. */
final class Req {
    String path, url, session;
    boolean foreign, secure;
    byte[] body;
    JsonObject json;
    final Map<String, String> form = new HashMap<>(), fileNames = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    Req(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI();
        Headers h = ex.getRequestHeaders();
        String hostHeader = Objects.toString(h.getFirst("Host"), "localhost");
        boolean absolute = u.getScheme() != null;
        String host = absolute ? u.getHost() : hostHeader.replaceAll(":\\d+$", "").replaceAll("[\\[\\]]", "");
        // "//user/x" parses as authority "user" + path "/x"
        String p = (!absolute && u.getRawAuthority() != null ? "/" + u.getAuthority() : "") + Objects.toString(u.getPath(), "");
        path = p.replaceAll("/+", "/").replaceFirst("^/", "");
        secure = ex instanceof HttpsExchange;
        foreign = host != null && !host.equalsIgnoreCase("localhost") && !host.startsWith("127.") && !host.equals("::1");
        url = absolute ? u.toString() : "http://" + hostHeader + "/" + path + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        body = ex.getRequestBody().readAllBytes();
        parseForm(u.getRawQuery());
        String ct = Objects.toString(h.getFirst("Content-Type"), "");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/") && b.find()) multipart(b.group(1));
        else if (ct.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) parseForm(new String(body, UTF_8));
        else try {
            JsonElement e = JsonParser.parseString(new String(body, UTF_8));
            if (e.isJsonObject()) json = e.getAsJsonObject();
        } catch (RuntimeException ignored) { }
        Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(Objects.toString(h.getFirst("Cookie"), ""));
        if (m.find()) session = m.group(1);
    }

    /** A form field, else a JSON body member as text, else null. */
    String get(String k) {
        if (form.containsKey(k)) return form.get(k);
        return json != null && json.has(k) && !json.get(k).isJsonNull()
                ? (json.get(k).isJsonPrimitive() ? json.get(k).getAsString() : json.get(k).toString()) : null;
    }

    private void parseForm(String raw) {
        if (raw == null) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            form.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private void multipart(String boundary) {
        byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start), next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = Pattern.compile("(?<![\\w-])name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) { files.put(name.group(1), content); fileNames.put(name.group(1), file.group(1)); }
                else form.put(name.group(1), new String(content, UTF_8));
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] a, byte[] n, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }
}
