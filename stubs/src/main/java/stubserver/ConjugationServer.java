/*
 * Stand-in for the apps' server, which can't be had: a small HTTP server on this machine, on the port
 * that the apps' url strings name (8052; -Dport=N changes it). GET /<code_lang>/conjugation?id=N
 * answers the Conjugation JSON of the verb that id N names in that app's res/values/arrays.xml,
 * conjugated by LanguageTool's synthesizer; an unknown id answers 404. The apps' POSTs (device_data,
 * notification_read, log) are printed and answered 200.
 */
package stubserver;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.languagetool.AnalyzedToken;
import org.languagetool.Languages;
import org.languagetool.synthesis.Synthesizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConjugationServer {

    public static final int PORT = Integer.getInteger("port", 8052);

    private static final String[] PERSONS = {"1S", "2S", "3S", "1P", "2P", "3P"};

    /**
     * Per code_lang: the app's module, its pronouns, the names of the non-finite forms, then one row a
     * mode: its name followed by (tag prefix, tense name) pairs of LanguageTool's verb tags.
     */
    private static final Map<String, String[][]> LANGUAGES = new LinkedHashMap<>();

    static {
        LANGUAGES.put("es", new String[][]{
                {"spanish"},
                {"yo", "tú", "él/ella/usted", "nosotros", "vosotros", "ellos/ellas/ustedes"},
                {"Infinitivo", "Gerundio", "Participio"},
                {"Indicativo", "VMIP", "Presente", "VMII", "Pretérito imperfecto", "VMIS", "Pretérito indefinido",
                        "VMIF", "Futuro", "VMIC", "Condicional"},
                {"Subjuntivo", "VMSP", "Presente", "VMSI", "Pretérito imperfecto", "VMSF", "Futuro"},
                {"Imperativo", "VMM0", "Afirmativo"}});
        LANGUAGES.put("pt", new String[][]{
                {"portuguese"},
                {"eu", "tu", "ele/ela/você", "nós", "vós", "eles/elas/vocês"},
                {"Infinitivo", "Gerúndio", "Particípio"},
                {"Indicativo", "VMIP", "Presente", "VMII", "Pretérito imperfeito", "VMIS", "Pretérito perfeito",
                        "VMIM", "Pretérito mais-que-perfeito", "VMIF", "Futuro do presente", "VMIC", "Futuro do pretérito"},
                {"Subjuntivo", "VMSP", "Presente", "VMSI", "Pretérito imperfeito", "VMSF", "Futuro"},
                {"Imperativo", "VMM0", "Afirmativo"}});
    }

    /**
     * Starts the server; projectRoot holds the apps' modules, whose arrays.xml name the verbs.
     */
    public static HttpServer start(final File projectRoot) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(projectRoot, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("Listening on http://localhost:" + PORT);
    }

    private static void handle(File projectRoot, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            System.out.println("POST " + path + " " + URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8"));
            answer(exchange, 200, "OK");
            return;
        }
        String[] parts = path.split("/");
        String[][] language = parts.length == 3 ? LANGUAGES.get(parts[1]) : null;
        String id = null;
        String query = exchange.getRequestURI().getQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("id=")) {
                id = param.substring(3);
            }
        }
        String verb = language != null && parts[2].equals("conjugation") && id != null
                ? findVerb(new File(projectRoot, language[0][0] + "/src/main/res/values/arrays.xml"), id) : null;
        if (verb == null) {
            answer(exchange, 404, "Not found");
        } else {
            answer(exchange, 200, conjugate(parts[1], language, Long.parseLong(id), verb));
        }
    }

    /**
     * The infinitive at the index of id in array_ids, or null.
     */
    static String findVerb(File arraysXml, String id) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(arraysXml);
        List<String> ids = items(document, "integer-array", "array_ids");
        List<String> verbs = items(document, "string-array", "array_verbs");
        int index = ids.indexOf(id.trim());
        return index >= 0 && index < verbs.size() ? verbs.get(index) : null;
    }

    private static List<String> items(Document document, String tag, String name) {
        List<String> items = new ArrayList<>();
        NodeList arrays = document.getElementsByTagName(tag);
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            if (array.getAttribute("name").equals(name)) {
                NodeList children = array.getElementsByTagName("item");
                for (int j = 0; j < children.getLength(); j++) {
                    items.add(children.item(j).getTextContent().trim());
                }
            }
        }
        return items;
    }

    static String conjugate(String code, String[][] language, long id, String verb) throws IOException {
        Synthesizer synthesizer = Languages.getLanguageForShortCode(code).getSynthesizer();
        AnalyzedToken infinitive = new AnalyzedToken(verb, "VMN0000", verb);
        String[] nffTags = {"VMN0000", "VMG0000", "VMP00SM"};
        List<Map<String, Object>> nffs = new ArrayList<>();
        for (int i = 0; i < nffTags.length; i++) {
            nffs.add(entry(language[2][i], "value", String.join("/", synthesizer.synthesize(infinitive, nffTags[i]))));
        }
        List<Map<String, Object>> modes = new ArrayList<>();
        for (int m = 3; m < language.length; m++) {
            List<Map<String, Object>> tenses = new ArrayList<>();
            for (int t = 1; t < language[m].length; t += 2) {
                List<String> rows = new ArrayList<>();
                for (int p = 0; p < PERSONS.length; p++) {
                    String[] forms = synthesizer.synthesize(infinitive, language[m][t] + PERSONS[p] + "0");
                    if (forms.length > 0) {
                        rows.add(language[1][p] + " " + String.join("/", forms));
                    }
                }
                tenses.add(entry(language[m][t + 1], "value", String.join("<br>", rows)));
            }
            modes.add(entry(language[m][0], "tenses", tenses));
        }
        Map<String, Object> conjugation = new LinkedHashMap<>();
        conjugation.put("id", id);
        conjugation.put("verb", verb);
        conjugation.put("nffs", nffs);
        conjugation.put("modes", modes);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(conjugation);
    }

    private static Map<String, Object> entry(String name, String key, Object value) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put(key, value);
        return entry;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
