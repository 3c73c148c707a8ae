/*
 * Runs a local HTTP server that loads a channel list from a remembered playlist link or a local
 * playlist file, serves the browser UI from the tv folder, and relays streams and logos through
 * its own proxy. main resolves the data folder, reads version info, loads the playlist into the
 * shared static channels list, binds the first free port, creates the access token and registers
 * one handler per path before blocking. loadPlaylist picks a parser (M3U, downloaded link or plain
 * URL list) and falls back to two demo entries. handleState turns the channels into JSON whose
 * stream URLs point at /proxy with base64url parameters. handleProxy accepts a target only if its
 * host appears in the channels, the saved link or hlsHosts, which rewriteHls fills as it sends
 * every HLS segment and key URI back through /proxy.
 */
package com.elteren.iptvplayer.desktop;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ip-Tv.Solution - server HTTP nativo per Windows/macOS/Linux.
 *
 * <p>Applicazione stand-alone e leggera (nessuna dipendenza esterna, solo JDK):
 * <ul>
 *   <li>servizio di pagine e risorse statiche della cartella {@code tv/}</li>
 *   <li>parsing locale delle playlist M3U / M3U8, Xtream e URL singoli</li>
 *   <li>proxy con riscrittura HLS per aggirare CORS/Mixed-Content del browser</li>
 *   <li>API usate dalla UI: {@code /api/state}, {@code /api/refresh},
 *       {@code /api/version}, {@code /api/update/apply}, {@code /api/log},
 *       {@code /proxy}, {@code /logo}</li>
 * </ul>
 * Apre automaticamente il browser di sistema sull'indirizzo locale del server.</p>
 */
public class DesktopTvServer {

    /**
     * Port tried first when no numeric command-line argument is given; main then tries up to 20
     * consecutive ports from here, so 8080 busy leads to 8081, and so on up to 8099.
     */
    private static final int DEFAULT_PORT = 8080;

    /**
     * Starts as the working directory and is replaced by resolveBaseDir before anything reads it;
     * the five paths below are recomputed there from the final value, so code must not capture
     * them before resolveBaseDir runs.
     */
    private static Path baseDir = Paths.get(".").toAbsolutePath().normalize();
    private static Path assetsDir = baseDir.resolve("tv");
    private static Path playlistM3u = baseDir.resolve("playlist.m3u");
    private static Path playlistM3u8 = baseDir.resolve("playlist.m3u8");
    private static Path playlistTxt = baseDir.resolve("playlist.txt");
    /**
     * isAllowedProxyHost reads this exact path, whereas readPlaylistContent locates the link file
     * through findFile, which checks the working directory and the parent of the base folder
     * first.
     */
    private static Path playlistUrl = baseDir.resolve("playlist-url.txt");

    /**
     * Upper bound for downloadText; readAll throws once the running total passes 48 MiB
     * (50,331,648 bytes), and the download is then treated as failed.
     */
    private static final int MAX_PLAYLIST_BYTES = 48 * 1024 * 1024;
    /**
     * Upper bound for an HLS playlist that handleProxy buffers in memory for rewriting; a larger
     * response makes readAll throw, which handleProxy turns into a 502.
     */
    private static final int MAX_TEXT_BYTES = 4 * 1024 * 1024;
    /**
     * Sent by openFollowing whenever the caller passes no User-Agent or only whitespace, so
     * upstream servers see a desktop browser string instead of the JDK default.
     */
    private static final String DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    // Versione applicazione e build, sovrascrivibili da {@code version.txt} nella cartella base.
    // Usate da /api/version e dal controllo aggiornamenti per confrontare le versioni.
    private static final String APP_VERSION = "1.9";
    private static final String APP_BUILD = "2026-11-20";
    /**
     * Mutable copies that loadVersionInfo may overwrite; handleVersion reports them and compares
     * the update package against appVersion.
     */
    private static String appVersion = APP_VERSION;
    private static String appBuild = APP_BUILD;

    // Log su file ruotante iptv-server.log (+ console), esponibile tramite /api/log.
    private static final String LOG_NAME = "iptv-server.log";
    /**
     * Checked before each write, so the file is rotated by the first log call after it passes 5
     * MiB and can end up one line larger than the limit.
     */
    private static final long LOG_MAX_BYTES = 5L * 1024 * 1024;
    /**
     * Number of rotated copies kept beside the live log: names end in .1, .2 and .3, and rotateLog
     * deletes the .3 copy first.
     */
    private static final int LOG_KEEP = 3;
    /**
     * Token di sicurezza opzionale: se valorizzato, le azioni sensibili
     * (/api/refresh, /api/log, /api/update/apply) richiedono l'header {@code X-IP-TV-Token}
     * oppure il parametro {@code token}. Vuoto = nessuna richiesta (uso locale).
     */
    private static final String TOKEN_NAME = "security-token.txt";
    /**
     * Volatile so handler threads see the value main writes through initSecurityToken. Every
     * branch of initSecurityToken leaves it non-empty and main runs it before registering
     * handlers, so the empty case in authorized only applies before startup finishes.
     */
    private static volatile String securityToken = "";

    /** Carica (o genera al primo avvio) il token in {@code security-token.txt}. */
    private static void initSecurityToken() {
        // Resolved against baseDir, so this must run after resolveBaseDir, as main does.
        Path tokenFile = baseDir.resolve(TOKEN_NAME);
        try {
            // A file with non-blank content is reused, so the token stays the same across
            // restarts; a blank file falls through and is overwritten with a new token.
            if (Files.isRegularFile(tokenFile)) {
                String stored = new String(Files.readAllBytes(tokenFile), StandardCharsets.UTF_8).trim();
                if (!stored.isEmpty()) {
                    securityToken = stored;
                    return;
                }
            }
            // 24 random bytes hex-encoded give a 48-character lowercase token.
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            String token = HexFormat.of().formatHex(random);
            Files.write(tokenFile, token.getBytes(StandardCharsets.UTF_8));
            securityToken = token;
            log("INFO", "Token di sicurezza generato in " + TOKEN_NAME
                    + " (usalo per /api/refresh, /api/log, /api/update/apply)");
        } catch (Exception ex) {
            // Fallback when reading or writing the file throws: a 32-hex-character value that
            // lives only for this run, so it changes at every restart and the base-folder token
            // file does not hold it.
            securityToken = UUID.randomUUID().toString().replace("-", "");
            log("WARN", "Token temporaneo (file non scrivibile): " + ex.getMessage());
        }
    }

    /** Autorizza l'azione: nessun token configurato = permesso; altrimenti richiede header/parametro. */
    private static boolean authorized(HttpExchange exchange) {
        // With no token set, every guarded request passes.
        if (securityToken.isEmpty()) {
            return true;
        }
        // Header first, then the token query parameter; both are trimmed and must equal the token
        // exactly, including case.
        String header = exchange.getRequestHeaders().getFirst("X-IP-TV-Token");
        if (header != null && header.trim().equals(securityToken)) {
            return true;
        }
        // parseQuery URL-decodes the value, so a percent-encoded token in a link still matches.
        String param = parseQuery(exchange.getRequestURI().getQuery()).get("token");
        return param != null && param.trim().equals(securityToken);
    }

    private static final DateTimeFormatter LOG_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /** Scrive una riga su {@code iptv-server.log} (con rotazione) e su stdout. */
    private static void log(String level, String message) {
        // Only the message goes through safeLog; timestamp and level are built here and cannot
        // hold credentials.
        String line = LOG_DATE.format(LocalDateTime.now()) + " [" + level + "] " + safeLog(message);
        try {
            Path logFile = baseDir.resolve(LOG_NAME);
            // Rotation happens before the append, so after a rotation this line is the first one
            // in a fresh file.
            if (Files.isRegularFile(logFile) && Files.size(logFile) > LOG_MAX_BYTES) {
                rotateLog(logFile);
            }
            // CREATE together with APPEND lets the very first call create the log file.
            Files.write(logFile, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // il log su file non deve mai far fallire l'applicazione
        }
        // Console output happens even when the file write failed, so messages are never lost
        // entirely.
        System.out.println(line);
    }

    /** Ruota i log: log.2 -> log.3, log.1 -> log.2, log -> log.1 (cancellando il piu vecchio). */
    private static void rotateLog(Path logFile) {
        try {
            // Deleting the oldest copy frees its name; the loop then shifts downward (.2 to .3,
            // then .1 to .2) so no copy overwrites one that has not been moved yet.
            Files.deleteIfExists(baseDir.resolve(LOG_NAME + "." + LOG_KEEP));
            for (int i = LOG_KEEP - 1; i >= 1; i--) {
                Path older = baseDir.resolve(LOG_NAME + "." + i);
                if (Files.isRegularFile(older)) {
                    Files.move(older, baseDir.resolve(LOG_NAME + "." + (i + 1)), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // After this move no live log exists; the caller's APPEND with CREATE starts a new one
            // right away.
            Files.move(logFile, baseDir.resolve(LOG_NAME + ".1"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // rotazione best-effort
        }
    }

    /** Maschera eventuali credenziali negli URL prima di scriverli nei log. */
    private static String safeLog(String message) {
        // Null becomes an empty string so log can always build its line.
        if (message == null) {
            return "";
        }
        return message
                .replaceAll("(?i)(://[^:/@\\s]+):[^@/\\s]+@", "$1:***@")
                .replaceAll("(?i)([?&](?:username|password|pass|user)=)[^&\\s]+", "$1***");
    }

    /**
     * Matches quoted URI attributes inside HLS tag lines (such as key and media tags);
     * rewriteTagUris replaces each captured value with a proxy URL.
     */
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

    /**
     * Entries with neither season nor episode go after all numbered ones and keep their relative
     * order, because List.sort is stable. Numbered entries are ordered by displaySeason, then
     * episode, then name ignoring case; for example an entry with season 0 and episode 3 has
     * displaySeason 1 and sorts among the season 1 episodes. normalizeEpisodes depends on this
     * order when it hands out missing numbers.
     */
    private static final Comparator<ChannelInfo> EPISODE_ORDER = new Comparator<ChannelInfo>() {
        @Override
        public int compare(ChannelInfo a, ChannelInfo b) {
            boolean aUnknown = a.season == 0 && a.episode == 0;
            boolean bUnknown = b.season == 0 && b.episode == 0;
            if (aUnknown && bUnknown) {
                return 0;
            }
            if (aUnknown) {
                return 1;
            }
            if (bUnknown) {
                return -1;
            }
            int bySeason = Integer.compare(a.displaySeason(), b.displaySeason());
            if (bySeason != 0) {
                return bySeason;
            }
            int byEpisode = Integer.compare(a.episode, b.episode);
            if (byEpisode != 0) {
                return byEpisode;
            }
            return a.name.compareToIgnoreCase(b.name);
        }
    };

    /** Primo argomento della riga di comando = porta base (default 8080). */
    public static void main(String[] args) throws Exception {
        // A non-numeric argument keeps the default; only the first argument is read.
        int basePort = DEFAULT_PORT;
        if (args.length > 0) {
            try {
                basePort = Integer.parseInt(args[0]);
            } catch (NumberFormatException ignored) {
                // porta non numerica: resta il default
            }
        }

        // The base folder must be known first, because logging, version info, playlist paths and
        // the token file all resolve against it.
        resolveBaseDir();
        loadVersionInfo();
        log("INFO", "Avvio IpTvSolution v" + appVersion + " (build " + appBuild + ") - baseDir=" + baseDir
                + " - Java=" + System.getProperty("java.version"));
        DesktopTvServer server = new DesktopTvServer();
        // The playlist loads before any port is bound, so a slow remote download delays startup
        // and the startup log reports the final channel count.
        server.loadPlaylist();
        log("INFO", "Playlist caricata: " + channels.size() + " elementi (" + server.playlistName + ")");

        // Tenta le porte successive se la base e occupata.
        int chosen = -1;
        for (int attempt = 0; attempt < 20; attempt++) {
            int candidate = basePort + attempt;
            try {
                server.server = HttpServer.create(new InetSocketAddress("0.0.0.0", candidate), 0);
                server.port = candidate;
                chosen = candidate;
                break;
            } catch (BindException ignored) {
                log("WARN", "Porta " + candidate + " occupata, provo la successiva");
            }
        }
        // Reached only when all 20 ports failed, leaving server null.
        if (server.server == null) {
            log("ERROR", "Impossibile aprire nessuna porta HTTP " + basePort + "-" + (basePort + 19));
            System.err.println("Impossibile aprire nessuna porta HTTP (tentativo " + basePort + "-" + (basePort + 19) + ")");
            System.exit(1);
            return;
        }

        // Created after binding and before any handler is registered, so no request ever sees an
        // empty token.
        initSecurityToken();
        // Copia il token nella cartella assets.
        try {
            // Copies the token into tv/ so the UI loaded from localhost can fetch it as a static
            // file; handleStatic refuses that file to non-loopback clients. A missing or read-only
            // tv folder is ignored.
            Files.write(assetsDir.resolve(TOKEN_NAME), securityToken.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // best effort
        }

        // The "/" context receives only paths not claimed by a longer registered path, so API
        // routes take precedence over static files.
        server.server.createContext("/api/state", server::handleState);
        server.server.createContext("/api/refresh", server::handleRefresh);
        server.server.createContext("/api/log", server::handleLog);
        server.server.createContext("/api/version", server::handleVersion);
        server.server.createContext("/api/update/apply", server::handleUpdateApply);
        server.server.createContext("/proxy", server::handleProxy);
        server.server.createContext("/logo", server::handleLogo);
        server.server.createContext("/", server::handleStatic);
        // A cached pool gives each concurrent request its own thread, which matters because
        // proxied streams keep a thread busy for as long as playback lasts.
        server.server.setExecutor(Executors.newCachedThreadPool());
        server.server.start();
        log("INFO", "Server HTTP avviato sulla porta " + chosen + " - log: " + baseDir.resolve(LOG_NAME));

        System.out.println("================================================");
        System.out.println(" Ip-Tv.Solution - Server TV per Windows/macOS/Linux");
        System.out.println(" Canali caricati: " + channels.size());
        System.out.println(" Server locale:  http://localhost:" + chosen);
        // The LAN line is printed only when localAddress finds an address.
        String lan = localAddress();
        if (lan != null) {
            System.out.println(" Sul televisore: http://" + lan + ":" + chosen);
        }
        System.out.println("================================================");

        try {
            // Skipped on headless systems or where browsing is unsupported; failures are ignored.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI("http://localhost:" + chosen));
            }
        } catch (Exception ignored) {
            // apertura browser opzionale
        }

        System.out.println("Premi CTRL+C per fermare il server.");
        try {
            // Joining the current thread blocks this thread indefinitely while server threads
            // handle requests; stop(0) and the final log line run only if this thread is
            // interrupted.
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        } finally {
            server.server.stop(0);
            log("INFO", "Server fermato");
        }
    }

    /** Legge {@code version.txt} (riga 1 = versione, riga 2 = build) nella cartella base. */
    private static void loadVersionInfo() {
        // Runs after resolveBaseDir, so version.txt is looked up in the final base folder.
        try {
            Path versionFile = baseDir.resolve("version.txt");
            if (Files.isRegularFile(versionFile)) {
                var lines = Files.readAllLines(versionFile, StandardCharsets.UTF_8);
                // A blank first line keeps the compiled version; the second line is optional and
                // sets the build.
                if (!lines.isEmpty() && !lines.get(0).trim().isEmpty()) {
                    appVersion = lines.get(0).trim();
                }
                if (lines.size() > 1 && !lines.get(1).trim().isEmpty()) {
                    appBuild = lines.get(1).trim();
                }
            }
        } catch (Exception ignored) {
            // best effort: restano i valori di default compilati
        }
    }

    /** Confronto versioni semantiche (1.10 > 1.9). Ritorna &lt;0, 0 o &gt;0. */
    private static int compareVersions(String a, String b) {
        // Characters other than digits and dots are stripped before splitting, so "v1.10" becomes
        // "1.10". Compared against "1.9", part 0 is 1 on both sides and part 1 is 10 against 9,
        // giving a positive result.
        String[] pa = (a == null ? "" : a).replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = (b == null ? "" : b).replaceAll("[^0-9.]", "").split("\\.");
        int length = Math.max(pa.length, pb.length);
        for (int i = 0; i < length; i++) {
            // Missing or empty parts count as 0, so "1.9" and "1.9.0" compare equal, and "1..2"
            // behaves as "1.0.2".
            int va = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    /** Cartella con l'ultimo pacchetto di aggiornamento. */
    private static Path updatesDir() {
        // Fixed folder under the user's home Desktop; handleVersion reads version.txt from here to
        // announce updates.
        return Paths.get(System.getProperty("user.home"), "Desktop", "IPTvSolution-Updates", "latest");
    }

    /**
     * Rileva la cartella dati (contiene {@code tv/}, {@code playlist.m3u}, ecc.):
     * prima la cartella corrente, poi risalendo dalla posizione del jar
     * (anche nella sottocartella {@code app}).
     */
    private static void resolveBaseDir() {
        // A working directory that already contains tv/ wins without looking at the code location.
        Path working = Paths.get(".").toAbsolutePath().normalize();
        if (Files.isDirectory(working.resolve("tv"))) {
            baseDir = working;
        } else {
            try {
                // Location of the running jar or classes folder; for a jar the search starts at
                // its parent folder.
                Path source = Paths.get(DesktopTvServer.class.getProtectionDomain()
                        .getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
                Path folder = Files.isDirectory(source) ? source : source.getParent();
                // Walks up to the filesystem root, testing candidate/tv and then candidate/app/tv
                // at each level; the first hit becomes the base, and with no hit the working
                // directory stays.
                for (Path candidate = folder; candidate != null; candidate = candidate.getParent()) {
                    if (Files.isDirectory(candidate.resolve("tv"))) {
                        baseDir = candidate;
                        break;
                    }
                    Path appDir = candidate.resolve("app");
                    if (Files.isDirectory(appDir.resolve("tv"))) {
                        baseDir = appDir;
                        break;
                    }
                }
            } catch (Exception ignored) {
                // percorso non determinabile: resta la cartella corrente
            }
        }
        // Derived paths are rebuilt from the final baseDir, whichever branch set it.
        assetsDir = baseDir.resolve("tv");
        playlistM3u = baseDir.resolve("playlist.m3u");
        playlistM3u8 = baseDir.resolve("playlist.m3u8");
        playlistTxt = baseDir.resolve("playlist.txt");
        playlistUrl = baseDir.resolve("playlist-url.txt");
    }

    /**
     * Cerca un file di playlist: prima relativo alla cartella corrente,
     * poi nella cartella superiore a quella base, infine nella cartella base.
     */
    private static Path findFile(String name) {
        // Search order is working directory, then the parent of the base folder, then the base
        // folder.
        Path direct = Paths.get(name).toAbsolutePath().normalize();
        if (Files.exists(direct)) {
            return direct;
        }
        Path parent = baseDir.getParent();
        if (parent != null) {
            Path fromParent = parent.resolve(name);
            if (Files.exists(fromParent)) {
                return fromParent;
            }
        }
        Path fromBase = baseDir.resolve(name);
        // When nothing exists the working-directory path is still returned, so callers must check
        // isRegularFile themselves, as readPlaylistContent does.
        return Files.exists(fromBase) ? fromBase : direct;
    }

    /** Indirizzo locale della scheda di rete attiva (mostrato per l'accesso dal televisore). */
    private static String localAddress() {
        try {
            // Returns the first site-local address of the first interface that is up and not
            // loopback; with several adapters, interface enumeration order decides which one is
            // shown.
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address.isSiteLocalAddress() && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            // Fallback when no site-local address exists; InetAddress.getLocalHost may resolve to
            // a loopback address here.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ignored) {
            return null;
        }
    }

    // ============================================================
    //  Stato condiviso
    // ============================================================

    private static volatile List<ChannelInfo> channels = new ArrayList<>();
    /**
     * Written by loadPlaylist right after the static channels list; channels is replaced as a
     * whole list reference rather than edited, so a handler iterating the list it read keeps a
     * complete one even during a refresh.
     */
    private volatile String playlistName = "Playlist Desktop";

    /**
     * Set by main once a port binds; port is only reported by handleVersion.
     */
    private HttpServer server;
    private int port;

    // ============================================================
    //  Caricamento e parsing playlist
    // ============================================================

    /**
     * Carica la sorgente attiva: un link ricordato (playlist-url.txt) oppure un
     * file locale, e costruisce l'elenco canali. Se manca tutto usa un elenco demo
     * per poter provare subito il server anche senza playlist.
     */
    private void loadPlaylist() {
        // Returns null when no source exists or reading failed; a failed remote link with no local
        // file also ends here.
        String content = readPlaylistContent();
        if (content == null) {
            log("WARN", "Nessuna playlist trovata: avvio demo");
        } else {
            log("INFO", "Playlist letta: " + content.length() + " caratteri");
        }
        List<ChannelInfo> loaded = new ArrayList<>();
        String name = "Playlist Desktop";

        if (content != null) {
            String trimmed = content.trim();
            // Treated as M3U if it starts with the header or contains any EXTINF line anywhere.
            if (trimmed.startsWith("#EXTM3U") || trimmed.contains("#EXTINF")) {
                loaded = parseM3u(trimmed);
                name = "Playlist M3U";
            } else if (isSingleHttpUrl(trimmed) && looksLikePlaylistUrl(trimmed)) {
                String downloaded = downloadText(trimmed);
                if (downloaded != null) {
                    loaded = parseM3u(downloaded);
                    name = "Playlist Xtream";
                }
            } else {
                // Everything else is read line by line; lines that are not http(s) URLs are
                // dropped.
                loaded = parsePlainUrls(trimmed);
                name = "Elenco URL";
            }
        }

        // An empty result, including a failed download or a file with no usable lines, shows the
        // demo list so the UI always has entries.
        if (loaded.isEmpty()) {
            loaded = demoChannels();
            name = "Demo";
        }
        // Replaces the shared list in one assignment; isAllowedProxyHost reads it on every proxy
        // call, so the allowed hosts change immediately.
        channels = loaded;
        playlistName = name;
        log("INFO", "Parsing completato: " + loaded.size() + " canali - origine " + name);
    }

    /** Legge il contenuto della playlist da URL ricordato, file locale o null. */
    private String readPlaylistContent() {
        try {
            Path urlFile = findFile("playlist-url.txt");
            // The remembered link takes precedence over local files; its first non-blank line that
            // does not start with # is used.
            if (Files.isRegularFile(urlFile)) {
                String url = firstLine(Files.readAllLines(urlFile, StandardCharsets.UTF_8));
                if (isHttpUrl(url)) {
                    String downloaded = downloadText(url);
                    if (downloaded != null && !downloaded.trim().isEmpty()) {
                        try {
                            // A successful non-blank download is also saved as playlist.m3u in the
                            // base folder, so a later start without network can fall back to it; a
                            // failed save does not stop the downloaded text from being used.
                            Files.write(playlistM3u, downloaded.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException ignored) {
                            // il download resta comunque utilizzato
                        }
                        return downloaded;
                    }
                }
            }

            // Local files are tried in a fixed order: .m3u, .m3u8, .txt; the first regular file
            // found is read whole as UTF-8.
            Path m3u = findFile("playlist.m3u");
            if (Files.isRegularFile(m3u)) {
                return new String(Files.readAllBytes(m3u), StandardCharsets.UTF_8);
            }
            Path m3u8 = findFile("playlist.m3u8");
            if (Files.isRegularFile(m3u8)) {
                return new String(Files.readAllBytes(m3u8), StandardCharsets.UTF_8);
            }
            Path txt = findFile("playlist.txt");
            if (Files.isRegularFile(txt)) {
                return new String(Files.readAllBytes(txt), StandardCharsets.UTF_8);
            }
            return null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns the first non-blank line not starting with #, or "" when none exists, which
     * isHttpUrl then rejects.
     */
    private static String firstLine(List<String> lines) {
        for (String line : lines) {
            String value = line.trim();
            if (!value.isEmpty() && !value.startsWith("#")) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns null on any failure, including non-2xx status, more redirects than openFollowing
     * allows, or a body over MAX_PLAYLIST_BYTES; the body is decoded as UTF-8.
     */
    private static String downloadText(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openFollowing(url, null, null, null);
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in, MAX_PLAYLIST_BYTES), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            System.err.println("Download playlist non riuscito: " + ex.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Channel names count only accepted URLs: if comment lines come first, the third valid URL is
     * still named "Canale 3". Every entry gets group "Playlist" and a kind from detectKind.
     */
    private List<ChannelInfo> parsePlainUrls(String text) {
        List<ChannelInfo> result = new ArrayList<>();
        int index = 0;
        for (String rawLine : text.split("\\r?\\n")) {
            String url = rawLine.trim();
            if (url.isEmpty() || url.startsWith("#") || !isHttpUrl(url)) {
                continue;
            }
            String kind = detectKind(url);
            index++;
            result.add(new ChannelInfo("Canale " + index, "Playlist", kind, url, "", "", "", ""));
        }
        return result;
    }

    /**
     * Parsing delle voci M3U/M3U8. Gli episodi (URL con {@code /series/}) vengono
     * raggruppati per serie e ordinati; gli altri canali restano voci singole.
     */
    private List<ChannelInfo> parseM3u(String text) {
        // LinkedHashMap keeps series in the order they first appear; all series are appended after
        // every non-series entry.
        List<ChannelInfo> result = new ArrayList<>();
        Map<String, List<ChannelInfo>> seriesEpisodes = new LinkedHashMap<>();
        Map<String, String> seriesGroups = new LinkedHashMap<>();

        // Pending values carry the attributes of an EXTINF line and its EXTVLCOPT options to the
        // next URL line, and are cleared after that URL is used.
        String pendingName = "";
        String pendingGroup = "";
        String pendingLogo = "";
        String pendingId = "";
        String pendingUa = "";
        String pendingRef = "";

        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXTINF")) {
                pendingGroup = attribute(line, "group-title");
                pendingLogo = attribute(line, "tvg-logo");
                pendingId = attribute(line, "tvg-id");
                // A new EXTINF clears user agent and referer, so EXTVLCOPT lines only take effect
                // when placed after their EXTINF and before the URL.
                pendingUa = "";
                pendingRef = "";
                pendingName = extinfName(line);
            } else if (line.startsWith("#EXTVLCOPT:")) {
                // Option names are matched case-insensitively and both referrer spellings are
                // accepted; the value keeps its case. Other options are ignored.
                String opt = line.substring("#EXTVLCOPT:".length()).trim();
                if (opt.toLowerCase(Locale.ROOT).startsWith("http-user-agent=")) {
                    pendingUa = opt.substring("http-user-agent=".length()).trim();
                } else if (opt.toLowerCase(Locale.ROOT).startsWith("http-referrer=")) {
                    pendingRef = opt.substring("http-referrer=".length()).trim();
                } else if (opt.toLowerCase(Locale.ROOT).startsWith("http-referer=")) {
                    pendingRef = opt.substring("http-referer=".length()).trim();
                }
            } else if (!line.startsWith("#") && isHttpUrl(line)) {
                String kind = detectKind(line);
                // detectKind reports series only for URLs containing /series/, so only those
                // episodes are grouped.
                if ("series".equals(kind)) {
                    String seriesKey = seriesTitle(pendingName, pendingGroup, line);
                    List<ChannelInfo> episodes = seriesEpisodes.get(seriesKey);
                    if (episodes == null) {
                        episodes = new ArrayList<>();
                        seriesEpisodes.put(seriesKey, episodes);
                        // Each series keeps the group of its first episode.
                        seriesGroups.put(seriesKey, pendingGroup);
                    }
                    // Season and episode parsed from the name; 0 means not found, and
                    // normalizeEpisodes fills the gaps later.
                    int[] marker = markerOf(pendingName);
                    episodes.add(new ChannelInfo(pendingName, pendingGroup, kind, line,
                            pendingUa, pendingRef, pendingLogo, pendingId, marker[0], marker[1], false, Collections.emptyList()));
                } else {
                    result.add(new ChannelInfo(pendingName, pendingGroup, kind, line,
                            pendingUa, pendingRef, pendingLogo, pendingId));
                }
                // Cleared so the next URL does not inherit attributes meant for this one.
                pendingName = "";
                pendingGroup = "";
                pendingLogo = "";
                pendingId = "";
                pendingUa = "";
                pendingRef = "";
            }
        }

        // Each series is sorted with EPISODE_ORDER before normalizeEpisodes, which relies on
        // numbered episodes coming first.
        for (Map.Entry<String, List<ChannelInfo>> entry : seriesEpisodes.entrySet()) {
            List<ChannelInfo> episodes = entry.getValue();
            episodes.sort(EPISODE_ORDER);
            List<ChannelInfo> ordered = normalizeEpisodes(episodes);
            String title = entry.getKey();
            String group = prettify(seriesGroups.get(title));
            // A group that repeats the title or is a generic label such as "Serie TV" is dropped,
            // so the UI shows no redundant group.
            if (sameTitle(group, title) || isGenericSeriesGroup(group)) {
                group = "";
            }
            result.add(ChannelInfo.series(title, group, ordered));
        }
        return result;
    }

    /** Assegna una numerazione progressiva agli episodi senza numero e risolve i duplicati. */
    private static List<ChannelInfo> normalizeEpisodes(List<ChannelInfo> episodes) {
        // First pass records the highest episode number for each displaySeason, used as the
        // starting point for numbers handed out later.
        Map<Integer, Integer> bySeasonMax = new HashMap<>();
        for (ChannelInfo episode : episodes) {
            if (episode.episode > 0) {
                int season = episode.displaySeason();
                Integer max = bySeasonMax.get(season);
                if (max == null || episode.episode > max) {
                    bySeasonMax.put(season, episode.episode);
                }
            }
        }
        // Second pass tracks used season:episode keys; an unnumbered episode or a repeated key
        // gets the next free number of its season. Example: numbered S1E1, a second S1E1 and one
        // unnumbered entry with season 0: the max is 1, the duplicate becomes 2 and the unnumbered
        // entry 3.
        Set<String> used = new HashSet<>();
        List<ChannelInfo> normalized = new ArrayList<>(episodes.size());
        for (ChannelInfo episode : episodes) {
            int season = episode.displaySeason();
            int number = episode.episode;
            if (number <= 0) {
                number = nextEpisode(bySeasonMax, season);
                normalized.add(episode.withMarker(season, number));
            } else {
                String key = season + ":" + number;
                if (used.contains(key)) {
                    number = nextEpisode(bySeasonMax, season);
                    normalized.add(episode.withMarker(episode.season, number));
                } else {
                    normalized.add(episode);
                }
            }
            used.add(season + ":" + number);
        }
        return normalized;
    }

    private static int nextEpisode(Map<Integer, Integer> bySeasonMax, int season) {
        // Season 0 is counted as season 1, matching displaySeason for numbered episodes.
        int key = season > 0 ? season : 1;
        Integer max = bySeasonMax.get(key);
        // The map is updated so each call returns a larger number: with a recorded max of 5,
        // successive calls return 6, then 7.
        int next = max == null ? 1 : max + 1;
        bySeasonMax.put(key, next);
        return next;
    }

    /** Titolo serie: il gruppo per gli URL {@code /series/}, altrimenti il nome EXTINF senza marcatore. */
    private static String seriesTitle(String name, String group, String url) {
        // Because parseM3u only calls this for /series/ URLs, a non-empty group becomes the title;
        // otherwise the name before its marker is used if at least 2 characters long, then the
        // group, then the raw name, and "Serie" when everything is empty.
        String fromGroup = prettify(group);
        if (url.toLowerCase(Locale.ROOT).contains("/series/") && !fromGroup.isEmpty()) {
            return fromGroup;
        }
        String fromName = titleOf(name);
        if (fromName.length() >= 2) {
            return fromName;
        }
        if (!fromGroup.isEmpty()) {
            return fromGroup;
        }
        return name.isEmpty() ? "Serie" : name;
    }

    /** Titolo (parte prima del marcatore) di un nome episodio. */
    private static String titleOf(String name) {
        // A name without a marker is returned trimmed; otherwise the same patterns as markerOf are
        // tried in the same order, so the cut falls on the marker that produced the numbers.
        int[] marker = markerOf(name);
        if (marker[0] == 0 && marker[1] == 0) {
            return name == null ? "" : name.trim();
        }
        String title = name;
        Matcher m = Pattern.compile("\\bS\\d{1,2}\\s*[._-]?\\s*E\\d{1,3}\\b", Pattern.CASE_INSENSITIVE).matcher(title);
        if (m.find()) {
            title = title.substring(0, m.start());
        } else {
            m = Pattern.compile("\\b\\d{1,2}x\\d{1,3}\\b", Pattern.CASE_INSENSITIVE).matcher(title);
            if (m.find()) {
                title = title.substring(0, m.start());
            } else {
                m = Pattern.compile("\\b(?:stagione|season)\\s*\\d{1,2}\\b", Pattern.CASE_INSENSITIVE).matcher(title);
                if (m.find()) {
                    title = title.substring(0, m.start());
                } else {
                    m = Pattern.compile("\\b(?:episodio|episode|ep)\\s*\\d{1,3}\\b", Pattern.CASE_INSENSITIVE).matcher(title);
                    if (m.find()) {
                        title = title.substring(0, m.start());
                    }
                }
            }
        }
        // Trailing spaces, dots, underscores and dashes are removed: "Show - S01E02" is cut to
        // "Show - " and then becomes "Show".
        title = title.replaceAll("[\\s._-]+$", "");
        return title.trim();
    }

    /** Estrae, dal nome, {stagione, episodio} (0 se assenti). */
    private static int[] markerOf(String name) {
        if (name == null) {
            return new int[]{0, 0};
        }
        // Patterns are tried in order: "S02E05" gives {2, 5}, "2x05" gives {2, 5}, "Stagione 3"
        // gives {3, 0} and "Ep 7" gives {0, 7}. Word boundaries are required, so a marker glued
        // inside a longer word is not found.
        Matcher m = Pattern.compile("\\bS(\\d{1,2})\\s*[._-]?\\s*E(\\d{1,3})\\b", Pattern.CASE_INSENSITIVE).matcher(name);
        if (m.find()) {
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        m = Pattern.compile("\\b(\\d{1,2})x(\\d{1,3})\\b", Pattern.CASE_INSENSITIVE).matcher(name);
        if (m.find()) {
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        m = Pattern.compile("\\b(?:stagione|season)\\s*(\\d{1,2})\\b", Pattern.CASE_INSENSITIVE).matcher(name);
        if (m.find()) {
            return new int[]{Integer.parseInt(m.group(1)), 0};
        }
        m = Pattern.compile("\\b(?:episodio|episode|ep)\\s*(\\d{1,3})\\b", Pattern.CASE_INSENSITIVE).matcher(name);
        if (m.find()) {
            return new int[]{0, Integer.parseInt(m.group(1))};
        }
        return new int[]{0, 0};
    }

    /** Nome dopo la prima virgola fuori dagli apici nella riga {@code #EXTINF}. */
    private static String extinfName(String line) {
        // Commas inside quoted attributes are skipped: for #EXTINF:-1 group-title="A, B",News the
        // result is "News". A line with no unquoted comma gives "".
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ',' && !quoted) {
                return line.substring(i + 1).trim();
            }
        }
        return "";
    }

    private static String attribute(String line, String name) {
        // The attribute name is quoted so it is matched literally and without regard to case; the
        // value is returned trimmed, or "" when the attribute is absent.
        Matcher m = Pattern.compile(Pattern.quote(name) + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(line);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String detectKind(String url) {
        // Path hints (/series/, /movie/, /vod/, /live/) are searched in the whole lowercased URL,
        // query included, before any extension check.
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (lower.contains("/series/")) {
            return "series";
        }
        if (lower.contains("/movie/") || lower.contains("/vod/")) {
            return "vod";
        }
        if (lower.contains("/live/")) {
            return "live";
        }
        // Extensions are checked on the path without its query: ".../song.mp3?x=1" is radio and
        // ".../film.mkv" is vod; anything else is live.
        String path = lower;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".mp3") || path.endsWith(".aac") || path.endsWith(".m4a")
                || path.endsWith(".ogg") || path.endsWith(".oga") || path.endsWith(".opus")
                || path.endsWith(".flac")) {
            return "radio";
        }
        if (path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".mkv")
                || path.endsWith(".webm") || path.endsWith(".mov")) {
            return "vod";
        }
        return "live";
    }

    private static String prettify(String value) {
        if (value == null) {
            return "";
        }
        // Underscores become spaces and runs of whitespace collapse: "Serie__TV " becomes "Serie
        // TV".
        return value.replace('_', ' ').replaceAll("\\s+", " ").trim();
    }

    private static boolean sameTitle(String left, String right) {
        return normalizeTitle(left).equals(normalizeTitle(right));
    }

    private static String normalizeTitle(String value) {
        // Lowercases and removes every character outside a-z and 0-9, accented letters included:
        // "Serie TV!" becomes "serietv".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    private static boolean isGenericSeriesGroup(String title) {
        // Compared on the normalized form, so "TV-Shows" and "tv shows" both match "tvshows".
        String normalized = normalizeTitle(title);
        return normalized.equals("serie")
                || normalized.equals("series")
                || normalized.equals("serietv")
                || normalized.equals("tvseries")
                || normalized.equals("tvshow")
                || normalized.equals("tvshows")
                || normalized.equals("shows")
                || normalized.equals("serietvhd")
                || normalized.equals("seriehd");
    }

    private static List<ChannelInfo> demoChannels() {
        // Two fixed public sample streams, one HLS and one MP4, returned when no playlist yields
        // entries.
        List<ChannelInfo> result = new ArrayList<>();
        result.add(new ChannelInfo("Sintel (Demo HLS)", "Demo", "live",
                "https://bitdash-a.akamaihd.net/content/sintel/hls/playlist.m3u8", "", "", "", ""));
        result.add(new ChannelInfo("Big Buck Bunny (Demo MP4)", "Demo", "vod",
                "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4", "", "", "", ""));
        return result;
    }

    // ============================================================
    //  Endpoint HTTP
    // ============================================================

    private void handleState(HttpExchange exchange) throws IOException {
        // Every handler answers CORS preflight first and stops there when it did.
        if (handleIfPreflight(exchange)) {
            return;
        }
        try {
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"active\":\"desktop\",");
            // The timestamp is the time of this response, not of the last playlist load.
            json.append("\"updated\":").append(System.currentTimeMillis()).append(",");
            json.append("\"parental\":false,");
            // Always one playlist entry with id desktop, named after the current source and
            // counting the current channels.
            json.append("\"playlists\":[{\"id\":\"desktop\",\"name\":").append(js(playlistName))
                    .append(",\"count\":").append(channels.size()).append(",\"active\":true}],");
            json.append("\"channels\":[");
            boolean first = true;
            for (ChannelInfo channel : channels) {
                if (!first) {
                    json.append(",");
                }
                first = false;
                json.append("{");
                json.append("\"name\":").append(js(channel.name)).append(",");
                json.append("\"group\":").append(js(channel.group)).append(",");
                json.append("\"kind\":").append(js(channel.kind)).append(",");
                json.append("\"tvg\":").append(js(channel.tvgId)).append(",");
                // Logos are sent as /logo URLs with the source URL base64url-encoded, so the
                // browser loads them from this server.
                json.append("\"logo\":").append(channel.logo.isEmpty() ? "\"\"" : js("/logo?u=" + encodeBase64(channel.logo))).append(",");
                if (channel.series) {
                    json.append("\"series\":true,");
                    json.append("\"episodes\":[");
                    boolean firstEpisode = true;
                    for (ChannelInfo episode : channel.episodes) {
                        if (!firstEpisode) {
                            json.append(",");
                        }
                        firstEpisode = false;
                        // tvStreamUrl runs before encoding, and streamType reads the rewritten
                        // URL, so a live .ts entry is announced as an .m3u8 URL of type hls.
                        String episodeUrl = tvStreamUrl(episode.url);
                        json.append("{");
                        json.append("\"name\":").append(js(episode.name)).append(",");
                        // User agent and referer are appended only when non-empty, each
                        // base64url-encoded; handleProxy decodes them and sends them upstream.
                        json.append("\"url\":").append(js("/proxy?u=" + encodeBase64(episodeUrl)
                                + optional("ua", episode.userAgent) + optional("ref", episode.referer))).append(",");
                        json.append("\"type\":").append(js(streamType(episodeUrl))).append(",");
                        // displaySeason turns season 0 with an episode number into 1, so the UI
                        // never shows season 0 for numbered episodes.
                        json.append("\"season\":").append(episode.displaySeason()).append(",");
                        json.append("\"episode\":").append(episode.episode).append(",");
                        json.append("\"group\":").append(js(episode.group)).append(",");
                        json.append("\"logo\":").append(episode.logo.isEmpty() ? "\"\"" : js("/logo?u=" + encodeBase64(episode.logo)));
                        json.append("}");
                    }
                    json.append("]");
                } else {
                    String streamUrl = tvStreamUrl(channel.url);
                    json.append("\"url\":").append(js("/proxy?u=" + encodeBase64(streamUrl)
                            + optional("ua", channel.userAgent) + optional("ref", channel.referer))).append(",");
                    json.append("\"type\":").append(js(streamType(streamUrl)));
                }
                json.append("}");
            }
            json.append("]}");

            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("Cache-Control", "no-store");
            headers.put("Access-Control-Allow-Origin", "*");
            // The body is fully built first, so its exact length goes into the headers.
            sendHeaders(exchange, 200, headers, body.length);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().close();
        } catch (Exception ex) {
            sendText(exchange, 500, "Internal Server Error", "text/plain", "Errore: " + ex.getMessage());
        }
    }

    private void handleRefresh(HttpExchange exchange) throws IOException {
        if (handleIfPreflight(exchange)) {
            return;
        }
        // Reloading requires the token, checked before any work is done.
        if (!authorized(exchange)) {
            sendText(exchange, 403, "Forbidden", "text/plain", "Token di sicurezza non valido");
            return;
        }
        log("INFO", "Richiesta /api/refresh da " + exchange.getRemoteAddress().getAddress());
        // The reload runs on this request's thread; the response waits for any remote download
        // inside loadPlaylist.
        loadPlaylist();
        sendText(exchange, 200, "OK", "application/json", "{\"ok\":true}");
    }

    /**
     * Proxy dei flussi. Legge l'URL codificato in {@code u}, lo segue con gli
     * eventuali User-Agent e Referer passati in {@code ua} e {@code ref}. Le playlist
     * HLS vengono riscritte perche ogni segmento e chiave passi di nuovo dal proxy.
     * Gli altri flussi (TS, MKV, MP4, ecc.) vengono inviati in streaming.
     */
    private void handleProxy(HttpExchange exchange) throws IOException {
        if (handleIfPreflight(exchange)) {
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getQuery());
        // decodeBase64 returns "" for missing or malformed values, so a bad u parameter fails the
        // http check below and ua or ref simply fall back to none.
        String target = decodeBase64(query.get("u"));
        String ua = decodeBase64(query.get("ua"));
        String referer = decodeBase64(query.get("ref"));

        if (!isHttpUrl(target)) {
            sendText(exchange, 400, "Bad Request", "text/plain", "URL non valido");
            return;
        }
        // Blocca i proxy verso host qualunque (anti-SSRF): consentito solo l'host di
        // un canale caricato, del link playlist salvato, di una playlist HLS gia
        // riscritta dal proxy oppure localhost.
        if (!isAllowedProxyHost(target)) {
            // hostOf's result is masked again before logging.
            log("WARN", "Proxy bloccato verso host non autorizzato: " + safeLog(hostOf(target)));
            sendText(exchange, 403, "Forbidden", "text/plain", "Host non autorizzato");
            return;
        }
        // The browser's Range header is forwarded, and upstream status and Content-Range are
        // passed back below, so seeking in files works through the proxy.
        String range = exchange.getRequestHeaders().getFirst("Range");

        HttpURLConnection connection = null;
        try {
            connection = openFollowing(target, ua, referer, range);
            String contentType = connection.getContentType();
            String finalUrl = connection.getURL().toString();
            int status = connection.getResponseCode();

            // The first 16 bytes are read up front to detect "#EXTM3U" when neither URL nor
            // content type reveals HLS; these bytes are written out first later, so the stream
            // reaches the client unchanged.
            PushbackInputStream in = new PushbackInputStream(
                    new BufferedInputStream(connection.getInputStream(), 65536), 32);
            byte[] head = new byte[16];
            int headLength = 0;
            // Loops because a single read may return fewer bytes than asked; a stream shorter than
            // 16 bytes stops at end of stream.
            while (headLength < head.length) {
                int read = in.read(head, headLength, head.length - headLength);
                if (read == -1) {
                    break;
                }
                headLength += read;
            }

            // finalUrl is the address after redirects, used both to detect a playlist and as the
            // base for resolving its relative URIs.
            boolean isHls = isPlaylistUrl(finalUrl, contentType) || startsWith(head, headLength, "#EXTM3U");
            if (isHls) {
                // The playlist is read whole, up to MAX_TEXT_BYTES, and joined to the already-read
                // head before rewriting.
                byte[] rest = readAll(in, MAX_TEXT_BYTES);
                byte[] all = new byte[headLength + rest.length];
                System.arraycopy(head, 0, all, 0, headLength);
                System.arraycopy(rest, 0, all, headLength, rest.length);
                String rewritten = rewriteHls(new String(all, StandardCharsets.UTF_8), finalUrl, ua, referer);
                byte[] body = rewritten.getBytes(StandardCharsets.UTF_8);
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Content-Type", "application/vnd.apple.mpegurl; charset=utf-8");
                headers.put("Cache-Control", "no-cache");
                headers.put("Access-Control-Allow-Origin", "*");
                // A rewritten playlist is always answered with 200 and its new length, whatever
                // the upstream status was; a HEAD request gets the headers only.
                sendHeaders(exchange, 200, headers, body.length);
                if (!"HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
                    exchange.getResponseBody().write(body);
                }
                exchange.getResponseBody().close();
                return;
            }

            // -1 when Content-Length is missing or not a number, which selects chunked transfer
            // below.
            long length = parseLong(connection.getHeaderField("Content-Length"), -1L);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", contentType != null ? contentType : mimeFromUrl(finalUrl));
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null) {
                headers.put("Content-Range", contentRange);
            }
            String acceptRanges = connection.getHeaderField("Accept-Ranges");
            // Accept-Ranges defaults to bytes so players try range requests even when upstream did
            // not say.
            headers.put("Accept-Ranges", acceptRanges != null ? acceptRanges : "bytes");
            headers.put("Cache-Control", "public, max-age=3600");
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Access-Control-Allow-Headers", "Range");
            headers.put("Access-Control-Expose-Headers", "Content-Length, Content-Range");

            boolean headOnly = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            // HEAD gets status and headers with no body; a known length is passed through;
            // otherwise the response is chunked.
            if (headOnly) {
                sendHeaders(exchange, status, headers, -1L);
            } else if (length >= 0) {
                sendHeaders(exchange, status, headers, length);
            } else {
                sendHeadersChunked(exchange, status, headers);
            }
            if (!headOnly) {
                OutputStream out = new BufferedOutputStream(exchange.getResponseBody(), 65536);
                // The sniffed bytes go out before the rest of the stream so nothing is lost.
                if (headLength > 0) {
                    out.write(head, 0, headLength);
                }
                copy(in, out);
                out.flush();
                out.close();
            } else {
                exchange.getResponseBody().close();
            }
        } catch (Exception ex) {
            // log applies safeLog, so credentials in the target URL are masked.
            log("ERROR", "Proxy fallito per " + target + ": " + ex.getMessage());
            try {
                // If headers were already sent, this send throws and is ignored; the client then
                // sees a cut connection.
                sendText(exchange, 502, "Bad Gateway", "text/plain", "Flusso non disponibile: " + ex.getMessage());
            } catch (Exception ignored) {
                // connessione gia chiusa
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Apre la connessione seguendo i redirect (stessi header per ogni hop). */
    private static HttpURLConnection openFollowing(String target, String ua, String referer, String range)
            throws IOException {
        String url = target;
        // A blank user agent is replaced by DEFAULT_USER_AGENT on every hop.
        String userAgent = ua != null && !ua.trim().isEmpty() ? ua : DEFAULT_USER_AGENT;
        // At most six requests: up to five redirects can be followed, and a sixth redirect ends in
        // "Troppi redirect".
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            // Redirects are handled here so the same headers go with every hop, including hops
            // between http and https, which HttpURLConnection does not follow automatically.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Accept", "*/*");
            if (referer != null && !referer.trim().isEmpty()) {
                c.setRequestProperty("Referer", referer);
            }
            if (range != null && !range.trim().isEmpty()) {
                c.setRequestProperty("Range", range);
            }
            int status = c.getResponseCode();
            // Each redirect connection is closed before the next hop; a redirect without Location
            // fails with the status code.
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new IOException("HTTP " + status);
                }
                // A relative Location is resolved against the current URL.
                url = new URL(new URL(url), location).toString();
                continue;
            }
            // Any 2xx returns the open connection; the caller owns it and must disconnect it.
            if (status >= 200 && status < 300) {
                return c;
            }
            // Every other status becomes an IOException such as "HTTP 404".
            c.disconnect();
            throw new IOException("HTTP " + status);
        }
        throw new IOException("Troppi redirect");
    }

    /** Proxy leggero per i loghi dei canali. */
    private void handleLogo(HttpExchange exchange) throws IOException {
        if (handleIfPreflight(exchange)) {
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getQuery());
        String target = decodeBase64(query.get("u"));
        // A missing or invalid URL answers 404, the same as an unavailable logo.
        if (!isHttpUrl(target)) {
            sendText(exchange, 404, "Not Found", "text/plain", "Logo non trovato");
            return;
        }
        // Same host check as the stream proxy; channel logo hosts are part of the allowed set.
        if (!isAllowedProxyHost(target)) {
            sendText(exchange, 403, "Forbidden", "text/plain", "Host non autorizzato");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = openFollowing(target, null, null, null);
            String contentType = connection.getContentType();
            long length = parseLong(connection.getHeaderField("Content-Length"), -1L);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", contentType != null ? contentType : mimeFromUrl(target));
            // Logos are cached by the browser for 604800 seconds, which is seven days.
            headers.put("Cache-Control", "public, max-age=604800");
            headers.put("Access-Control-Allow-Origin", "*");
            boolean headOnly = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            if (headOnly) {
                sendHeaders(exchange, 200, headers, -1L);
            } else if (length >= 0) {
                sendHeaders(exchange, 200, headers, length);
            } else {
                sendHeadersChunked(exchange, 200, headers);
            }
            if (!headOnly) {
                try (InputStream in = connection.getInputStream(); OutputStream out = exchange.getResponseBody()) {
                    copy(in, out);
                }
            } else {
                exchange.getResponseBody().close();
            }
        } catch (Exception ex) {
            // Any upstream failure, including non-2xx or too many redirects, answers 404 so the UI
            // can show no logo.
            sendText(exchange, 404, "Not Found", "text/plain", "Logo non disponibile");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Informazioni di versione. Confronta la versione installata con quella
     * indicata nel {@code version.txt} della cartella degli aggiornamenti.
     */
    private void handleVersion(HttpExchange exchange) throws IOException {
        if (handleIfPreflight(exchange)) {
            return;
        }
        // latest starts at the installed version, so updateAvailable stays false when no package
        // folder or version file exists.
        String latest = appVersion;
        boolean newer = false;
        try {
            // The package's version.txt lives under updatesDir, outside the base folder.
            Path updateVersionFile = updatesDir().resolve("version.txt");
            if (Files.isRegularFile(updateVersionFile)) {
                var lines = Files.readAllLines(updateVersionFile, StandardCharsets.UTF_8);
                if (!lines.isEmpty() && !lines.get(0).trim().isEmpty()) {
                    latest = lines.get(0).trim();
                    // Disponibile solo se la versione nel pacchetto e STRETTAMENTE
                    // piu recente (niente reinstallazioni con stessa o vecchia versione).
                    newer = compareVersions(latest, appVersion) > 0;
                }
            }
        } catch (Exception ex) {
            log("WARN", "Lettura versione aggiornamento non riuscita: " + ex.getMessage());
        }
        // port is the one actually bound, which may be above the requested base port.
        sendText(exchange, 200, "OK", "application/json; charset=utf-8",
                "{\"version\":\"" + appVersion + "\",\"build\":\"" + appBuild + "\",\"java\":\""
                + System.getProperty("java.version") + "\",\"port\":" + port
                + ",\"channels\":" + channels.size()
                + ",\"latest\":\"" + latest + "\",\"updateAvailable\":" + newer + "}");
    }

    /** Avvia lo script {@code Aggiorna-IpTvSolution.bat} in una finestra ridotta. */
    private void handleUpdateApply(HttpExchange exchange) throws IOException {
        if (handleIfPreflight(exchange)) {
            return;
        }
        if (!authorized(exchange)) {
            log("WARN", "Aggiornamento rifiutato: token mancante da " + exchange.getRemoteAddress().getAddress());
            sendText(exchange, 403, "Forbidden", "text/plain", "Token di sicurezza non valido");
            return;
        }
        // The script must be in the base folder; without it the answer is 404.
        Path updater = baseDir.resolve("Aggiorna-IpTvSolution.bat");
        if (!Files.isRegularFile(updater)) {
            sendText(exchange, 404, "Not Found", "text/plain", "Script di aggiornamento mancante");
            return;
        }
        try {
            // cmd start runs the script in its own minimized window and returns at once, so the
            // response does not wait for the update; the empty quoted argument fills the window
            // title slot that start expects before a quoted path.
            new ProcessBuilder("cmd.exe", "/c", "start", "\"\"", "/min", "\"" + updater.toString() + "\"").start();
            log("INFO", "Aggiornamento avviato (versione disponibile installata dallo script)");
            sendText(exchange, 200, "OK", "application/json", "{\"ok\":true}");
        } catch (Exception ex) {
            log("ERROR", "Avvio aggiornamento fallito: " + ex.getMessage());
            sendText(exchange, 500, "Internal Server Error", "text/plain", ex.getMessage());
        }
    }

    /** Espone il contenuto di {@code iptv-server.log}. */
    private void handleLog(HttpExchange exchange) throws IOException {
        if (handleIfPreflight(exchange)) {
            return;
        }
        if (!authorized(exchange)) {
            sendText(exchange, 403, "Forbidden", "text/plain", "Token di sicurezza non valido");
            return;
        }
        // The whole current log file is returned, which rotation keeps near LOG_MAX_BYTES; rotated
        // copies are not included.
        byte[] body;
        try {
            Path logFile = baseDir.resolve(LOG_NAME);
            // A read error is still answered with 200, with the error text as body.
            body = Files.isRegularFile(logFile)
                    ? Files.readAllBytes(logFile)
                    : "Nessun log disponibile".getBytes(StandardCharsets.UTF_8);
        } catch (IOException ex) {
            body = ("Errore lettura log: " + ex.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        sendHeaders(exchange, 200, headers, body.length);
        exchange.getResponseBody().write(body);
        exchange.getResponseBody().close();
    }

    /** Serve i file della cartella {@code tv/} (pagine, js, css, json). */
    private void handleStatic(HttpExchange exchange) throws IOException {
        if (handleIfPreflight(exchange)) {
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // An empty path or "/" serves index.html.
        String relative = (path == null || path.isEmpty() || "/".equals(path)) ? "index.html" : path;
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        // Paths containing ".." or backslashes are rejected first; the normalize and startsWith
        // check below still requires the result to stay inside assetsDir.
        if (relative.contains("..") || relative.contains("\\")) {
            sendText(exchange, 404, "Not Found", "text/plain", "File non trovato");
            return;
        }
        Path file = assetsDir.resolve(relative).normalize();
        if (!file.startsWith(assetsDir)) {
            sendText(exchange, 403, "Forbidden", "text/plain", "Accesso negato");
            return;
        }
        // Il token copiato in tv/ si da solo al browser di questo computer, non ai client di rete.
        if (file.getFileName().toString().equalsIgnoreCase(TOKEN_NAME)
                && !exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            // Only the token file is limited to loopback clients; every other asset is served to
            // any client.
            sendText(exchange, 403, "Forbidden", "text/plain", "Accesso negato");
            return;
        }
        String mime = mimeForAsset(relative);
        if (mime == null) {
            sendText(exchange, 404, "Not Found", "text/plain", "File non trovato");
            return;
        }
        try {
            // Files are read whole into memory; a missing file gets 404 with its relative name.
            byte[] body = Files.readAllBytes(file);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", mime);
            headers.put("Cache-Control", "no-cache");
            headers.put("Access-Control-Allow-Origin", "*");
            sendHeaders(exchange, 200, headers, body.length);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().close();
        } catch (NoSuchFileException ex) {
            sendText(exchange, 404, "Not Found", "text/plain", "File non trovato: " + relative);
        }
    }

    // ============================================================
    //  Riscrittura HLS
    // ============================================================

    /** Riscrive ogni URI di una playlist HLS in modo che passi dal proxy. */
    private static String rewriteHls(String text, String baseUrl, String ua, String referer) {
        // Splitting with limit -1 keeps empty trailing pieces, and a trailing carriage return is
        // removed, so the output has the same lines with LF endings.
        StringBuilder result = new StringBuilder(text.length() + 1024);
        for (String rawLine : text.split("\n", -1)) {
            String line = rawLine.endsWith("\r") ? rawLine.substring(0, rawLine.length() - 1) : rawLine;
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                result.append('\n');
                continue;
            }
            // Tag lines only have their URI="..." attributes rewritten; every other non-blank line
            // is treated as a segment or variant URI and replaced entirely.
            if (trimmed.startsWith("#")) {
                result.append(rewriteTagUris(line, baseUrl, ua, referer));
            } else {
                result.append(proxyUri(trimmed, baseUrl, ua, referer));
            }
            result.append('\n');
        }
        return result.toString();
    }

    private static String rewriteTagUris(String line, String baseUrl, String ua, String referer) {
        // quoteReplacement keeps any $ or backslash in the replacement literal instead of reading
        // them as group references.
        Matcher m = URI_ATTRIBUTE.matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = m.group(1);
            String replacement = "URI=\"" + proxyUri(value, baseUrl, ua, referer) + "\"";
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String proxyUri(String uri, String baseUrl, String ua, String referer) {
        // Null or empty values pass through unchanged.
        if (uri == null || uri.isEmpty()) {
            return uri;
        }
        String absolute = uri;
        if (!isHttpUrl(absolute)) {
            try {
                absolute = new URL(new URL(baseUrl), uri).toString();
            } catch (Exception ex) {
                return uri;
            }
        }
        // If resolution fails or yields a non-http(s) URL, the original text is kept and the
        // player requests it directly.
        if (!isHttpUrl(absolute)) {
            return uri;
        }
        // The host is registered before the proxy URL is handed out, so the player's later /proxy
        // request for this segment or key passes isAllowedProxyHost, even on a CDN host reached
        // through a redirect.
        hlsHosts.add(hostOf(absolute));
        return "/proxy?u=" + encodeBase64(absolute) + optional("ua", ua) + optional("ref", referer);
    }

    private static String optional(String name, String value) {
        // Empty values add nothing, so the proxied request falls back to no referer and the
        // default user agent; otherwise the result is like "&ua=" plus base64url text.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return "&" + name + "=" + encodeBase64(value);
    }

    // ============================================================
    //  Utilita proxy e HTTP
    // ============================================================

    private static boolean isPlaylistUrl(String url, String contentType) {
        // True for .m3u8 or .m3u paths, ignoring the query, or for content types containing
        // mpegurl or vnd.apple.
        String path = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) {
            return true;
        }
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        return type.contains("mpegurl") || type.contains("vnd.apple");
    }

    private static boolean startsWith(byte[] data, int length, String marker) {
        // Bytes are compared as characters, which works for the ASCII marker used here; fewer
        // bytes than the marker length means no match.
        if (length < marker.length()) {
            return false;
        }
        for (int i = 0; i < marker.length(); i++) {
            if ((char) data[i] != marker.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean handleIfPreflight(HttpExchange exchange) throws IOException {
        // Returns true after answering, and each handler then returns without doing its normal
        // work.
        if (!"OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            return false;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
        headers.put("Access-Control-Allow-Headers", "Content-Type, Range, If-None-Match, If-Modified-Since, Origin");
        // Browsers may cache this preflight answer for 86400 seconds, one day.
        headers.put("Access-Control-Max-Age", "86400");
        sendHeaders(exchange, 204, headers, -1L);
        exchange.getResponseBody().close();
        return true;
    }

    private static void sendText(HttpExchange exchange, int status, String reason, String contentType, String body)
            throws IOException {
        // The given content type gets "; charset=utf-8" appended, and the body is encoded as UTF-8
        // to match.
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", contentType + "; charset=utf-8");
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        sendHeaders(exchange, status, headers, data.length);
        exchange.getResponseBody().write(data);
        exchange.getResponseBody().close();
    }

    private static void sendHeaders(HttpExchange exchange, int status, Map<String, String> headers, long length)
            throws IOException {
        Headers outgoing = exchange.getResponseHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            outgoing.set(entry.getKey(), entry.getValue());
        }
        // A negative length maps to -1, which HttpServer treats as no body; 0 would mean chunked,
        // which is what sendHeadersChunked uses.
        if (length >= 0) {
            exchange.sendResponseHeaders(status, length);
        } else {
            exchange.sendResponseHeaders(status, -1);
        }
    }

    private static void sendHeadersChunked(HttpExchange exchange, int status, Map<String, String> headers)
            throws IOException {
        Headers outgoing = exchange.getResponseHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            outgoing.set(entry.getKey(), entry.getValue());
        }
        // Length 0 tells HttpServer to use chunked transfer, for bodies of unknown size.
        exchange.sendResponseHeaders(status, 0);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        // A missing or empty query gives an empty map, so lookups return null.
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            // Pairs without '=' are skipped, and a repeated key keeps its last value.
            if (separator < 0) {
                continue;
            }
            try {
                // URLDecoder turns '+' into a space; base64url values never contain '+' or '/', so
                // they come through unchanged.
                String key = URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8.name());
                String value = URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8.name());
                result.put(key, value);
            } catch (Exception ignored) {
                // parametro malformato
            }
        }
        return result;
    }

    /** Stringa JSON con escaping minimo. */
    private static String js(String value) {
        // Null becomes JSON null; only quote, backslash, newline, carriage return and tab are
        // escaped.
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder();
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        out.append('"');
        return out.toString();
    }

    private static String encodeBase64(String value) {
        if (value == null) {
            return "";
        }
        // URL-safe alphabet without '=' padding, so values go into query strings as they are: "ab"
        // encodes to "YWI". Null gives "".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeBase64(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            // The URL decoder accepts unpadded input as produced by encodeBase64; malformed input
            // gives "".
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    private static boolean isHttpUrl(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    /** Host (in minuscolo) di un URL HTTP/HTTPS, o stringa vuota se non valido. */
    private static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        try {
            // Parsed with URI and lowercased so comparisons ignore case; unparseable URLs or URLs
            // without a host give "", which isAllowedProxyHost rejects.
            String host = new URI(url).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Exception ex) {
            return "";
        }
    }

    // Host di segmenti e chiavi nominati dalle playlist HLS riscritte da proxyUri().
    private static final Set<String> hlsHosts = ConcurrentHashMap.newKeySet();

    /**
     * Il proxy non e utilizzabile verso host qualunque: sono autorizzati solo gli
     * host presenti nei canali caricati (flussi e loghi), nel link playlist salvato
     * (playlist-url.txt), nelle playlist HLS riscritte dal proxy (segmenti e chiavi,
     * anche dopo un redirect verso una CDN) oppure localhost.
     */
    private static boolean isAllowedProxyHost(String url) {
        // The allowed set is rebuilt on every call from the saved link file and the current
        // channels, so a refresh changes it at once and the cost grows with the number of channels
        // and episodes.
        String host = hostOf(url);
        if (host.isEmpty()) {
            return false;
        }
        if (host.equals("localhost") || host.equals("127.0.0.1")) {
            return true;
        }
        Set<String> hosts = new HashSet<>();
        try {
            if (Files.isRegularFile(playlistUrl)) {
                for (String line : Files.readAllLines(playlistUrl, StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (isHttpUrl(trimmed)) {
                        String h = hostOf(trimmed);
                        if (!h.isEmpty()) {
                            hosts.add(h);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // lettura best effort del link salvato
        }
        // Stream and logo hosts of channels and of every series episode are collected.
        if (channels != null) {
            for (ChannelInfo c : channels) {
                collectHost(c.url, hosts);
                collectHost(c.logo, hosts);
                if (c.episodes != null) {
                    for (ChannelInfo e : c.episodes) {
                        collectHost(e.url, hosts);
                        collectHost(e.logo, hosts);
                    }
                }
            }
        }
        // hlsHosts entries are added by proxyUri and never removed in this code, so they stay
        // allowed for the life of the process.
        return hosts.contains(host) || hlsHosts.contains(host);
    }

    private static void collectHost(String url, Set<String> hosts) {
        // Non-http values, including empty logos, add nothing.
        if (!isHttpUrl(url)) {
            return;
        }
        String h = hostOf(url);
        if (!h.isEmpty()) {
            hosts.add(h);
        }
    }

    private static boolean isSingleHttpUrl(String text) {
        // loadPlaylist passes trimmed text, so no newline means a single line holding one http(s)
        // URL.
        return text != null && !text.contains("\n") && isHttpUrl(text.trim());
    }

    private static boolean looksLikePlaylistUrl(String url) {
        // Plain substring checks on the lowercased URL, so get.php or .m3u anywhere, query
        // included, counts.
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("get.php") || lower.contains(".m3u") || lower.contains(".m3u8");
    }

    /**
     * Adatta un URL per la riproduzione nel browser: i flussi live {@code .ts}
     * (percorso {@code /live/}) vengono richiesti nella variante HLS {@code .m3u8}.
     */
    private static String tvStreamUrl(String target) {
        // Null or empty gives "".
        if (target == null || target.isEmpty()) {
            return "";
        }
        String lower = target.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        String path = query >= 0 ? lower.substring(0, query) : lower;
        // Only paths containing /live/ and ending in .ts are changed, keeping the query:
        // ".../live/u/p/123.ts?x" becomes ".../live/u/p/123.m3u8?x".
        if (path.contains("/live/") && path.endsWith(".ts")) {
            int dot = path.lastIndexOf('.');
            if (dot < 0) {
                return target;
            }
            // Offsets come from the lowercased copy and are applied to the original, so the
            // original case is kept.
            String queryPart = query >= 0 ? target.substring(query) : "";
            return target.substring(0, dot) + ".m3u8" + queryPart;
        }
        return target;
    }

    private static String streamType(String target) {
        // Decides the type the UI player uses, from the path without its query; unknown extensions
        // give "auto".
        String path = target == null ? "" : target.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) {
            return "hls";
        }
        if (path.endsWith(".mpd")) {
            return "dash";
        }
        if (path.endsWith(".mp3") || path.endsWith(".aac") || path.endsWith(".m4a")
                || path.endsWith(".ogg") || path.endsWith(".oga") || path.endsWith(".opus")
                || path.endsWith(".flac")) {
            return "audio";
        }
        if (path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".webm")
                || path.endsWith(".mkv") || path.endsWith(".mov")) {
            return "video";
        }
        return "auto";
    }

    private static String mimeFromUrl(String url) {
        // Used only when upstream sends no Content-Type; unknown extensions give
        // application/octet-stream.
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".webm")) {
            return "video/webm";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".aac") || lower.endsWith(".m4a")) {
            return "audio/aac";
        }
        if (lower.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        }
        return "application/octet-stream";
    }

    private static String mimeForAsset(String name) {
        // Only listed extensions get a specific type; everything else is served as
        // application/octet-stream.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (lower.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        if (lower.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (lower.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl; charset=utf-8";
        }
        if (lower.endsWith(".m3u")) {
            return "application/x-mpegurl; charset=utf-8";
        }
        if (lower.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".ico")) {
            return "image/x-icon";
        }
        return "application/octet-stream";
    }

    private static long parseLong(String value, long fallback) {
        // Null, empty or non-numeric values give the fallback.
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in, int maxBytes) throws IOException {
        // The total is checked after each chunk and before it is stored, so the returned array
        // never exceeds maxBytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new IOException("Risposta troppo grande");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream; a client that closes early raises IOException in out.write,
        // which reaches the caller's catch.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // ============================================================
    //  Modello canale
    // ============================================================

    private static final class ChannelInfo {
        /**
         * One immutable type serves three roles: plain channels, series containers (series true,
         * empty url, episodes filled) and episodes (with season and episode numbers).
         */
        final String name;
        final String group;
        final String kind;
        final String url;
        final String userAgent;
        final String referer;
        final String logo;
        final String tvgId;
        final int season;
        final int episode;
        final boolean series;
        final List<ChannelInfo> episodes;

        ChannelInfo(String name, String group, String kind, String url,
                    String userAgent, String referer, String logo, String tvgId) {
            // Plain channels get season and episode 0, series false and an empty episode list.
            this(name, group, kind, url, userAgent, referer, logo, tvgId, 0, 0, false, Collections.emptyList());
        }

        ChannelInfo(String name, String group, String kind, String url,
                    String userAgent, String referer, String logo, String tvgId,
                    int season, int episode, boolean series, List<ChannelInfo> episodes) {
            // Nulls become "" (kind becomes live), so callers use isEmpty without null checks.
            this.name = name == null ? "" : name;
            this.group = group == null ? "" : group;
            this.kind = kind == null ? "live" : kind;
            this.url = url == null ? "" : url;
            this.userAgent = userAgent == null ? "" : userAgent;
            this.referer = referer == null ? "" : referer;
            this.logo = logo == null ? "" : logo;
            this.tvgId = tvgId == null ? "" : tvgId;
            // Negative numbers clamp to 0, which everywhere means unknown.
            this.season = Math.max(0, season);
            this.episode = Math.max(0, episode);
            this.series = series;
            // The given list is stored as is, without a copy; a null list becomes an empty one.
            this.episodes = episodes == null ? Collections.emptyList() : episodes;
        }

        static ChannelInfo series(String title, String group, List<ChannelInfo> episodes) {
            // Logo and tvg id come from the first episode after sorting and numbering; an empty
            // list leaves both empty.
            String logo = "";
            String tvgId = "";
            if (episodes != null && !episodes.isEmpty()) {
                logo = episodes.get(0).logo;
                tvgId = episodes.get(0).tvgId;
            }
            return new ChannelInfo(title, group, "series", "", "", "", logo, tvgId, 0, 0, true, episodes);
        }

        ChannelInfo withMarker(int newSeason, int newEpisode) {
            // Copy with new numbers and every other field unchanged; normalizeEpisodes uses it to
            // assign numbers.
            return new ChannelInfo(name, group, kind, url, userAgent, referer, logo, tvgId,
                    newSeason, newEpisode, series, episodes);
        }

        int displaySeason() {
            // An explicit season wins; season 0 with an episode number counts as season 1, so S0E4
            // shows as season 1, and with both 0 the result is 0.
            if (season > 0) {
                return season;
            }
            return episode > 0 ? 1 : 0;
        }
    }
}
