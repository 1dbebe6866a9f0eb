/*
 * STAND-IN for the card payment gateway, which can't be had here. It is not the real gateway: it
 * serves, over plain HTTP on 127.0.0.1, only the calls that RestClient makes, at the paths that it
 * builds, and works out every answer from the request:
 *   GET  <base>                                      session check: succeeds with an X-MBGW-ID header
 *   POST <base>/df-sessions                          a new DF session (dfToken, accessID)
 *   GET  <df>/df-fe/mvc/creditcard/v1/getPublicKey   its RSA public key (hex modulus and exponent)
 *   GET  <df>/.../getBin?creditCard=NNNNNN           the brand of a BIN: visa, mastercard, amex, diners
 *   GET  <df>/.../token/getDurable/cc                a durable token for an encrypted card that passes
 *                                                    the Luhn check and has not expired
 *   GET  <df>/.../token/getToken/durable             a transient token for a durable token and a CVV
 *   POST <base>/payments                             approves an unused transient token, with the
 *                                                    cart's total and a new transaction code
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *                          -Dexec.mainClass=gateway.GatewayStub -Dexec.args=8080
 */
package gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Answers each request from state it makes up itself, held in memory and lost when the server
 * stops: a fresh RSA key pair for each instance, and maps from session to access ID, durable token
 * to card and transient token to durable token. The synchronized handler runs one request at a
 * time and picks its branch from the path's ending. A DF call is refused with 403 unless its owner
 * parameter equals the access ID stored for its tk session. A payment consumes its transient
 * token, so the same token is approved only once. Any exception in a branch becomes a 400 whose
 * body carries the exception text.
 */
public class GatewayStub {

    private final HttpServer server;
    private final KeyPair keys;
    private final Map<String, String> sessions = new HashMap<>();      // dfToken -> accessID
    private final Map<String, String> durableTokens = new HashMap<>(); // durable token -> card number
    private final Map<String, String> transientTokens = new HashMap<>(); // transient -> durable token

    public GatewayStub(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the base URL of both the API and the DF service */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject answer = new JsonObject();
        int status = 200;
        try {
            if (path.endsWith("/df-sessions")) {
                JsonObject session = new JsonObject();
                session.addProperty("dfToken", UUID.randomUUID().toString());
                session.addProperty("accessID", UUID.randomUUID().toString());
                sessions.put(session.get("dfToken").getAsString(), session.get("accessID").getAsString());
                answer.add("dfSession", session);
                result(answer, true);
            } else if (path.endsWith("/payments")) {
                pay(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("payment"), answer);
            } else if (path.contains("/df-fe/")) {
                if (!query.getOrDefault("owner", "").equals(sessions.get(query.get("tk")))) {
                    status = 403;
                } else if (path.endsWith("/getPublicKey")) {
                    RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                    answer.addProperty("modulus", key.getModulus().toString(16));
                    answer.addProperty("exponent", key.getPublicExponent().toString(16));
                } else if (path.endsWith("/getBin")) {
                    String brand = brand(query.get("creditCard"));
                    if (brand != null) {
                        JsonObject bin = new JsonObject();
                        bin.add("brand", new JsonObject());
                        bin.getAsJsonObject("brand").addProperty("name", brand);
                        answer.add("bin", bin);
                    }
                } else if (path.endsWith("/getDurable/cc")) {
                    status = durable(query, answer);
                } else if (path.endsWith("/getToken/durable")) {
                    if (durableTokens.containsKey(query.get("durableToken")) && query.getOrDefault("cvv", "").matches("\\d{3,4}")) {
                        String token = UUID.randomUUID().toString();
                        transientTokens.put(token, query.get("durableToken"));
                        answer.addProperty("token", token);
                    } else {
                        status = 400;
                    }
                } else {
                    status = 404;
                }
            } else {
                // The session check, at the base URL.
                boolean identified = exchange.getRequestHeaders().containsKey("X-MBGW-ID");
                result(answer, identified);
                status = identified ? 200 : 401;
            }
        } catch (Exception ex) {
            status = 400;
            answer.addProperty("error", String.valueOf(ex));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int durable(Map<String, String> query, JsonObject answer) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String card = new String(cipher.doFinal(HexFormat.of().parseHex(query.get("encrypted-cc"))), StandardCharsets.UTF_8);
        YearMonth expiry = YearMonth.of(Integer.parseInt(query.get("expYear")), Integer.parseInt(query.get("expMonth")));
        if (!luhn(card) || expiry.isBefore(YearMonth.now()))
            return 422;
        String token = UUID.randomUUID().toString();
        durableTokens.put(token, card);
        answer.addProperty("durableToken", token);
        return 200;
    }

    private void pay(JsonObject payment, JsonObject answer) {
        JsonElement token = payment.getAsJsonArray("methods").get(0).getAsJsonObject().get("dfTokenTransient");
        boolean approved = token != null && transientTokens.remove(token.getAsString()) != null;
        if (approved) {
            BigDecimal total = BigDecimal.ZERO;
            for (JsonElement item : payment.getAsJsonArray("cartItems")) {
                JsonObject it = item.getAsJsonObject();
                total = total.add(it.get("amount").getAsBigDecimal().multiply(new BigDecimal(it.get("quantity").getAsInt())));
            }
            answer.addProperty("transactionCode", UUID.randomUUID().toString().toUpperCase());
            answer.addProperty("total", total.setScale(2));
        }
        result(answer, approved);
    }

    private static void result(JsonObject answer, boolean success) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        answer.add("operationResult", result);
    }

    static String brand(String bin) {
        if (bin == null || !bin.matches("\\d{6}"))
            return null;
        int two = Integer.parseInt(bin.substring(0, 2));
        if (bin.startsWith("4"))
            return "visa";
        if (two >= 51 && two <= 55)
            return "mastercard";
        if (two == 34 || two == 37)
            return "amex";
        if (two == 36 || two == 38)
            return "diners";
        return null;
    }

    static boolean luhn(String card) {
        if (!card.matches("\\d{12,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int digit = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    public static void main(String[] args) throws Exception {
        GatewayStub stub = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Gateway stand-in on " + stub.url()
                + " (set pagseguro.sandbox.url and pagseguro.sandbox.df.url to it)");
    }
}
