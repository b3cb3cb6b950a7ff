// Replacement for the app's servers: a stand-in that runs on this machine, because the real
// services can't be reached here. One program serves the REST API (JDK HttpServer) and the
// socket.io 0.9 signalling (netty-socketio) and the SFU's TLS websocket (netty), keeping
// everything in memory.
//
//   java -cp <test classpath> replacement.ReplacementServer [options]
//     --api-port N         REST port (0 = a free port; default 0)
//     --socket-port N      signalling port (0 = a free port; default 0)
//     --host H             address to listen on (default 127.0.0.1)
//     --max-clients N      clients a room holds before room_full (default 8)
//     --secret S           secret for device credentials' hmac (default: random per run)
//     --throttle-limit N   attempts per contact point in the window before 429 (default 5)
//     --throttle-window S  the window in seconds (default 60)
//     --sfu-port N         SFU websocket port, TLS (0 = a free port; default 0)
//     --sfu-rooms REGEX    rooms served through the SFU: names (without the leading "/") that
//                          match it whole (default "sfu-.*"; "" for none)
//
// Output on stdout, one line each: "READY api=<port> socket=<port> sfu=<port> truststore=<path>
// storepass=<password>" once all listen (the truststore holds the SFU's certificate, made at
// start and valid for 127.0.0.1, localhost and --host); then "REST ...", "SIO ...", "SFU ...",
// "USER ..." log lines, and "CODE <contact point> <code>" wherever a real service would send a
// code by SMS or e-mail (contact point: the phone number or e-mail as the client sent it, or for
// a link token by room the room as "/name", form-URL-encoded).
package replacement;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Pattern;

public final class ReplacementServer {
    private ReplacementServer() {
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Stands in for the SMS or e-mail a real service sends. */
    static void code(String contactPoint, String code) {
        log("CODE " + contactPoint + " " + code);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        System.setProperty("java.awt.headless", "true");
        int apiPort = 0;
        int socketPort = 0;
        String host = "127.0.0.1";
        int maxClients = 8;
        int throttleLimit = 5;
        int throttleWindow = 60;
        int sfuPort = 0;
        String sfuRooms = "sfu-.*";
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--api-port": apiPort = Integer.parseInt(value); i++; break;
                case "--socket-port": socketPort = Integer.parseInt(value); i++; break;
                case "--host": host = value; i++; break;
                case "--max-clients": maxClients = Integer.parseInt(value); i++; break;
                case "--secret": secret = value.getBytes(StandardCharsets.UTF_8); i++; break;
                case "--throttle-limit": throttleLimit = Integer.parseInt(value); i++; break;
                case "--throttle-window": throttleWindow = Integer.parseInt(value); i++; break;
                case "--sfu-port": sfuPort = Integer.parseInt(value); i++; break;
                case "--sfu-rooms": sfuRooms = value; i++; break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        Store store = new Store(secret, maxClients, throttleLimit, throttleWindow * 1000L);
        if (socketPort == 0) {
            socketPort = freePort(host);
        }
        Sfu sfu = new Sfu(store, host, sfuPort);
        Signalling signalling = new Signalling(store, host, socketPort);
        Pattern sfuRoom = Pattern.compile(sfuRooms);
        signalling.sfuUrl = room -> sfuRoom.matcher(room.substring(1)).matches() ? sfu.url() : null;
        signalling.start();
        RestApi rest = new RestApi(store, signalling, host, apiPort);
        rest.start();
        sfu.start();
        Runtime.getRuntime().addShutdownHook(new Thread(signalling::stop));
        Runtime.getRuntime().addShutdownHook(new Thread(sfu::stop));
        log("READY api=" + rest.port() + " socket=" + socketPort + " sfu=" + sfu.port()
                + " truststore=" + sfu.trustStore() + " storepass=" + sfu.storePassword());
    }

    /** netty-socketio does not tell the port it got, so a free one is picked first. */
    private static int freePort(String host) throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(host))) {
            return socket.getLocalPort();
        }
    }
}
