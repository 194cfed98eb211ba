/* Stand-in for the app's API server, which commands the VPN servers and can't be had here:
   an HTTP server on loopback that answers the app's form posts with JSON computed from each
   request and its own state per uuid, and a relay on loopback standing in for a VPN server,
   which decrypts each frame of the tunnel, prints the packet and sends it back encrypted. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the app's form posts on a loopback HTTP server with JSON built from each request and
 * from state kept per uuid, and runs a loopback TCP relay that decrypts, logs and re-encrypts
 * tunnel frames. A "connect" answer draws a fresh AES key and IV into shared fields that each
 * relay connection reads when it opens, so a connection opened before any connect answer fails at
 * once and closes. A "pay" answer pushes the uuid's VIP deadline forward, and later panel and
 * connect answers check it. Tests steer answers through the public fields and read per-path call
 * counts from hits.
 */
public class ApiServer {
    // name, icon_name, is_vip; vpn_id is the index plus one
    private static final String[][] SERVERS = {{"United States", "united_states_flag", "false"},
            {"Japan", "japan_flag", "false"}, {"Germany", "germany_flag", "true"},
            {"Singapore", "singapore_flag", "true"}};

    /**
     * Counts requests per path; merge on a ConcurrentHashMap is atomic, so concurrent handler
     * threads don't lose counts.
     */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Panel reports update_checker true only when the request's vercode header is below this
     * value.
     */
    public volatile int latestVersionCode = 1;
    /**
     * Offsets the id of each panel entry, while vpn_id stays 1-based regardless.
     */
    public volatile int firstServerId;
    public volatile String notice;
    public volatile boolean acceptPay;
    /**
     * Deadlines in epoch seconds keyed by uuid; a uuid without an entry counts as 0, so it is not
     * VIP.
     */
    private final Map<String, Long> vipDeadlines = new ConcurrentHashMap<>();
    private final Set<String> commented = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    /**
     * Written by the HTTP handler thread and read by relay threads; each connect replaces both,
     * which affects only relay connections opened afterwards.
     */
    private volatile byte[] key;
    private volatile byte[] iv;
    private final HttpServer http;
    private final ServerSocket relay;

    public ApiServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which url() reads back.
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        relay = new ServerSocket(0, 0, loopback);
        new Thread(this::accept).start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() throws IOException {
        http.stop(0);
        relay.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Dropping the leading slash lets "/panel" match the case "panel" in answer.
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        // Body params go in after query params, so a key present in both takes the body's value.
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        System.out.println("stand-in API server: " + path + " " + params);
        hits.merge(path, 1, Integer::sum);
        byte[] body;
        try {
            body = answer(path, params, exchange.getRequestHeaders().getFirst("vercode")).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including an unknown path whose null answer throws on toString, leaves
            // an empty body, which becomes a 404 with no body.
            body = new byte[0];
        }
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        // A null or empty form yields an empty map; the split limit of 2 keeps any further '='
        // inside the value, and a pair without '=' maps to "".
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private JSONObject answer(String path, Map<String, String> params, String vercode) throws Exception {
        String uuid = params.get("uuid");
        long now = System.currentTimeMillis() / 1000;
        long deadline = vipDeadlines.getOrDefault(uuid, 0L);
        // VIP only while the deadline is strictly later than now.
        boolean vip = deadline > now;
        JSONObject response = new JSONObject().put("succ", true);
        switch (path) {
            case "panel":
                JSONArray vpnList = new JSONArray();
                for (int i = 0; i < SERVERS.length; i++) {
                    vpnList.put(new JSONObject().put("id", firstServerId + i).put("vpn_id", i + 1).put("name", SERVERS[i][0])
                            .put("icon_name", SERVERS[i][1]).put("is_vip", Boolean.parseBoolean(SERVERS[i][2])));
                }
                response.put("is_vip", vip).put("deadtime", deadline).put("is_show_ad", !vip)
                        .put("update_checker", vercode != null && Integer.parseInt(vercode) < latestVersionCode)
                        .put("show_comment_tip", !commented.contains(uuid))
                        .put("vip_desc_1month", "VIP for 1 month").put("vip_desc_12month", "VIP for 12 months")
                        .put("download_url", url() + "download").put("vpn_list", vpnList);
                return notice == null ? response : response.put("tips", notice);
            case "comment":
                commented.add(uuid);
                return response;
            case "connect":
                // vpn_id defaults to 1; for example vpn_id=3 is Germany, which is VIP-only and
                // refused to a non-VIP uuid.
                int vpnId = Integer.parseInt(params.getOrDefault("vpn_id", "1"));
                if (vpnId < 1 || vpnId > SERVERS.length) {
                    return refuse("Unknown server " + vpnId);
                }
                if (Boolean.parseBoolean(SERVERS[vpnId - 1][2]) && !vip) {
                    return refuse(SERVERS[vpnId - 1][0] + " is for VIP users only");
                }
                byte[] newKey = new byte[16];
                byte[] newIv = new byte[16];
                random.nextBytes(newKey);
                random.nextBytes(newIv);
                key = newKey;
                iv = newIv;
                JSONObject relayInfo = new JSONObject().put("address", "127.0.0.1")
                        .put("port", relay.getLocalPort()).put("prob", 1);
                // The tunnel address is 10.8.0.(vpnId+1), so vpn_id 2 gives 10.8.0.3.
                return response.put("tun_config", "m,1400 a,10.8.0." + (vpnId + 1) + ",32 r,0.0.0.0,0 d,10.8.0.1")
                        .put("aes_crypto_key", Base64.getEncoder().encodeToString(newKey))
                        .put("aes_crypto_iv", Base64.getEncoder().encodeToString(newIv))
                        .put("vpn_server_info", new JSONArray().put(relayInfo));
            case "pay":
                if (!acceptPay) {
                    return refuse("The purchase could not be verified");
                }
                String productId = new JSONObject(params.get("signeddata")).getString("productId");
                // Any productId containing "12" buys 12 months, anything else 1; a month is 30
                // days, so 12 months adds 31,104,000 seconds.
                long months = productId.contains("12") ? 12 : 1;
                // Extending from the later of the current deadline and now keeps any VIP time
                // still left.
                vipDeadlines.put(uuid, Math.max(deadline, now) + months * 30 * 24 * 3600);
                return response.put("consume_token", true).put("add_role_vip_time", true);
            default:
                return null;
        }
    }

    /**
     * Refusals carry only succ false and the reason, none of the other fields.
     */
    private static JSONObject refuse(String reason) throws Exception {
        return new JSONObject().put("succ", false).put("reason", reason);
    }

    private void accept() {
        try {
            // Loops until stop closes the socket, which makes accept throw and ends this thread.
            while (true) {
                Socket socket = relay.accept();
                new Thread(() -> echo(socket)).start();
            }
        } catch (IOException e) {
            // the relay was stopped
        }
    }

    private void echo(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Key and IV are read once here, so a later connect doesn't change this connection's
            // cipher.
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            while (true) {
                // Each frame is prefixed by a big-endian unsigned 16-bit length, so it ranges from
                // 0 to 65535 bytes.
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                // Re-initialising with the same IV makes every frame a separate CBC message, and
                // the reply uses the same key and IV.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                byte[] packet = cipher.doFinal(frame);
                // Offsets 12 and 16 hold an IPv4 header's source and destination; a packet shorter
                // than 20 bytes throws and closes the connection.
                System.out.println("stand-in relay: " + packet.length + " bytes from " + ipv4(packet, 12)
                        + " to " + ipv4(packet, 16));
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                byte[] back = cipher.doFinal(packet);
                // PKCS5 padding makes the reply a multiple of 16 bytes.
                out.writeShort(back.length);
                out.write(back);
            }
        } catch (Exception e) {
            System.out.println("stand-in relay: closed (" + e + ")");
        }
    }

    /**
     * Masking with 255 turns each signed byte into 0 to 255, so byte -64 prints as 192.
     */
    private static String ipv4(byte[] packet, int offset) {
        return (packet[offset] & 255) + "." + (packet[offset + 1] & 255) + "." + (packet[offset + 2] & 255)
                + "." + (packet[offset + 3] & 255);
    }
}
