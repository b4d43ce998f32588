/*
 * Stand-in DLNA/UPnP media renderer (a TV or speaker on the network), for DlnaCastManager: not a
 * real device and it plays no sound. It answers SSDP M-SEARCH on 239.255.255.250:1900 (joined on the
 * loopback interface) for MediaRenderer:1, AVTransport:1, RenderingControl:1 and ssdp:all with its
 * description URL on 127.0.0.1, serves the device description, and keeps the transport state that
 * the SOAP actions SetAVTransportURI, Play, Pause, Stop, Seek and SetVolume set, reporting it through
 * GetPositionInfo (RelTime advances while playing), GetTransportInfo and GetVolume.
 *
 * Run: java stubs/dlna/DlnaRenderer.java [httpPort] [friendlyName]
 * (port 0 or none takes a free one). It prints "DLNA renderer ready: <description URL>" and runs
 * until it is killed. The app's search reaches it only where 239.255.255.250 is routed over the
 * loopback interface (see README.md, "Stand-ins").
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer {
    static final String SSDP_GROUP = "239.255.255.250";
    static final int SSDP_PORT = 1900;
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    final String udn = "uuid:" + UUID.randomUUID();
    final String friendlyName;
    String location;

    // Transport state, guarded by this.
    String transportState = "NO_MEDIA_PRESENT";
    String currentUri = "";
    String currentMetaData = "";
    long trackDurationMs;
    long positionMs;
    long positionSinceMs = System.currentTimeMillis();
    int volume = 50;

    DlnaRenderer(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DlnaRenderer renderer = new DlnaRenderer(args.length > 1 ? args[1] : "Stand-in DLNA Renderer");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", renderer::handleHttp);
        http.start();
        renderer.location = "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";

        MulticastSocket ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(SSDP_PORT));
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT), loopback);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ssdp.close();
            http.stop(0);
        }));
        System.out.println("DLNA renderer ready: " + renderer.location);
        System.out.flush();
        renderer.answerSearches(ssdp);
    }

    // ---- SSDP ----

    void answerSearches(MulticastSocket socket) throws IOException {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (socket.isClosed()) return;
                throw e;
            }
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!request.startsWith("M-SEARCH")) continue;
            String st = header(request, "ST");
            String man = header(request, "MAN");
            if (st == null || man == null || !man.contains("ssdp:discover")) continue;
            List<String> targets = st.equals("ssdp:all")
                ? List.of(DEVICE_TYPE, AV_TRANSPORT, RENDERING_CONTROL)
                : List.of(DEVICE_TYPE, AV_TRANSPORT, RENDERING_CONTROL, "upnp:rootdevice", udn).contains(st) ? List.of(st) : List.of();
            for (String target : targets) {
                String usn = target.equals(udn) ? udn : udn + "::" + target;
                String reply = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + location + "\r\n"
                    + "SERVER: Linux UPnP/1.0 StandInRenderer/1.0\r\n"
                    + "ST: " + target + "\r\n"
                    + "USN: " + usn + "\r\n"
                    + "\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            }
            System.out.println("M-SEARCH " + st + " from " + packet.getSocketAddress() + ": " + targets.size() + " replies");
        }
    }

    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    // ---- HTTP: description and SOAP control ----

    void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET") && path.equals("/description.xml")) {
                send(exchange, 200, description());
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/AVTransport/control")) {
                soap(exchange, AV_TRANSPORT);
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/RenderingControl/control")) {
                soap(exchange, RENDERING_CONTROL);
            } else {
                send(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
            + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
            + "  <device>\n"
            + "    <deviceType>" + DEVICE_TYPE + "</deviceType>\n"
            + "    <friendlyName>" + escape(friendlyName) + "</friendlyName>\n"
            + "    <manufacturer>Stand-in</manufacturer>\n"
            + "    <modelName>DlnaRenderer</modelName>\n"
            + "    <UDN>" + udn + "</UDN>\n"
            + "    <serviceList>\n"
            + service(AV_TRANSPORT, "AVTransport")
            + service(RENDERING_CONTROL, "RenderingControl")
            + "    </serviceList>\n"
            + "  </device>\n"
            + "</root>\n";
    }

    static String service(String type, String name) {
        return "      <service>\n"
            + "        <serviceType>" + type + "</serviceType>\n"
            + "        <serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>\n"
            + "        <SCPDURL>/" + name + "/scpd.xml</SCPDURL>\n"
            + "        <controlURL>/" + name + "/control</controlURL>\n"
            + "        <eventSubURL>/" + name + "/event</eventSubURL>\n"
            + "      </service>\n";
    }

    void soap(HttpExchange exchange, String serviceType) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String action = soapAction == null ? "" : soapAction.replace("\"", "").replaceFirst(".*#", "");
        String result;
        synchronized (this) {
            result = serviceType.equals(AV_TRANSPORT) ? avTransport(action, body) : renderingControl(action, body);
        }
        System.out.println(action + " -> " + (result.startsWith("FAULT ") ? result : transportState + " " + formatTime(currentPositionMs()) + " vol " + volume));
        if (result.startsWith("FAULT ")) {
            String[] fault = result.substring(6).split(" ", 2);
            send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + fault[0] + "</errorCode>"
                + "<errorDescription>" + fault[1] + "</errorDescription></UPnPError></detail></s:Fault>"));
        } else {
            send(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">" + result + "</u:" + action + "Response>"));
        }
    }

    /** Returns the response arguments, or "FAULT <code> <description>". */
    String avTransport(String action, String body) {
        // InstanceID is never read, so any instance id drives the single transport. A UPnP device
        // faults on an unknown instance.
        switch (action) {
            case "SetAVTransportURI": {
                String uri = argument(body, "CurrentURI");
                if (uri == null || uri.isBlank()) return "FAULT 716 Resource not found";
                currentUri = uri;
                currentMetaData = orEmpty(argument(body, "CurrentURIMetaData"));
                Matcher duration = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(currentMetaData);
                trackDurationMs = duration.find() ? parseTime(duration.group(1)) : 0;
                transportState = "STOPPED";
                setPosition(0);
                return "";
            }
            case "Play":
                if (currentUri.isEmpty()) return "FAULT 701 Transition not available";
                setPosition(currentPositionMs());
                transportState = "PLAYING";
                return "";
            case "Pause":
                if (!transportState.equals("PLAYING")) return "FAULT 701 Transition not available";
                setPosition(currentPositionMs());
                transportState = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                if (currentUri.isEmpty()) return "FAULT 701 Transition not available";
                transportState = "STOPPED";
                setPosition(0);
                return "";
            case "Seek": {
                String unit = orEmpty(argument(body, "Unit"));
                if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME")) return "FAULT 710 Seek mode not supported";
                if (currentUri.isEmpty()) return "FAULT 701 Transition not available";
                long target = parseTime(orEmpty(argument(body, "Target")));
                if (target < 0 || (trackDurationMs > 0 && target > trackDurationMs)) return "FAULT 711 Illegal seek target";
                setPosition(target);
                return "";
            }
            case "GetPositionInfo": {
                String time = formatTime(currentPositionMs());
                return "<Track>" + (currentUri.isEmpty() ? 0 : 1) + "</Track>"
                    + "<TrackDuration>" + formatTime(trackDurationMs) + "</TrackDuration>"
                    + "<TrackMetaData>" + escape(currentMetaData) + "</TrackMetaData>"
                    + "<TrackURI>" + escape(currentUri) + "</TrackURI>"
                    + "<RelTime>" + time + "</RelTime><AbsTime>" + time + "</AbsTime>"
                    + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            }
            case "GetTransportInfo":
                currentPositionMs();
                return "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                    + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            // Required AVTransport:1 actions such as GetMediaInfo, GetDeviceCapabilities and
            // GetTransportSettings fall through to this 401 Invalid Action. A UPnP renderer
            // implements them.
            default:
                return "FAULT 401 Invalid Action";
        }
    }

    String renderingControl(String action, String body) {
        switch (action) {
            // Channel and InstanceID are ignored, so every SetVolume sets the one volume.
            // RenderingControl:1 keys volume by channel, such as Master.
            case "SetVolume": {
                String desired = orEmpty(argument(body, "DesiredVolume")).trim();
                if (!desired.matches("\\d{1,3}") || Integer.parseInt(desired) > 100) return "FAULT 402 Invalid Args";
                volume = Integer.parseInt(desired);
                return "";
            }
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            default:
                return "FAULT 401 Invalid Action";
        }
    }

    void setPosition(long ms) {
        positionMs = ms;
        positionSinceMs = System.currentTimeMillis();
    }

    /** The position advances while PLAYING; at a known track end the transport stops there. */
    long currentPositionMs() {
        if (!transportState.equals("PLAYING")) return positionMs;
        long now = positionMs + (System.currentTimeMillis() - positionSinceMs);
        if (trackDurationMs > 0 && now >= trackDurationMs) {
            transportState = "STOPPED";
            setPosition(trackDurationMs);
            return trackDurationMs;
        }
        return now;
    }

    // ---- helpers ----

    static String argument(String body, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(body);
        if (m.find()) return unescape(m.group(1).trim());
        return null;
    }

    static String envelope(String bodyContent) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body>" + bodyContent + "</s:Body></s:Envelope>\n";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static String formatTime(long ms) {
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    /** H:MM:SS[.fff] to milliseconds; -1 when it is not a time. */
    static long parseTime(String raw) {
        Matcher m = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?").matcher(raw.trim());
        if (!m.matches()) return -1;
        long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000;
        if (m.group(4) != null) ms += Long.parseLong((m.group(4) + "00").substring(0, 3));
        return ms;
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
