package telehealth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a tele-health site's data gateway (the .../DeliverData/GatewayAPI.aspx address that
 * a site in the tele_health_system_url table names). It listens on 127.0.0.1 only. Each POST
 * carries one record, form-encoded as UploadRecordService sends it. The gateway checks it, keeps
 * what it accepts and answers "code=..&data_sys_id=..&gid=..&pid=.." with the codes of
 * TDLinkEnum.UploadStatusEnum: 4006 empty upload, 4007 a needed field missing, 4005 a number that
 * doesn't parse, 2004 a measure time not in "yyyy-MM-dd HH:mm:ss", 2003 a record it already holds,
 * else 200. A record sent again with its data_sys_id replaces the one kept.
 * Start it with: java -cp target/classes telehealth.TeleHealthGateway [port]
 */
public class TeleHealthGateway implements HttpHandler {
    static final String[] NEEDED = {"device_id", "device_type", "measure_type", "measure_time", "value_1"};

    private final HttpServer mServer;
    private final List<Map<String, String>> mRecords = new ArrayList<>();
    private final Map<String, String> mPatients = new HashMap<>();
    private final Map<String, String> mGroups = new HashMap<>();

    private TeleHealthGateway(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public static TeleHealthGateway start(int port) throws IOException {
        return new TeleHealthGateway(port);
    }

    public static void main(String[] args) throws IOException {
        TeleHealthGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Tele-health gateway at " + gateway.url());
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx";
    }

    /** The records kept, in the order accepted; data_sys_id n is the n-th. */
    public synchronized List<Map<String, String>> records() {
        return new ArrayList<>(mRecords);
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            status = 200;
            answer = accept(parse(read(exchange.getRequestBody())));
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    synchronized String accept(Map<String, String> record) throws UnsupportedEncodingException {
        if (record.isEmpty()) {
            return "code=4006";
        }
        for (String name : NEEDED) {
            String value = record.get(name);
            if (value == null || value.isEmpty()) {
                return "code=4007";
            }
        }
        try {
            Integer.parseInt(record.get("measure_type"));
            Float.parseFloat(record.get("value_1"));
        } catch (NumberFormatException e) {
            return "code=4005";
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setLenient(false);
            format.parse(record.get("measure_time"));
        } catch (ParseException e) {
            return "code=2004";
        }
        int index = indexOf(record.get("data_sys_id"));
        if (index < 0) {
            for (Map<String, String> kept : mRecords) {
                if (same(kept, record, "device_id") && same(kept, record, "measure_type") && same(kept, record, "measure_time")) {
                    return "code=2003";
                }
            }
            mRecords.add(record);
            index = mRecords.size() - 1;
        } else {
            mRecords.set(index, record);
        }
        String pid = id(mPatients, record.get("device_id"), "P");
        String gid = id(mGroups, record.get("device_type"), "G");
        return "code=200&data_sys_id=" + (index + 1) + "&gid=" + URLEncoder.encode(gid, "UTF-8")
                + "&pid=" + URLEncoder.encode(pid, "UTF-8");
    }

    private int indexOf(String dataSysId) {
        try {
            int index = Integer.parseInt(dataSysId) - 1;
            return index >= 0 && index < mRecords.size() ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean same(Map<String, String> a, Map<String, String> b, String name) {
        return a.get(name).equals(b.get(name));
    }

    /** A patient per meter and a group per meter type, numbered as they first come. */
    private static String id(Map<String, String> ids, String key, String prefix) {
        String id = ids.get(key);
        if (id == null) {
            id = prefix + (ids.size() + 1);
            ids.put(key, id);
        }
        return id;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
