// Replacement for the sleep cloud, a server that can't be had here: a small working server on the
// JDK's com.sun.net.httpserver, on 127.0.0.1 at the port of the sts300.server setting. It keeps the
// sleep logs that are uploaded and computes each day's report from them.
package com.solnolix.sts300.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class SleepCloud {
    private final HttpServer server;
    /** For each account, the 10 bytes of each uploaded minute, by the minute's time. */
    private final Map<String, TreeMap<LocalDateTime, int[]>> minutes = new HashMap<>();

    public SleepCloud() throws IOException {
        URI address = URI.create(System.getProperty("sts300.server"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
        server.createContext(address.getPath() + "data_upload", exchange -> answer(exchange, this::upload));
        server.createContext(address.getPath() + "data_download", exchange -> answer(exchange, this::download));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JsonObject upload(JsonObject request) {
        if (request.get("version").getAsInt() == 0) {
            LocalDateTime start = LocalDateTime.of(request.get("year").getAsInt(), request.get("month").getAsInt(),
                    request.get("day").getAsInt(), request.get("hour").getAsInt(), request.get("startMinute").getAsInt());
            String data = request.get("data").getAsString();
            TreeMap<LocalDateTime, int[]> stored = minutes.computeIfAbsent(request.get("account").getAsString(), a -> new TreeMap<>());
            for (int i = 0; i + 20 <= data.length(); i += 20) {
                int[] minute = new int[10];
                for (int b = 0; b < 10; b++) {
                    minute[b] = Integer.parseInt(data.substring(i + 2 * b, i + 2 * b + 2), 16);
                }
                stored.put(start.plusMinutes(i / 20), minute);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status_code", 200);
        return answer;
    }

    private synchronized JsonObject download(JsonObject request) {
        LocalDate date = LocalDate.of(request.get("year").getAsInt(), request.get("month").getAsInt(), request.get("day").getAsInt());
        JsonArray sleep = new JsonArray();
        JsonArray quality = new JsonArray();
        JsonArray event = new JsonArray();
        boolean completed = false;
        TreeMap<LocalDateTime, int[]> stored = minutes.getOrDefault(request.get("account").getAsString(), new TreeMap<>());
        for (Map.Entry<LocalDateTime, int[]> minute : stored.subMap(date.atStartOfDay(), date.plusDays(1).atStartOfDay()).entrySet()) {
            int[] bytes = minute.getValue();
            sleep.add(bytes[1] & 0x03);
            quality.add(bytes[0] & 0x7F);
            if ((bytes[7] & 0x1F) > 0) {
                event.add(String.format("%02d:%02d apnea", minute.getKey().getHour(), minute.getKey().getMinute()));
            }
            completed |= minute.getKey().getHour() == 23 && minute.getKey().getMinute() == 59;
        }
        JsonObject report = new JsonObject();
        report.add("sleep", sleep);
        report.add("quality", quality);
        report.add("event", event);
        JsonObject answer = new JsonObject();
        answer.addProperty("status_code", 200);
        answer.add("report", report);
        answer.addProperty("completed", completed);
        return answer;
    }

    private static void answer(HttpExchange exchange, Function<JsonObject, JsonObject> work) throws IOException {
        int status = 200;
        byte[] body;
        try {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!request.has("account")) {
                throw new IllegalArgumentException("no account");
            }
            body = work.apply(request).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
