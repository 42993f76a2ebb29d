// Stand-in for the pedometer API server (http://pedometer-api.example:28080), which can't be had here:
// a small HTTP server on this machine, reached through the hosts file stubs/hosts. It reads the form that
// StepApiClient.postRequest sends (APIDATA, the URL-encoded text of the AES payload), keeps what it is sent in
// memory and answers each cmd with the encrypted JSON that postRequest reads.
package apistandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.zendarel.shanpao.pedometersdk.service.AesCipher;

public class ApiServer {

    private static final int PORT = 28080;
    private static final int OK = 10000;

    private static ApiServer running;

    /** Device info sent by sdkUploadDataService. */
    public final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    /** Events sent by sdkWriteLogService. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Guest id of each device, by imei and uuid. */
    private final Map<String, String> guests = new HashMap<>();
    /** Each guest's days: the start of the day (epoch seconds) to the day's last upload. */
    private final Map<String, TreeMap<Long, JSONObject>> steps = new HashMap<>();
    private int newestArithmetic = 0;
    private byte[] arithmeticFile;

    public static synchronized ApiServer start() throws IOException {
        if (running == null) {
            ApiServer server = new ApiServer();
            HttpServer http = HttpServer.create(new InetSocketAddress(PORT), 0);
            http.createContext("/", server::handle);
            http.start();
            running = server;
        }
        return running;
    }

    /** Makes a newer arithmetic file the one that arithmeticVersionService offers. */
    public synchronized void publishArithmetic(int version, byte[] file) {
        newestArithmetic = version;
        arithmeticFile = file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = arithmeticFile(exchange.getRequestURI().getPath());
            send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        String apiData = null;
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("APIDATA=")) {
                apiData = URLDecoder.decode(field.substring("APIDATA=".length()), StandardCharsets.UTF_8);
            }
        }
        String answer;
        try {
            answer = answer(new JSONObject(AesCipher.decrypt(apiData)), exchange.getRequestHeaders().getFirst("Host"));
        } catch (JSONException | NumberFormatException e) {
            answer = refuse(10001, "bad request");
        }
        send(exchange, 200, AesCipher.encrypt(answer).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String answer(JSONObject request, String host) throws JSONException {
        String cmd = request.getString("cmd");
        switch (cmd) {
            case "sdkUploadDataService":
                devices.add(request);
                return ok(new JSONObject());
            case "sdkWriteLogService":
                events.add(request);
                return ok(new JSONObject());
            case "sdkGuestService":
                String device = request.getString("imei") + "/" + request.getString("uuid");
                if (!guests.containsKey(device)) {
                    guests.put(device, String.valueOf(100001 + guests.size()));
                }
                return ok(guests.get(device));
            case "sdkStepUploadService": {
                String guestId = request.getString("guest_id");
                if (!guests.containsValue(guestId)) {
                    return refuse(10002, "unknown guest_id");
                }
                long syncTime = Long.parseLong(request.getString("sync_time"));
                long dayStart = Instant.ofEpochSecond(syncTime).atZone(ZoneId.systemDefault())
                        .toLocalDate().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
                JSONObject day = new JSONObject()
                        .put("sync_time", syncTime)
                        .put("step_num", Integer.parseInt(request.getString("step_num")))
                        .put("use_calorie", Integer.parseInt(request.getString("use_calorie")))
                        .put("use_time", Long.parseLong(request.getString("use_time")));
                steps.computeIfAbsent(guestId, id -> new TreeMap<>()).put(dayStart, day);
                return ok(new JSONObject());
            }
            case "queryThirdStepDataService": {
                String guestId = request.getString("guest_id");
                if (!guests.containsValue(guestId)) {
                    return refuse(10002, "unknown guest_id");
                }
                // startTime and endTime are epoch seconds, as sync_time is
                long startTime = Long.parseLong(request.getString("startTime"));
                long endTime = Long.parseLong(request.getString("endTime"));
                JSONArray days = new JSONArray();
                for (JSONObject day : steps.getOrDefault(guestId, new TreeMap<>()).values()) {
                    if (day.getLong("sync_time") >= startTime && day.getLong("sync_time") <= endTime) {
                        days.put(day);
                    }
                }
                return ok(days);
            }
            case "arithmeticVersionService":
                if (Integer.parseInt(request.getString("arithmetic_version")) >= newestArithmetic) {
                    return ok(new JSONObject());
                }
                return ok(new JSONObject().put("arithmetic_path",
                        "http://" + host + "/arithmetic_" + newestArithmetic + ".so"));
            default:
                return refuse(10001, "unknown cmd " + cmd);
        }
    }

    private synchronized byte[] arithmeticFile(String path) {
        return path.equals("/arithmetic_" + newestArithmetic + ".so") ? arithmeticFile : null;
    }

    private static String ok(Object data) throws JSONException {
        return new JSONObject().put("result", OK).put("data", data).toString();
    }

    private static String refuse(int result, String message) {
        try {
            return new JSONObject().put("result", result).put("result_err_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
