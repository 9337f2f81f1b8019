/*
 * Stand-in for the payment switch, which cannot be had here: a small working server on the JDK's
 * HTTP server that answers the app's switch connector. Start it with a port:
 *   mvn -q compile exec:java -Dexec.args=8080
 * Each POST names its operation in the X-Operation header and carries the app's JSON message; the
 * answer is a MobileResponse. Transactions are kept in memory, per user, while it runs.
 */
package switchstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.me.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ralmelin.mobile.messaging.AuthDetail;
import ralmelin.mobile.messaging.AuthDetailList;
import ralmelin.mobile.messaging.Initialization;
import ralmelin.mobile.messaging.MobileResponse;
import ralmelin.mobile.messaging.PrintingInfo;
import ralmelin.mobile.messaging.PurchaseMessageTLV;

public class SwitchServer {

    private static final String APPROVED = "APROBADA";
    private static final String DECLINED = "RECHAZADA";
    private static final String CANCELLED = "CANCELADA";
    private static final String SALE = "V";

    private final HttpServer server;
    /**
     * Transactions and registered users live only in memory and are lost when the server stops; a
     * purchase is recorded under whatever user its message names, registered or not.
     */
    private final Map<String, List<AuthDetail>> transactions = new HashMap<>();
    private final Set<String> users = new HashSet<>();
    /**
     * Authorization and tracing numbers count up from 1 on each run, so they repeat after a
     * restart.
     */
    private int lastAuthorization;
    private long lastTracing;

    public SwitchServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        SwitchServer switchServer = new SwitchServer(Integer.parseInt(args[0]));
        switchServer.start();
        System.out.println("Switch stand-in listening on port " + switchServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String operation = String.valueOf(exchange.getRequestHeaders().getFirst("X-Operation"));
        MobileResponse response;
        try {
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                switch (operation) {
                    case "purchase":
                        response = purchase(body);
                        break;
                    case "checkin":
                        response = checkin(body);
                        break;
                    case "report":
                        response = report(new JSONObject(body));
                        break;
                    case "cancel":
                        response = cancel(new JSONObject(body));
                        break;
                    case "register":
                        response = register(new JSONObject(body));
                        break;
                    case "sign":
                        response = sign(new JSONObject(body));
                        break;
                    default:
                        response = answer(-1, "Operacion desconocida: " + operation);
                }
            }
        } catch (Exception e) {
            response = answer(-1, "Formato de Mensaje Incorrecto: " + e.getMessage());
        }
        byte[] bytes = response.toJSON().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Validates the message, then approves unless the card fails the Luhn check or has expired.
     * Both outcomes are kept in the user's transactions.
     */
    private MobileResponse purchase(String body) {
        PurchaseMessageTLV message = new PurchaseMessageTLV();
        try {
            message.fromJSON(body);
        } catch (RuntimeException e) {
            return answer(-1, e.getMessage());
        }
        String pan = message.getCardNumber();
        // Approval here rests only on the Luhn check and the expiry date: no issuer is asked, and
        // the amount is never checked.
        String refusal = !luhn(pan) ? "Tarjeta invalida" : expired(message.getExpirationDate()) ? "Tarjeta vencida" : null;

        AuthDetail detail = new AuthDetail();
        detail.setCardNumber(pan == null || pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4));
        detail.setAuthorizationAmount(message.getAmount());
        detail.setType(SALE);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        detail.setDateTransaction(now);
        detail.setFormattedDateTransaction(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        detail.setReferences(message.getRetrievalReferenceCode());
        transactions.computeIfAbsent(message.getUser(), user -> new ArrayList<>()).add(detail);
        if (refusal != null) {
            detail.setStatusDescription(DECLINED);
            return answer(-1, refusal);
        }
        MobileResponse response = approve(pan);
        detail.setStatusDescription(APPROVED);
        detail.setAuthorizationNumber(response.getAuthorizationNumber());
        detail.setPrintingInfo(response.getDescription());
        PrintingInfo info = new PrintingInfo();
        info.fromJSON(response.getDescription());
        detail.setAuthorizationRRCExt(info.getTracingNumber());
        return response;
    }

    private MobileResponse checkin(String body) {
        Initialization message = new Initialization();
        try {
            message.fromJSON(body);
        } catch (RuntimeException e) {
            return answer(-1, e.getMessage());
        }
        return approve("");
    }

    /**
     * "" or no type lists all the user's transactions, "V" the sales; "C" and "D" the approved
     * sales, which the cancellation and refund screens act on.
     */
    private MobileResponse report(JSONObject request) throws Exception {
        String type = request.has("tp") ? request.getString("tp") : "";
        AuthDetailList list = new AuthDetailList();
        for (AuthDetail detail : transactions.getOrDefault(request.getString("us"), new ArrayList<>())) {
            boolean listed = type.isEmpty()
                    || (SALE.equals(type) && SALE.equals(detail.getType()))
                    || (("C".equals(type) || "D".equals(type)) && APPROVED.equals(detail.getStatusDescription()));
            if (listed) {
                list.add(detail);
            }
        }
        return answer(0, list.toJSON());
    }

    private MobileResponse cancel(JSONObject request) throws Exception {
        AuthDetail detail = find(transactions.getOrDefault(request.getString("us"), new ArrayList<>()), request);
        if (detail == null || !APPROVED.equals(detail.getStatusDescription())) {
            return answer(-1, "La transaccion no existe o no puede cancelarse");
        }
        // Cancelling only changes the stored status; no money is moved and nothing else is
        // recorded.
        detail.setStatusDescription(CANCELLED);
        return answer(0, "Transaccion cancelada");
    }

    private MobileResponse register(JSONObject request) throws Exception {
        String user = request.has("us") ? request.getString("us") : "";
        if (user.isEmpty()) {
            return answer(-1, "Usuario(REQUERIDO)");
        }
        if (!users.add(user)) {
            return answer(-1, "El usuario " + user + " ya esta registrado");
        }
        return answer(0, "Usuario registrado");
    }

    private MobileResponse sign(JSONObject request) throws Exception {
        if (!request.has("em") || request.getString("em").isEmpty()) {
            return answer(-1, "Correo(REQUERIDO)");
        }
        // The e-mail must be present but nothing is sent to it, and the search covers every user's
        // transactions, not only those of the user who asks.
        for (List<AuthDetail> userTransactions : transactions.values()) {
            AuthDetail detail = find(userTransactions, request);
            if (detail != null) {
                detail.setIsSigned(1);
                return answer(0, "Voucher firmado");
            }
        }
        return answer(-1, "La transaccion no existe");
    }

    private AuthDetail find(List<AuthDetail> list, JSONObject request) throws Exception {
        String authorization = request.has("an") ? request.getString("an") : null;
        String tracing = request.has("ext") ? request.getString("ext") : null;
        for (AuthDetail detail : list) {
            if (authorization != null && authorization.equals(detail.getAuthorizationNumber())
                    && tracing != null && tracing.equals(detail.getAuthorizationRRCExt())) {
                return detail;
            }
        }
        return null;
    }

    private MobileResponse approve(String pan) {
        PrintingInfo info = new PrintingInfo();
        info.setIssuerName(pan.startsWith("5") ? "BANCO EMISOR MC" : "BANCO EMISOR VISA");
        info.setTracingNumber(String.format("%012d", ++lastTracing));
        info.setProductName("CREDITO");
        info.setProductType("C");
        info.setBatNumberInternal("001");
        MobileResponse response = answer(0, info.toJSON());
        response.setAuthorizationNumber(String.format("%06d", ++lastAuthorization));
        return response;
    }

    private static MobileResponse answer(int code, String description) {
        MobileResponse response = new MobileResponse();
        response.setResponseCode(code);
        response.setDescription(description);
        return response;
    }

    private static boolean luhn(String pan) {
        if (pan == null || !pan.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Expiry as YYMM or YYMMDD; anything else counts as expired. */
    private static boolean expired(String expiry) {
        if (expiry == null || !expiry.matches("\\d{4}(\\d{2})?")) {
            return true;
        }
        int month = Integer.parseInt(expiry.substring(2, 4));
        return month < 1 || month > 12
                || YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), month).isBefore(YearMonth.now());
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
