import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the operator's billing gateway, as ActivationChecker reaches it through the WAP
 * proxy: point the MIDlet's wap.proxy property at this server and it receives the order
 * request for /bizcontrol/OrderSingleGame, with the original host in X-Online-Host. It listens on
 * loopback only and answers as the real gateway does for a phone that has not paid: status 115,
 * not ordered yet. Only a test's own call to setStatus("1300") makes it answer with a purchase.
 *
 * By hand: java stubs/gateway/BillingGateway.java PORT
 */
public final class BillingGateway {

    static final String UNPAID = "115";

    private static HttpServer server;
    private static String status = UNPAID;

    /** Starts the gateway on loopback at the given port (0 for any free one); returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        status = UNPAID;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bizcontrol/OrderSingleGame", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Sets the status code the gateway answers with; for tests only. */
    public static synchronized void setStatus(String code) {
        status = code;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String code;
        synchronized (BillingGateway.class) {
            code = status;
        }
        // hRet 0 for a successful order or activation, 1 for any refusal.
        String hRet = ("1300".equals(code) || "1301".equals(code)) ? "0" : "1";
        byte[] body = ("hRet=" + hRet + "\r\nstatus=" + code + "\r\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Billing gateway stand-in listening on 127.0.0.1:" + port
            + " (run the game with -Dwap.proxy=127.0.0.1:" + port + ")");
    }
}
