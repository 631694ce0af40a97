// Stand-in for the web server of the tutorial videos, which can't be had here. A small HTTP file
// server on a loopback port that holds video files (added with addVideo) and serves them with an
// index of them in the XML form VideoIndexXmlParser reads:
//   GET /video-index.xml   <video-index version="1.0"><group name="tutorials"><video device="android"
//                          title=".." href="http://host:port/videos/<file>" resolution="WxH"
//                          helpscreen=".." minversion=".." maxversion=".."/>..</group></video-index>
//                          (an attribute given as null is left out)
//   GET /videos/<file>     the bytes of that video
// Anything else answers 404. AppHost starts one, and the provisioning server (EngineServer
// .attachVideos) hands its getIndexUrl() out as the config value TutorialVideosManager.INDEX_URL_KEY.
package stubs.videos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoStandInServer {

    public static final String INDEX_PATH = "/video-index.xml";
    public static final String VIDEOS_PATH = "/videos/";

    private final String host = "127.0.0.1";
    private final Object lock = new Object();
    /** By file name, in the order added; each entry's attributes in index order. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String[]> attributes = new LinkedHashMap<>();
    private HttpServer http;

    /** Starts listening on 127.0.0.1 at a free port. */
    public VideoStandInServer start() throws IOException {
        synchronized (lock) {
            if (http != null) {
                throw new IllegalStateException("already started");
            }
            http = HttpServer.create(new InetSocketAddress(host, 0), 0);
            http.createContext("/", this::handle);
            http.start();
            return this;
        }
    }

    public void stop() {
        HttpServer h;
        synchronized (lock) {
            h = http;
            http = null;
        }
        if (h != null) {
            h.stop(0);
        }
    }

    /** The port listened on; -1 before start(). */
    public int getPort() {
        synchronized (lock) {
            return http == null ? -1 : http.getAddress().getPort();
        }
    }

    public String getIndexUrl() {
        return "http://" + host + ":" + getPort() + INDEX_PATH;
    }

    public String getVideoUrl(String file) {
        return "http://" + host + ":" + getPort() + VIDEOS_PATH + file;
    }

    /**
     * Holds a video (replacing one of the same file name) and lists it in the index. resolution
     * is "WxH"; helpScreen, minVersion and maxVersion may be null.
     */
    public void addVideo(String file, byte[] content, String title, String resolution, String helpScreen,
            String minVersion, String maxVersion) {
        synchronized (lock) {
            files.put(file, content.clone());
            attributes.put(file, new String[] {title, resolution, helpScreen, minVersion, maxVersion});
        }
    }

    public void removeVideo(String file) {
        synchronized (lock) {
            files.remove(file);
            attributes.remove(file);
        }
    }

    /** The index as served now. */
    public String getIndexXml() {
        String[] names = {"title", "resolution", "helpscreen", "minversion", "maxversion"};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<video-index version=\"1.0\">\n  <group name=\"tutorials\">\n");
        List<Map.Entry<String, String[]>> entries;
        synchronized (lock) {
            entries = new ArrayList<>(attributes.entrySet());
        }
        for (Map.Entry<String, String[]> entry : entries) {
            xml.append("    <video device=\"android\" href=\"").append(escape(getVideoUrl(entry.getKey()))).append('"');
            for (int i = 0; i < names.length; i++) {
                if (entry.getValue()[i] != null) {
                    xml.append(' ').append(names[i]).append("=\"").append(escape(entry.getValue()[i])).append('"');
                }
            }
            xml.append("/>\n");
        }
        return xml.append("  </group>\n</video-index>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean get = "GET".equals(exchange.getRequestMethod());
            byte[] body = null;
            String type = "video/mp4";
            if (get && INDEX_PATH.equals(path)) {
                body = getIndexXml().getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
            } else if (get && path.startsWith(VIDEOS_PATH)) {
                synchronized (lock) {
                    body = files.get(path.substring(VIDEOS_PATH.length()));
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // -1: no body (0 would mean chunked).
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
