/*
 * Stand-in for the courier's servers, which can't be had here (their *.example names resolve
 * nowhere). Written from the app's calls, it answers:
 * - SOAP 1.1 on http port 80 (ws.paqueteria.example): Utilitarios.asmx GetSesionID and GetTasa,
 *   Consultas.asmx Recepciones and Estatus, Transacciones.asmx CalcularTarifa; Utilitarios.asmx
 *   on https port 443 too, where the app signs in;
 * - form POSTs on https port 443: the calculator's /calc/WebService.php (articulos, DGAPrecios),
 *   the device registration's register.php and unregister.php, and the banner image.
 * Its data (clients, rates, routes, receptions and their histories, article lines) is in data.tsv
 * beside it; every answer is computed from the request and that data. The app's JVM reaches it
 * through -Djdk.net.hosts.file and trusts its certificate through -Djavax.net.ssl.trustStore (see
 * pom.xml and tools/android.sh). The project's README names it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the data file's tab-separated records once in start, skipping empty lines and lines
 * opening with #, then serves plain HTTP and HTTPS on the loopback address at ports 80 and 443.
 * Every path on port 80, and /Utilitarios.asmx on 443, goes to soap, which takes the first element
 * under the SOAP Body as the method and that element's child elements as its arguments; other
 * HTTPS paths go to web, which merges query and body pairs, with the body winning on a repeated
 * key. GetSesionID has to be called first, because the other SOAP methods find the client through
 * the sessions map it fills and give an empty result for an unknown session. The register and
 * unregister forms write the public devices map, which callers can read. Lookups match kind in a
 * record's first column and, through record, the key in its second column, ignoring case.
 */
public final class CourierServer {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[] RECEPTION_FIELDS = {"RecepcionID", "Fecha", "ProveedorNombre", "Paquetes",
            "Contenido", "TotalPeso", "TotalVolumen", "TotalNeto", "TotalPiezas", "EstatusNC", "TransportistaReferencia"};

    private final Path dataFile = Paths.get(System.getProperty("stub.data", "stubs/server/data.tsv"));
    private final List<String[]> records = new ArrayList<>();
    /** Session id to client id, for the sessions GetSesionID opened. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The registered devices: client id (ap) to its token. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public static CourierServer start() throws Exception {
        CourierServer server = new CourierServer();
        for (String line : Files.readAllLines(server.dataFile, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                server.records.add(line.split("\t", -1));
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        server.http.createContext("/", server::soap);
        server.https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.https.createContext("/", server::web);
        server.https.createContext("/Utilitarios.asmx", server::soap);
        for (HttpServer each : new HttpServer[]{server.http, server.https}) {
            each.setExecutor(Executors.newCachedThreadPool());
            each.start();
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private List<String[]> records(String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] record : records) {
            if (record[0].equals(kind)) {
                found.add(record);
            }
        }
        return found;
    }

    private String[] record(String kind, String key) {
        for (String[] record : records(kind)) {
            if (record[1].equalsIgnoreCase(key)) {
                return record;
            }
        }
        return null;
    }

    private static LocalDate daysAgo(String days) {
        return LocalDate.now().minusDays(Integer.parseInt(days));
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange exchange) throws IOException {
        String name;
        Map<String, String> args = new HashMap<>();
        try (InputStream body = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node soapBody = factory.newDocumentBuilder().parse(body).getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
            Element method = firstElement(soapBody);
            name = method.getLocalName();
            for (Node arg = method.getFirstChild(); arg != null; arg = arg.getNextSibling()) {
                if (arg instanceof Element) {
                    args.put(arg.getLocalName(), arg.getTextContent());
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/xml; charset=utf-8", fault("Bad request: " + e));
            return;
        }
        String result = answer(name, args);
        if (result == null) {
            send(exchange, 500, "text/xml; charset=utf-8", fault("Unknown method " + name));
            return;
        }
        send(exchange, 200, "text/xml; charset=utf-8", envelope("<" + name + "Response xmlns=\"http://tempuri.org/\"><"
                + name + "Result>" + result + "</" + name + "Result></" + name + "Response>"));
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("no element in " + parent.getNodeName());
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String message) {
        return envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + xml(message)
                + "</faultstring></soap:Fault>");
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String name, String value) {
        return value.isEmpty() ? "<" + name + " />" : "<" + name + ">" + xml(value) + "</" + name + ">";
    }

    /** The inner XML of the method's result, or null for a method this service doesn't have. */
    private String answer(String method, Map<String, String> args) {
        if (method.equals("GetSesionID")) {
            return login(args.getOrDefault("ClienteID", ""), args.getOrDefault("Contrasena", ""));
        }
        String client = sessions.get(args.getOrDefault("SesionID", ""));
        switch (method) {
            case "GetTasa":
                String[] rate = record("rate", args.getOrDefault("MonedaID", ""));
                return client == null || rate == null ? "" : rate[2];
            case "Recepciones":
                return client == null ? "" : receptions(client, args.getOrDefault("FechaDesdeISO", ""), args.getOrDefault("FechaHastaISO", ""));
            case "Estatus":
                return client == null ? "" : history(client, args.getOrDefault("PaqueteID", ""));
            case "CalcularTarifa":
                return client == null ? "" : tariff(args);
            default:
                return null;
        }
    }

    private String login(String clientId, String password) {
        String[] client = record("client", clientId);
        if (client == null || !client[2].equals(password)) {
            return "0|Cliente o contraseña no válidos";
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, client[1]);
        // SesionID|ClienteNombre|Email|TelCelular|RutaID|ClienteID|ActualizarDatos
        return xml(String.join("|", session, client[3], client[4], client[5], client[6], client[1], "0"));
    }

    private String receptions(String client, String from, String to) {
        DateTimeFormatter iso = DateTimeFormatter.BASIC_ISO_DATE;
        StringBuilder result = new StringBuilder();
        for (String[] record : records("reception")) {
            LocalDate date = daysAgo(record[3]);
            if (!record[1].equals(client) || (!from.isEmpty() && date.isBefore(LocalDate.parse(from, iso)))
                    || (!to.isEmpty() && date.isAfter(LocalDate.parse(to, iso)))) {
                continue;
            }
            result.append("<Recepcion>");
            for (int i = 0; i < RECEPTION_FIELDS.length; i++) {
                String value = i == 1 ? date.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) : record[i + 2];
                result.append(element(RECEPTION_FIELDS[i], value));
            }
            result.append("</Recepcion>");
        }
        return result.toString();
    }

    private String history(String client, String packageId) {
        String reception = packageId.endsWith("0001") ? packageId.substring(0, packageId.length() - 4) : packageId;
        StringBuilder result = new StringBuilder();
        for (String[] record : records("reception")) {
            if (record[1].equals(client) && record[2].equals(reception)) {
                for (String[] step : records("history")) {
                    if (step[1].equals(reception)) {
                        result.append("<Estatus>").append(element("FechaHora", daysAgo(step[2]) + " " + step[3]))
                                .append(element("EstatusNC", step[4])).append("</Estatus>");
                    }
                }
            }
        }
        return result.toString();
    }

    private String tariff(Map<String, String> args) {
        String[] freight = record("freight", args.getOrDefault("FleteID", ""));
        String[] route = record("route", args.getOrDefault("DestinoID", "").trim());
        double weight;
        try {
            weight = Double.parseDouble(args.getOrDefault("Peso", ""));
        } catch (NumberFormatException e) {
            return "";
        }
        if (freight == null || route == null || weight <= 0) {
            return "";
        }
        double itbis = Double.parseDouble(records("itbis").get(0)[1]);
        return charge("FLETE " + freight[1], Math.ceil(weight) * Double.parseDouble(freight[2]), itbis)
                + charge("ENTREGA " + route[1], Double.parseDouble(route[2]), itbis);
    }

    private static String charge(String name, double gross, double itbis) {
        double tax = Math.round(gross * itbis * 100) / 100.0;
        return "<Tarifa>" + element("ProductoNombre", name) + element("Bruto", money(gross))
                + element("Impuesto", money(tax)) + element("Neto", money(gross + tax)) + "</Tarifa>";
    }

    // ---------------------------------------------------------------- forms over https

    private void web(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pairs : new String[]{query == null ? "" : query, body}) {
            for (String pair : pairs.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        String userId = form.getOrDefault("userId", "");
        String regId = form.getOrDefault("regId", "");
        if (path.equals("/calc/WebService.php") && form.containsKey("articulos")) {
            send(exchange, 200, "application/json; charset=utf-8", articles());
        } else if (path.equals("/calc/WebService.php") && form.containsKey("DGAPrecios")) {
            send(exchange, 200, "application/json; charset=utf-8", customs(form));
        } else if (path.endsWith("/android/register.php") && !userId.isEmpty() && !regId.isEmpty()) {
            devices.put(userId, regId);
            send(exchange, 200, "text/plain; charset=utf-8", "OK");
        } else if (path.endsWith("/android/unregister.php") && devices.remove(userId, regId)) {
            send(exchange, 200, "text/plain; charset=utf-8", "OK");
        } else if (path.equals("/app/banners/banner.png")) {
            byte[] image = Files.readAllBytes(dataFile.resolveSibling("banner.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found");
        }
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String articles() {
        List<String> lines = new ArrayList<>();
        for (String[] article : records("article")) {
            lines.add(json(article[1]) + ": " + json(article[2]));
        }
        return "{\"response\": {" + String.join(", ", lines) + "}}";
    }

    /** Customs charges of an article: its line's duty on the value, and ITBIS on value plus duty. */
    private String customs(Map<String, String> form) {
        String[] article = record("article", form.getOrDefault("renglon", ""));
        double value;
        try {
            value = Double.parseDouble(form.getOrDefault("CostoArt", ""));
        } catch (NumberFormatException e) {
            return "{\"response\": []}";
        }
        if (article == null || value <= 200) {
            return "{\"response\": []}";
        }
        double duty = value * Double.parseDouble(article[3]);
        double itbis = (value + duty) * Double.parseDouble(records("itbis").get(0)[1]);
        return "{\"response\": [{\"title\": " + json("GRAVAMEN " + article[2].toUpperCase(Locale.ROOT)) + ", \"value\": "
                + json(money(duty)) + "}, {\"title\": \"ITBIS ADUANA\", \"value\": " + json(money(itbis)) + "}]}";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
