/*
 * Stand-in for the five web services that MainActivity fetches from (quotes, search, chart and
 * dividends, US dividends, exchange rates), which can't be reached here. One HTTPS server on this
 * machine's port 443 answers each service's path, computing every answer from the request and
 * market-table.json. stubs/hosts and the build's trust store point the services' names at it.
 */
package com.jallenia.assets.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public final class MarketStubServer {
    private static final Charset GB18030 = Charset.forName("GB18030");
    private static HttpsServer server;
    private static JSONObject table;

    private MarketStubServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try (InputStream in = MarketStubServer.class.getResourceAsStream("/market-table.json")) {
            table = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpsServer created = HttpsServer.create();
        try {
            created.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException alreadyBound) {
            return; // another sandbox of this JVM serves the port already
        }
        // The default context is Robolectric's Conscrypt, with the key from javax.net.ssl.keyStore.
        created.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        created.createContext("/", MarketStubServer::handle);
        created.start();
        server = created;
    }

    private static void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (path.startsWith("/q=")) {
                reply(exchange, 200, quote(path.substring(3)), GB18030);
            } else if (path.equals("/s3/")) {
                reply(exchange, 200, search(parameter(query, "q")), GB18030);
            } else if (path.startsWith("/v8/finance/chart/")) {
                JSONObject security = find("yahoo", decode(path.substring("/v8/finance/chart/".length())));
                if (security == null) reply(exchange, 404, "{\"chart\":{\"result\":null}}", StandardCharsets.UTF_8);
                else reply(exchange, 200, chart(security), StandardCharsets.UTF_8);
            } else if (path.startsWith("/api/quote/") && path.endsWith("/dividends")) {
                String symbol = decode(path.substring("/api/quote/".length(), path.length() - "/dividends".length()));
                reply(exchange, 200, nasdaqDividends(symbol, parameter(query, "assetclass")), StandardCharsets.UTF_8);
            } else if (path.startsWith("/v2/rate/")) {
                String[] pair = path.substring("/v2/rate/".length()).split("/");
                String rate = pair.length == 2 ? rate(pair[0], pair[1]) : null;
                reply(exchange, rate == null ? 404 : 200, rate == null ? "{\"message\":\"not found\"}" : rate, StandardCharsets.UTF_8);
            } else {
                reply(exchange, 404, "", StandardCharsets.UTF_8);
            }
        } catch (Exception error) {
            try {
                reply(exchange, 500, String.valueOf(error), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body, Charset charset) throws Exception {
        byte[] bytes = body.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String value) throws Exception {
        return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
    }

    private static String parameter(String query, String name) throws Exception {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return decode(pair.substring(name.length() + 1));
        }
        return "";
    }

    private static List<JSONObject> securities() {
        JSONArray all = table.optJSONArray("securities");
        List<JSONObject> list = new ArrayList<>();
        for (int index = 0; index < all.length(); index++) list.add(all.optJSONObject(index));
        return list;
    }

    private static JSONObject find(String field, String value) {
        for (JSONObject security : securities()) {
            if (security.optString(field).equalsIgnoreCase(value)) return security;
        }
        return null;
    }

    private static long epochSeconds(String time) {
        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toEpochSecond(ZoneOffset.UTC);
    }

    /** qt.gtimg.cn: name at field 1, price at 3, previous close at 4, then the quote time. */
    private static String quote(String code) {
        for (JSONObject security : securities()) {
            if ((security.optString("market") + security.optString("symbol")).equalsIgnoreCase(code)) {
                // Sends only six '~'-separated fields, while the real qt.gtimg.cn line carries
                // many more.
                return "v_" + code + "=\"1~" + security.optString("name") + "~" + security.optString("symbol") + "~"
                        + security.optDouble("price") + "~" + security.optDouble("previousClose") + "~"
                        + security.optString("time") + "\";";
            }
        }
        return "v_pv_none_match=\"1\";";
    }

    /** smartbox.gtimg.cn: rows market~symbol~name~~type joined by ^, US symbols with their exchange suffix. */
    private static String search(String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        List<String> rows = new ArrayList<>();
        for (JSONObject security : securities()) {
            String symbol = security.optString("symbol").toLowerCase(Locale.ROOT);
            if (!needle.isEmpty()
                    && (symbol.contains(needle) || security.optString("name").toLowerCase(Locale.ROOT).contains(needle))) {
                String listed = security.has("exchange") ? symbol + "." + security.optString("exchange") : symbol;
                rows.add(security.optString("market") + "~" + listed + "~" + security.optString("name") + "~~"
                        + security.optString("type"));
            }
        }
        return "v_hint=" + JSONObject.quote(String.join("^", rows)) + ";";
    }

    /** query1.finance.yahoo.com: the chart's meta, closes and dividend events. */
    private static String chart(JSONObject security) throws Exception {
        JSONObject meta = new JSONObject()
                .put("symbol", security.optString("yahoo"))
                .put("regularMarketPrice", security.optDouble("price"))
                .put("regularMarketPreviousClose", security.optDouble("previousClose"))
                .put("longName", security.optString("name"))
                .put("regularMarketTime", epochSeconds(security.optString("time")));
        JSONObject dividends = new JSONObject();
        JSONArray history = security.optJSONArray("dividends");
        for (int index = 0; index < history.length(); index++) {
            JSONArray row = history.getJSONArray(index);
            long date = LocalDate.parse(row.getString(0)).atTime(1, 30).toEpochSecond(ZoneOffset.UTC);
            dividends.put(String.valueOf(date), new JSONObject().put("amount", row.getDouble(2)).put("date", date));
        }
        // Only two closes and no timestamp array, which the real Yahoo chart result includes
        // alongside its closes.
        JSONObject quote = new JSONObject()
                .put("close", new JSONArray().put(security.optDouble("previousClose")).put(security.optDouble("price")));
        JSONObject result = new JSONObject()
                .put("meta", meta)
                .put("indicators", new JSONObject().put("quote", new JSONArray().put(quote)))
                .put("events", new JSONObject().put("dividends", dividends));
        return new JSONObject().put("chart", new JSONObject().put("result", new JSONArray().put(result)).put("error", JSONObject.NULL)).toString();
    }

    /** api.nasdaq.com: rows newest first; the stocks class has none for an ETF, the etf class none for a stock. */
    private static String nasdaqDividends(String symbol, String assetClass) throws Exception {
        JSONObject security = null;
        for (JSONObject candidate : securities()) {
            if ("us".equals(candidate.optString("market")) && candidate.optString("symbol").equalsIgnoreCase(symbol)) security = candidate;
        }
        JSONArray rows = new JSONArray();
        if (security != null && assetClass.equals(security.optString("type").contains("ETF") ? "etf" : "stocks")) {
            DateTimeFormatter nasdaqDate = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
            JSONArray history = security.optJSONArray("dividends");
            for (int index = history.length() - 1; index >= 0; index--) {
                JSONArray row = history.getJSONArray(index);
                // Each row carries only these four fields; real Nasdaq rows also hold declaration
                // and record dates and a currency.
                rows.put(new JSONObject()
                        .put("exOrEffDate", LocalDate.parse(row.getString(0)).format(nasdaqDate))
                        .put("paymentDate", LocalDate.parse(row.getString(1)).format(nasdaqDate))
                        .put("type", "Cash")
                        .put("amount", "$" + row.getDouble(2)));
            }
        }
        return new JSONObject().put("data", new JSONObject().put("dividends", new JSONObject().put("rows", rows))).toString();
    }

    /** api.frankfurter.dev: the cross rate of two currencies from their rates per euro. */
    private static String rate(String from, String to) throws Exception {
        JSONObject rates = table.getJSONObject("rates");
        JSONObject perEur = rates.getJSONObject("perEur");
        if (!perEur.has(from) || !perEur.has(to)) return null;
        return new JSONObject()
                .put("date", rates.getString("date"))
                .put("base", from)
                .put("quote", to)
                .put("rate", perEur.getDouble(to) / perEur.getDouble(from))
                .toString();
    }
}
