// Stand-in for Apple's verifyReceipt service, which can't be reached here: every receipt is unpaid
// (status 21003) unless a test registers it with pay(). HTTPS with the javax.net.ssl.keyStore.
package apple;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class VerifyReceiptStub {
    private static final Map<String, String[]> paid = new ConcurrentHashMap<>();

    public static void pay(String receipt, String productId, String transactionId, boolean sandbox) {
        paid.put(receipt, new String[] {productId, transactionId, String.valueOf(sandbox)});
    }

    public static HttpsServer start(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/verifyReceipt", e -> answer(e, "false"));
        server.createContext("/sandbox/verifyReceipt", e -> answer(e, "true"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String sandbox) throws IOException {
        String receipt = new String(exchange.getRequestBody().readAllBytes()).replaceAll(".*\"receipt-data\":\"([^\"]*)\".*", "$1");
        String[] p = paid.get(receipt);
        // A production receipt posted to the sandbox path also gets 21003 here, whereas Apple
        // answers 21008 in that case.
        String body = "{\"status\":21003}";
        if (p != null && p[2].equals(sandbox)) {
            body = "{\"status\":0,\"receipt\":{\"in_app\":[{\"product_id\":\"" + p[0] + "\",\"transaction_id\":\"" + p[1] + "\"}]}}";
        } else if (p != null && sandbox.equals("false")) {
            body = "{\"status\":21007}";
        }
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
