/*
 * Runs the real DesktopTvServer main as a child java process in a temporary base folder and drives
 * it over HTTP, while an in-process HttpServer on a second loopback address plays the IPTV
 * provider. setUp builds the base folder and provider before each test. Each test then writes
 * playlist files and calls start to launch the server and learn its port, then uses call, state,
 * refresh and token, which all depend on the serverUrl and security-token.txt that start leaves
 * behind. The provider records request headers per path in received and serves upstreamPlaylist,
 * which tests change between calls; tearDown kills the process and stops the provider.
 */
package com.elteren.iptvplayer.desktop;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Prove del server avviato come processo (il vero {@code main}) in una cartella base
 * con {@code tv/}; un finto fornitore IPTV su 127.0.0.2 serve playlist, HLS e flussi.
 */
class DesktopTvServerTest {

    private static final String UPSTREAM_HOST = "127.0.0.2";
    /**
     * Body served for /logo.png, compared byte for byte with what the server's /logo route
     * returns.
     */
    private static final String LOGO = "logo-png-bytes";
    /**
     * Sent through EXTVLCOPT lines; tests expect it carried base64 in the ua parameter and
     * forwarded upstream as User-Agent, as REF is for Referer.
     */
    private static final String UA = "TestAgent/1.0";
    private static final String REF = "http://referer.test/";

    @TempDir
    Path temp;
    private Path base;
    private HttpServer upstream;
    private String up;
    /**
     * Volatile because the test thread writes it while the provider's handler thread reads it;
     * empty by default, so /get.php answers 200 with no body.
     */
    private volatile String upstreamPlaylist = "";
    /**
     * Concurrent map because the handler thread writes it; a later request to the same path
     * replaces the earlier headers.
     */
    private final Map<String, Headers> received = new ConcurrentHashMap<>();
    /**
     * Stays null when a test never calls start, which tearDown relies on.
     */
    private Process server;
    private String serverUrl;
    /**
     * Forced to HTTP/1.1 so requests to the server are never sent as HTTP/2 upgrade attempts.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeEach
    void setUp() throws IOException {
        // Cartella base annidata: findFile() guarda anche nella cartella superiore.
        base = temp.resolve("base");
        Files.createDirectories(base.resolve("tv"));
        // Copied from the project's working directory; staticServesPlayerPageOnly compares the
        // served page against this same source file.
        Files.copy(Paths.get("tv", "index.html"), base.resolve("tv").resolve("index.html"));
        // Port 0 lets the system pick a free port, read back through getAddress.
        upstream = HttpServer.create(new InetSocketAddress(UPSTREAM_HOST, 0), 0);
        upstream.createContext("/", this::serveUpstream);
        upstream.start();
        up = "http://" + UPSTREAM_HOST + ":" + upstream.getAddress().getPort();
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        if (server != null) {
            // waitFor makes sure the process has exited before JUnit deletes the temporary folder
            // it writes into.
            server.destroyForcibly().waitFor();
        }
        upstream.stop(0);
    }

    @Test
    void startOpensNextPortAndWritesToken() throws Exception {
        // Holding this port open while the server starts makes it unavailable, so the server is
        // expected to take the next port, e.g. 50000 taken gives 50001.
        try (ServerSocket taken = new ServerSocket(0)) {
            assertEquals(taken.getLocalPort() + 1, start(taken.getLocalPort()));
        }
        String token = Files.readString(base.resolve("security-token.txt"));
        // Expects exactly 48 lowercase hex characters, compared raw here, while token() trims.
        assertTrue(token.matches("[0-9a-f]{48}"), token);
        assertEquals(token, Files.readString(base.resolve("tv").resolve("security-token.txt")));
    }

    @Test
    void stateListsEachPlaylistSource() throws Exception {
        start(freePort());
        // With no playlist files present, the state still lists a demo entry.
        assertTrue(state().contains("\"name\":\"Sintel (Demo HLS)\""));

        // The comment line and the non-URL line are expected to be skipped, so only the two URLs
        // are numbered and no Canale 3 appears.
        Files.writeString(base.resolve("playlist.txt"), "# commento\n" + up + "/film/a.mp4\nnon-un-url\n" + up + "/radio/b.mp3\n");
        refresh();
        String state = state();
        assertTrue(state.contains("{\"name\":\"Canale 1\",\"group\":\"Playlist\",\"kind\":\"vod\""), state);
        assertTrue(state.contains("{\"name\":\"Canale 2\",\"group\":\"Playlist\",\"kind\":\"radio\""), state);
        assertFalse(state.contains("Canale 3"), state);

        Files.writeString(base.resolve("playlist.m3u"), "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"uno.it\" tvg-logo=\"" + up + "/logo.png\" group-title=\"Generali\",Uno, HD\n"
                + "#EXTVLCOPT:http-user-agent=" + UA + "\n#EXTVLCOPT:http-referrer=" + REF + "\n"
                + up + "/live/u/p/1.ts\n"
                + "#EXTINF:-1 group-title=\"Serie_Prova\",Serie Prova S01E02\n" + up + "/series/u/p/12.mp4\n"
                + "#EXTINF:-1 group-title=\"Serie_Prova\",Serie Prova Speciale\n" + up + "/series/u/p/13.mp4\n"
                + "#EXTINF:-1 group-title=\"Serie_Prova\",Serie Prova S01E01\n" + up + "/series/u/p/11.mp4\n");
        refresh();
        state = state();
        // The live .ts URL is expected to come back as .m3u8 typed hls, with the logo wrapped in
        // /logo and UA and REF appended as base64 parameters; the comma inside "Uno, HD" stays
        // part of the name.
        assertTrue(state.contains("{\"name\":\"Uno, HD\",\"group\":\"Generali\",\"kind\":\"live\",\"tvg\":\"uno.it\","
                + "\"logo\":\"/logo?u=" + b64(up + "/logo.png") + "\",\"url\":\"/proxy?u=" + b64(up + "/live/u/p/1.m3u8")
                + "&ua=" + b64(UA) + "&ref=" + b64(REF) + "\",\"type\":\"hls\"}"), state);
        // The three entries sharing group-title Serie_Prova are expected to collapse into one
        // series entry with an empty group, so "series":true appears only once.
        assertTrue(state.contains("{\"name\":\"Serie Prova\",\"group\":\"\",\"kind\":\"series\""), state);
        assertEquals(state.indexOf("\"series\":true"), state.lastIndexOf("\"series\":true"), state);
        // Episodes are expected in season and episode order, with the unnumbered Speciale last.
        assertTrue(state.indexOf("S01E01") < state.indexOf("S01E02")
                && state.indexOf("S01E02") < state.indexOf("Speciale"), state);
        // Speciale has no SxxEyy marker yet is expected to get season 1, episode 3, the slot after
        // E01 and E02.
        assertTrue(state.contains("{\"name\":\"Serie Prova Speciale\",\"url\":\"/proxy?u=" + b64(up + "/series/u/p/13.mp4")
                + "\",\"type\":\"video\",\"season\":1,\"episode\":3,"), state);

        // Set before playlist-url.txt exists, so the refresh downloads this text from /get.php; it
        // is then expected saved verbatim as playlist.m3u.
        upstreamPlaylist = "#EXTM3U\n#EXTINF:-1,Scaricato\n" + up + "/live/u/p/9.ts\n";
        Files.writeString(base.resolve("playlist-url.txt"), up + "/get.php?username=u&password=p\n");
        refresh();
        assertTrue(state().contains("\"name\":\"Scaricato\""));
        assertEquals(upstreamPlaylist, Files.readString(base.resolve("playlist.m3u")));
    }

    @Test
    void refreshNeedsTokenAndReloads() throws Exception {
        Files.writeString(base.resolve("playlist.txt"), up + "/a.mp4\n");
        start(freePort());
        // Without a token the refresh is refused, so the second URL written next only shows up
        // after the token-bearing refresh.
        assertEquals(403, call("GET", "/api/refresh").statusCode());
        Files.writeString(base.resolve("playlist.txt"), up + "/a.mp4\n" + up + "/b.mp4\n");
        refresh();
        assertTrue(state().contains("Canale 2"));
        Files.writeString(base.resolve("playlist.txt"), up + "/a.mp4\n" + up + "/b.mp4\n" + up + "/c.mp4\n");
        // The token is also accepted as a query parameter, not only as the X-IP-TV-Token header.
        assertEquals("{\"ok\":true}", call("GET", "/api/refresh?token=" + token()).body());
        assertTrue(state().contains("Canale 3"));
    }

    @Test
    void logNeedsTokenAndHidesCredentials() throws Exception {
        Files.writeString(base.resolve("playlist.txt"), up + "/a.mp4\n");
        start(freePort());
        assertEquals(403, call("GET", "/api/log").statusCode());
        // The provider answers 404 for /manca, so the server returns 502 and logs the URL,
        // password included, which the log must mask.
        assertEquals(502, call("GET", "/proxy?u=" + b64(up + "/manca?username=u&password=segreto")).statusCode());
        HttpResponse<String> log = call("GET", "/api/log", "X-IP-TV-Token", token());
        assertEquals(200, log.statusCode());
        assertTrue(log.body().contains("[INFO] Avvio IpTvSolution v1.9"), log.body());
        assertTrue(log.body().contains("password=***"), log.body());
        assertFalse(log.body().contains("segreto"), log.body());
    }

    @Test
    void versionComparesWithUpdatePackage() throws Exception {
        Files.writeString(base.resolve("version.txt"), "1.9\nbuild-prova\n");
        // Lies under user.home, which start points at temp/home.
        Path latest = temp.resolve("home/Desktop/IPTvSolution-Updates/latest");
        Files.createDirectories(latest);
        Files.writeString(latest.resolve("version.txt"), "1.10\n");
        start(freePort());
        String version = call("GET", "/api/version").body();
        assertTrue(version.startsWith("{\"version\":\"1.9\",\"build\":\"build-prova\""), version);
        // 1.10 counts as newer than 1.9, so parts are compared as numbers; as text "1.10" would
        // sort before "1.9".
        assertTrue(version.endsWith("\"latest\":\"1.10\",\"updateAvailable\":true}"), version);
        Files.writeString(latest.resolve("version.txt"), "1.9\n");
        version = call("GET", "/api/version").body();
        assertTrue(version.endsWith("\"latest\":\"1.9\",\"updateAvailable\":false}"), version);
    }

    @Test
    void updateApplyStartsUpdaterThroughCmd() throws Exception {
        start(freePort());
        assertEquals(403, call("GET", "/api/update/apply").statusCode());
        // With a valid token but no updater script in the base folder the server answers 404.
        assertEquals(404, call("GET", "/api/update/apply", "X-IP-TV-Token", token()).statusCode());
        Path updater = Files.copy(Paths.get("Aggiorna-IpTvSolution.bat"), base.resolve("Aggiorna-IpTvSolution.bat"));
        assertEquals("{\"ok\":true}", call("GET", "/api/update/apply", "X-IP-TV-Token", token()).body());
        Path cmdLog = base.resolve("cmd.exe.log");
        // Waits up to 100 × 100 ms, about 10 seconds, because the updater runs asynchronously
        // after the ok reply.
        for (int i = 0; i < 100 && !Files.exists(cmdLog); i++) {
            Thread.sleep(100);
        }
        // toRealPath resolves symbolic links in the temp path, since the expected text is the
        // resolved path plus a newline.
        assertEquals(updater.toRealPath() + "\n", Files.readString(cmdLog));
    }

    @Test
    void proxyRewritesHlsAndStreams() throws Exception {
        Files.writeString(base.resolve("playlist.m3u"), "#EXTM3U\n#EXTINF:-1,Uno\n" + up + "/live/u/p/1.ts\n");
        start(freePort());
        String carried = "&ua=" + b64(UA) + "&ref=" + b64(REF);
        HttpResponse<String> hls = call("GET", "/proxy?u=" + b64(up + "/live/u/p/1.m3u8") + carried);
        assertEquals(200, hls.statusCode());
        // Relative key.bin and seg1.ts must be resolved against the playlist URL and rewritten to
        // /proxy, keeping the same ua and ref parameters.
        assertTrue(hls.body().contains("URI=\"/proxy?u=" + b64(up + "/live/u/p/key.bin") + carried + "\""), hls.body());
        assertTrue(hls.body().contains("\n/proxy?u=" + b64(up + "/live/u/p/seg1.ts") + carried + "\n"), hls.body());
        assertEquals(UA, received.get("/live/u/p/1.m3u8").getFirst("User-Agent"));
        assertEquals(REF, received.get("/live/u/p/1.m3u8").getFirst("Referer"));

        // The Range header must reach the provider and the 206 with its Content-Range must come
        // back unchanged.
        HttpResponse<String> part = call("GET", "/proxy?u=" + b64(up + "/bytes"), "Range", "bytes=2-5");
        assertEquals(206, part.statusCode());
        assertEquals("bytes 2-5/10", part.headers().firstValue("Content-Range").orElse(""));
        assertEquals("2345", part.body());
        // The provider's 302 to /bytes is expected to be followed, returning the full body.
        assertEquals("0123456789", call("GET", "/proxy?u=" + b64(up + "/redirect")).body());

        assertEquals(400, call("GET", "/proxy?u=" + b64("ftp://" + UPSTREAM_HOST + "/x")).statusCode());
        // A non-http scheme gives 400; a host the server has not seen gives 403.
        assertEquals(403, call("GET", "/proxy?u=" + b64(up.replace(UPSTREAM_HOST, "127.0.0.3") + "/bytes")).statusCode());

        // Segmenti su un altro host (CDN) nominato dalla playlist HLS passata dal proxy.
        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.3", 0), 0);
        cdn.createContext("/", this::serveUpstream);
        cdn.start();
        try {
            String segment = "http://127.0.0.3:" + cdn.getAddress().getPort() + "/bytes";
            upstreamPlaylist = "#EXTM3U\n#EXTINF:4,\n" + segment + "\n";
            // Once the proxied /get.php playlist names the CDN segment, that host is accepted,
            // unlike the 403 above.
            assertTrue(call("GET", "/proxy?u=" + b64(up + "/get.php")).body().contains("\n/proxy?u=" + b64(segment) + "\n"));
            assertEquals("0123456789", call("GET", "/proxy?u=" + b64(segment)).body());
        } finally {
            cdn.stop(0);
        }
    }

    @Test
    void logoFromAnotherHostThanStreams() throws Exception {
        Files.writeString(base.resolve("playlist.m3u"), "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + up + "/logo.png\",Uno\n"
                + "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/u/p/1.ts\n");
        start(freePort());
        // Takes the logo path exactly as the state reports it and requests it unchanged.
        Matcher logo = Pattern.compile("\"logo\":\"(/logo\\?u=[^\"]+)\"").matcher(state());
        assertTrue(logo.find());
        HttpResponse<String> response = call("GET", logo.group(1));
        assertEquals(200, response.statusCode());
        assertEquals(LOGO, response.body());
        assertEquals(403, call("GET", "/logo?u=" + b64(up.replace(UPSTREAM_HOST, "127.0.0.3") + "/logo.png")).statusCode());
    }

    @Test
    void staticServesPlayerPageOnly() throws Exception {
        start(freePort());
        HttpResponse<String> page = call("GET", "/");
        assertEquals(200, page.statusCode());
        assertEquals(Files.readString(Paths.get("tv", "index.html")), page.body());
        // An encoded .. segment must not leave tv/ to reach the token file in the base folder.
        assertEquals(404, call("GET", "/%2e%2e/security-token.txt").statusCode());
    }

    @Test
    void optionsAnswersPreflight() throws Exception {
        start(freePort());
        // A preflight is answered 204 with CORS headers even without a token.
        HttpResponse<String> preflight = call("OPTIONS", "/api/refresh");
        assertEquals(204, preflight.statusCode());
        assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals("GET, HEAD, OPTIONS", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
    }

    /** Finto fornitore IPTV: registra gli header ricevuti per ogni percorso. */
    private void serveUpstream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        received.put(path, exchange.getRequestHeaders());
        String body = "";
        int status = 200;
        switch (path) {
            case "/get.php":
                body = upstreamPlaylist;
                break;
            case "/live/u/p/1.m3u8":
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
                body = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg1.ts\n";
                break;
            case "/bytes":
                body = "0123456789";
                // String.valueOf turns a missing Range header into "null", which never matches, so
                // the full body goes out with 200.
                Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)")
                        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
                if (range.matches()) {
                    int from = Integer.parseInt(range.group(1));
                    int to = Integer.parseInt(range.group(2));
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length());
                    // The end is inclusive: bytes=2-5 gives substring(2, 6) = "2345" and
                    // Content-Range bytes 2-5/10.
                    body = body.substring(from, to + 1);
                    status = 206;
                }
                break;
            case "/redirect":
                // The Location is relative, so the server must resolve it against the provider
                // URL.
                exchange.getResponseHeaders().set("Location", "/bytes");
                status = 302;
                break;
            case "/logo.png":
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                body = LOGO;
                break;
            default:
                status = 404;
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // For HttpExchange a length of -1 means no body, while 0 would mean chunked output.
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    /** Avvia il vero main nella cartella base, con stubs/ in testa al PATH; ritorna la porta aperta. */
    private int start(int basePort) throws Exception {
        // Points the child at the same compiled classes this test runs against.
        Path classes = Paths.get(DesktopTvServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path out = temp.resolve("server.out");
        // user.home is redirected so update-package lookups land inside the temporary folder; the
        // working directory is the base folder.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + temp.resolve("home"),
                "-cp", classes.toString(), DesktopTvServer.class.getName(), String.valueOf(basePort))
                .directory(base.toFile()).redirectErrorStream(true).redirectOutput(out.toFile());
        // Puts stubs first on PATH so commands the server launches, such as cmd in the updater
        // test, resolve there.
        builder.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        server = builder.start();
        // The port comes from this output line; polling rereads the whole output up to 300 × 100
        // ms, about 30 seconds, and stops early if the process dies.
        Pattern ready = Pattern.compile("Server locale: +http://localhost:(\\d+)");
        for (int i = 0; i < 300 && server.isAlive(); i++) {
            // ISO_8859_1 decodes any byte sequence without error, so partial output never breaks
            // the match.
            Matcher m = ready.matcher(new String(Files.readAllBytes(out), StandardCharsets.ISO_8859_1));
            if (m.find()) {
                serverUrl = "http://127.0.0.1:" + m.group(1);
                return Integer.parseInt(m.group(1));
            }
            Thread.sleep(100);
        }
        fail("Server non avviato: " + Files.readString(out, StandardCharsets.ISO_8859_1));
        // fail always throws; this return only satisfies the int result.
        return -1;
    }

    private HttpResponse<String> call(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(serverUrl + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // Extra arguments are header name and value pairs, so they must come in even count.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String state() throws Exception {
        return call("GET", "/api/state").body();
    }

    private void refresh() throws Exception {
        assertEquals("{\"ok\":true}", call("GET", "/api/refresh", "X-IP-TV-Token", token()).body());
    }

    private String token() throws IOException {
        // Trimmed so a trailing newline in the file is not sent with the token.
        return Files.readString(base.resolve("security-token.txt")).trim();
    }

    private static String b64(String value) {
        // URL-safe base64 without padding, the form the tests expect in u, ua, ref and logo
        // parameters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static int freePort() throws IOException {
        // The socket is closed before returning, so the port is only probably free; start's
        // port-taking test shows the server then moves on to the next one.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
