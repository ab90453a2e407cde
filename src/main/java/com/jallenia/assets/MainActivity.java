/*
 * Hosts a single-page app from the bundled assets in a full-screen WebView and gives its script a
 * native bridge for device features, market data, card storage and calendar sync. Page script
 * calls DeviceBridge methods, which check their arguments and then pass network and crypto work to
 * one background thread, or UI work to the main thread. Most outcomes reach the page later,
 * through evaluateAppScript calling a window.Panda… function with an id the page supplied.
 * Security details merge a '~'-separated quote feed, a chart endpoint and a dividend endpoint,
 * each filling gaps left by the others. A calendar sync can pause for a permission prompt, and its
 * request is held in a field until the answer arrives.
 */
package com.jallenia.assets;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The WebView, the pending file-chooser callback and the pending calendar request are per-instance
 * state touched on the main thread; background results reach the page only while webView is
 * non-null.
 */
public final class MainActivity extends Activity {
    /**
     * The page is served from the asset folder; the WebViewClient below refuses navigation to any
     * URL outside that prefix.
     */
    private static final String APP_URL = "file:///android_asset/index.html";
    /**
     * Request codes route onActivityResult and onRequestPermissionsResult back to the file chooser
     * and the calendar flow; they only need to differ from each other.
     */
    private static final int FILE_CHOOSER_REQUEST = 7301;
    private static final int CALENDAR_PERMISSION_REQUEST = 7302;
    /**
     * Preference file with one entry per card id, each value an IV and a ciphertext written by
     * saveEncryptedCardSecret.
     */
    private static final String CARD_VAULT_PREFS = "panda_assets_secure_cards";
    /**
     * Alias of the AES key in the Android keystore; with a different alias a new key would be
     * generated and existing entries could no longer be decrypted.
     */
    private static final String CARD_VAULT_KEY_ALIAS = "panda_assets_card_vault_v1";
    /**
     * Both sides of an exchange-rate request must be in this set after upper-casing, which limits
     * the codes inserted into the rate URL to these six.
     */
    private static final Set<String> SUPPORTED_CURRENCIES = new HashSet<>(Arrays.asList("CNY", "HKD", "USD", "EUR", "JPY", "GBP"));

    /**
     * One worker thread, so network fetches and card encryption run one at a time in submission
     * order, and a slow request delays every later one.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private WebView webView;
    /**
     * Callback WebView handed to onShowFileChooser; it must be answered once, with null or the
     * chosen URIs.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Calendar request waiting on the permission dialog; requestCalendarSync sets it, and it is
     * cleared when the sync finishes or permission is refused.
     */
    private PendingCalendarEvent pendingCalendarEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.rgb(248, 248, 252));
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(248, 248, 252));
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // Exposes DeviceBridge to page script as window.PandaDevice; WebView calls its annotated
        // methods on a background thread, not the main thread.
        webView.addJavascriptInterface(new DeviceBridge(), "PandaDevice");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser opened while another is pending first answers the old callback with
                // null, so the earlier input is released before the new one takes over.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                // Open-document picker limited to images; the chosen URI comes back through
                // onActivityResult under FILE_CHOOSER_REQUEST.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception e) {
                    // When no activity can handle the intent, dropping the callback and returning
                    // false tells WebView no chooser was shown.
                    filePathCallback = null;
                    return false;
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !request.getUrl().toString().startsWith("file:///android_asset/");
            }
        });

        setContentView(webView);
        webView.loadUrl(APP_URL);
    }

    /**
     * Reads the sticky battery broadcast; registering a null receiver returns the last intent
     * without subscribing. Example: level 45 and scale 50 give round(90.0) = 90. Returns -1 when
     * the intent or either extra is missing.
     */
    private int readBatteryPercent() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return -1;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return -1;
        return Math.round(level * 100f / scale);
    }

    /**
     * Returns the keystore's AES-256 GCM key, creating it on first use; only a reference is
     * returned and the key material stays in the keystore.
     */
    private SecretKey getOrCreateCardVaultKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded with null before aliases can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(CARD_VAULT_KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(CARD_VAULT_KEY_ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                CARD_VAULT_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    private void saveEncryptedCardSecret(String cardId, String cardNumber, String expiry) {
        try {
            JSONObject value = new JSONObject();
            value.put("number", cardNumber);
            value.put("expiry", expiry);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed: the cipher generates one, and getIV below reads it back so it can
            // be stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateCardVaultKey());
            // The card id is authenticated but not encrypted, so a payload copied under another
            // card id fails the GCM tag check on read.
            cipher.updateAAD(cardId.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
            // Stored as Base64 IV, a colon, then Base64 ciphertext; NO_WRAP keeps line breaks out,
            // and the Base64 alphabet has no colon, so the two-part split in
            // readEncryptedCardSecret recovers both halves.
            String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // apply writes asynchronously, so the saved callback is posted without waiting for the
            // disk write.
            getSharedPreferences(CARD_VAULT_PREFS, MODE_PRIVATE).edit().putString(cardId, payload).apply();
            evaluateAppScript("window.PandaCardSecretSaved(" + JSONObject.quote(cardId) + ");");
        } catch (Exception error) {
            postCardSecretError(cardId);
        }
    }

    /**
     * Reverses saveEncryptedCardSecret: splits the stored value, decrypts with the stored IV and
     * the card id as associated data, and posts number and expiry to PandaCardSecretResult.
     */
    private void readEncryptedCardSecret(String cardId) {
        try {
            SharedPreferences preferences = getSharedPreferences(CARD_VAULT_PREFS, MODE_PRIVATE);
            String payload = preferences.getString(cardId, "");
            // A missing entry yields "", which splits into one part and is reported as an error,
            // the same as a value whose decoding or GCM check fails.
            String[] parts = payload == null ? new String[0] : payload.split(":", 2);
            if (parts.length != 2) throw new IllegalStateException("Missing secure card data");
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length has to match the tag produced when the value was encrypted,
            // or doFinal throws.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateCardVaultKey(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(cardId.getBytes(StandardCharsets.UTF_8));
            JSONObject value = new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
            // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal,
            // so quotes or backslashes in ids stay inside the call's arguments.
            String script = "window.PandaCardSecretResult("
                    + JSONObject.quote(cardId) + ","
                    + JSONObject.quote(value.optString("number", "")) + ","
                    + JSONObject.quote(value.optString("expiry", ""))
                    + ");";
            evaluateAppScript(script);
        } catch (Exception error) {
            postCardSecretError(cardId);
        }
    }

    /**
     * Shared failure path for save, read and argument checks; the page receives only the card id,
     * with no reason.
     */
    private void postCardSecretError(String cardId) {
        evaluateAppScript("window.PandaCardSecretError(" + JSONObject.quote(cardId) + ");");
    }

    /**
     * Runs on the main thread, posted there by copySensitiveText, and schedules its clearing check
     * on the main looper.
     */
    private void copySensitiveValue(String value) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("银行卡号", value));
        // Clear the clipboard after a minute if it still holds the copied value.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                ClipData current = clipboard.getPrimaryClip();
                if (current == null || current.getItemCount() == 0) return;
                // coerceToText reads any clip item as text; contentEquals then compares it with
                // the copied digits, so a value the user has copied since is left alone.
                CharSequence currentText = current.getItemAt(0).coerceToText(MainActivity.this);
                if (value.contentEquals(currentText)) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                }
            } catch (Exception ignored) {
            }
        }, 60000);
    }

    /**
     * Reads the whole body with the given charset; readLine drops line terminators and lines are
     * joined with no separator, so a multi-line body becomes one line.
     */
    private String readResponse(HttpURLConnection connection, Charset charset) throws Exception {
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
        }
        return response.toString();
    }

    /**
     * Executor task for requestMarketQuote; any network, parse or range failure becomes
     * PandaMarketQuoteError for that holding.
     */
    private void fetchMarketQuote(String holdingId, String quoteCode) {
        try {
            MarketQuote quote = readMarketQuote(quoteCode);
            postMarketQuoteResult(holdingId, quote.current, quote.previousClose, quote.name, quote.date);
        } catch (Exception error) {
            postMarketQuoteError(holdingId);
        }
    }

    /**
     * Fetches one quote record, takes the text between its first and last double quote and splits
     * it on '~'. Field 1 is the name, 3 the current price and 4 the previous close; both prices
     * must be finite and positive.
     */
    private MarketQuote readMarketQuote(String quoteCode) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://qt.gtimg.cn/q=" + quoteCode);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Referer", "https://finance.qq.com/");
            connection.setRequestProperty("User-Agent", "PandaAssets/0.17");
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Quote request failed");
            }
            // Both quote and search bodies from this feed are decoded as GB18030.
            String body = readResponse(connection, Charset.forName("GB18030"));
            int start = body.indexOf('"');
            int end = body.lastIndexOf('"');
            if (start < 0 || end <= start) throw new IllegalStateException("Invalid quote response");
            // Limit -1 keeps trailing empty fields, so the length check counts every field of the
            // record.
            String[] fields = body.substring(start + 1, end).split("~", -1);
            if (fields.length < 5) throw new IllegalStateException("Incomplete quote response");
            String name = fields[1];
            double current = Double.parseDouble(fields[3]);
            double previousClose = Double.parseDouble(fields[4]);
            if (!Double.isFinite(current) || current <= 0 || !Double.isFinite(previousClose) || previousClose <= 0) {
                throw new IllegalStateException("Invalid quote values");
            }
            String date = "";
            // The first field of exactly 14 digits supplies the date, its first eight digits
            // formatted as yyyy-MM-dd; without one the date stays empty.
            for (String field : fields) {
                if (field.matches("\\d{14}")) {
                    date = field.substring(0, 4) + "-" + field.substring(4, 6) + "-" + field.substring(6, 8);
                    break;
                }
            }
            return new MarketQuote(name, current, previousClose, date);
        } finally {
            // disconnect in finally releases the connection after success and after each thrown
            // check.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Locale.US guarantees a '.' decimal separator in the JavaScript numbers; %.8f prints 12.3 as
     * 12.30000000 and rounds past eight places.
     */
    private void postMarketQuoteResult(String holdingId, double current, double previousClose, String name, String quoteDate) {
        String script = String.format(Locale.US,
                "window.PandaMarketQuoteResult(%s,%.8f,%.8f,%s,%s);",
                JSONObject.quote(holdingId),
                current,
                previousClose,
                JSONObject.quote(name),
                JSONObject.quote(quoteDate));
        evaluateAppScript(script);
    }

    private void postMarketQuoteError(String holdingId) {
        evaluateAppScript("window.PandaMarketQuoteError(" + JSONObject.quote(holdingId) + ");");
    }

    /**
     * Turns the raw query into a guessed listing so a search still offers the typed code.
     * Whitespace is removed and letters upper-cased. Six digits map to SH when they start with 6
     * or 9, otherwise SZ (612345 gives SH, 123456 gives SZ); one to five digits are HK,
     * zero-padded (700 gives 00700); a letter followed by up to 19 letters, digits, dots or
     * hyphens is US.
     */
    private void appendDirectSecurityCandidate(String query, JSONArray results, Set<String> seen) throws Exception {
        String code = query == null ? "" : query.replaceAll("\\s+", "").toUpperCase(Locale.US);
        String market = "";
        String symbol = "";
        String name = "";
        if (code.matches("\\d{6}")) {
            market = code.matches("^[69].*") ? "SH" : "SZ";
            symbol = code;
            name = "A股 " + symbol;
        } else if (code.matches("\\d{1,5}")) {
            market = "HK";
            // parseInt cannot overflow because at most five digits reach it.
            symbol = String.format(Locale.US, "%05d", Integer.parseInt(code));
            name = "港股 " + symbol;
        } else if (code.matches("[A-Z][A-Z0-9.\\-]{0,19}")) {
            market = "US";
            symbol = code;
            name = "美股 " + symbol;
        }
        if (market.isEmpty()) return;
        String key = market + ":" + symbol;
        // The seen set is shared with fetchSecuritySearch, so a code the search already returned
        // is not added twice.
        if (!seen.add(key)) return;
        JSONObject item = new JSONObject();
        item.put("market", market);
        item.put("symbol", symbol);
        item.put("name", name);
        item.put("currency", "US".equals(market) ? "USD" : "HK".equals(market) ? "HKD" : "CNY");
        results.put(item);
    }

    /**
     * Executor task: queries the search endpoint, keeps up to eight listings, then appends the
     * direct-code candidate. A failed request is swallowed, so a query shaped like a code still
     * produces a result.
     */
    private void fetchSecuritySearch(String requestId, String query) {
        HttpURLConnection connection = null;
        JSONArray results = new JSONArray();
        Set<String> seen = new HashSet<>();
        try {
            String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
            connection = (HttpURLConnection) new URL("https://smartbox.gtimg.cn/s3/?q=" + encoded + "&t=all").openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Referer", "https://finance.qq.com/");
            connection.setRequestProperty("User-Agent", "PandaAssets/0.17");
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Search request failed");
            String response = readResponse(connection, Charset.forName("GB18030"));
            int quoteStart = response.indexOf('"');
            int quoteEnd = response.lastIndexOf('"');
            if (quoteStart < 0 || quoteEnd <= quoteStart) throw new IllegalStateException("Invalid search response");
            // Keeps the enclosing quotes and wraps them in brackets, so the JSON parser unescapes
            // the quoted text; element 0 is the raw result string.
            String quoted = response.substring(quoteStart, quoteEnd + 1);
            JSONArray parsed = new JSONArray("[" + quoted + "]");
            // Rows are separated by '^' and each row's fields by '~': market, symbol, name and, at
            // index 4, a type code.
            String[] rows = parsed.getString(0).split("\\^");

            // First pass takes stocks and ETFs, the second pass everything else.
            for (int pass = 0; pass < 2 && results.length() < 8; pass++) {
                for (String row : rows) {
                    String[] fields = row.split("~", -1);
                    if (fields.length < 3) continue;
                    String type = fields.length > 4 ? fields[4].toUpperCase(Locale.US) : "";
                    // Type codes starting with GP or containing ETF count as ordinary securities
                    // for the two passes.
                    boolean ordinarySecurity = type.startsWith("GP") || type.contains("ETF");
                    if ((pass == 0 && !ordinarySecurity) || (pass == 1 && ordinarySecurity)) continue;

                    String market = fields[0].toLowerCase(Locale.US);
                    // Rows from other markets are dropped; only the four markets used elsewhere
                    // here survive.
                    if (!market.matches("us|hk|sh|sz")) continue;
                    String marketCode = market.toUpperCase(Locale.US);
                    String symbol = fields[1];
                    // Strips a trailing exchange suffix from US symbols, so XYZ.OQ becomes XYZ,
                    // the bare form the direct candidate and quoteCodeFor also use.
                    if ("US".equals(marketCode)) symbol = symbol.replaceFirst("(?i)\\.(OQ|N|AM|PS)$", "");
                    symbol = symbol.toUpperCase(Locale.US);
                    String key = marketCode + ":" + symbol;
                    // Empty symbols and keys already taken, including those from the first pass,
                    // are skipped, so each listing appears once.
                    if (symbol.isEmpty() || seen.contains(key)) continue;
                    seen.add(key);

                    JSONObject item = new JSONObject();
                    item.put("market", marketCode);
                    item.put("symbol", symbol);
                    item.put("name", fields[2]);
                    item.put("currency", "US".equals(marketCode) ? "USD" : "HK".equals(marketCode) ? "HKD" : "CNY");
                    results.put(item);
                    // The direct candidate is appended after this cap, so the page can receive up
                    // to nine entries.
                    if (results.length() >= 8) break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Also offer the query itself as a direct code candidate.
        try {
            appendDirectSecurityCandidate(query, results, seen);
        } catch (Exception ignored) {
        }
        // An empty list is reported as an error rather than as an empty result.
        if (results.length() == 0) postSecuritySearchError(requestId);
        else postSecuritySearchResult(requestId, results);
    }

    private void postSecuritySearchResult(String requestId, JSONArray results) {
        // The array is serialised and passed as a quoted string, so the page has to JSON-parse the
        // second argument.
        evaluateAppScript("window.PandaSecuritySearchResult(" + JSONObject.quote(requestId) + "," + JSONObject.quote(results.toString()) + ");");
    }

    private void postSecuritySearchError(String requestId) {
        evaluateAppScript("window.PandaSecuritySearchError(" + JSONObject.quote(requestId) + ");");
    }

    /**
     * Maps a listing to the chart service's ticker form. HK keeps only digits and pads to four:
     * 00700 becomes 0700.HK and 12345 stays 12345.HK. SH gets .SS, SZ gets .SZ, and US or unknown
     * markets pass through unchanged.
     */
    private String yahooSymbolFor(String market, String symbol) {
        if ("US".equals(market)) return symbol;
        if ("HK".equals(market)) {
            // An HK symbol with no digits makes parseInt throw; fetchSecurityDetails catches it as
            // a failed chart fetch.
            int value = Integer.parseInt(symbol.replaceAll("\\D", ""));
            return String.format(Locale.US, value < 10000 ? "%04d.HK" : "%d.HK", value);
        }
        if ("SH".equals(market)) return symbol + ".SS";
        if ("SZ".equals(market)) return symbol + ".SZ";
        return symbol;
    }

    /**
     * Classifies a date-sorted event list by the median of at most its last six gaps, ignoring
     * gaps under 20 or over 800 days. Example: gaps 92, 28, 31, 30 sort to 28, 30, 31, 92; index
     * 4/2 = 2 picks 31, so monthly. With an even count the upper middle is used.
     */
    private String inferFrequencyFromEvents(List<DividendEvent> events) {
        if (events == null || events.size() < 2) return "irregular";
        List<Long> gaps = new ArrayList<>();
        // With ten events start is 4, so six gaps are measured, spanning the latest seven events.
        int start = Math.max(1, events.size() - 6);
        for (int index = start; index < events.size(); index++) {
            long gap = Math.abs(ChronoUnit.DAYS.between(events.get(index - 1).date, events.get(index).date));
            if (gap >= 20L && gap <= 800L) gaps.add(gap);
        }
        if (gaps.isEmpty()) return "irregular";
        Collections.sort(gaps);
        long gap = gaps.get(gaps.size() / 2);
        if (gap <= 50L) return "monthly";
        if (gap <= 145L) return "quarterly";
        if (gap <= 260L) return "semiannual";
        if (gap <= 550L) return "annual";
        return "irregular";
    }

    /**
     * Step size for projecting the next ex-date; 0, for irregular or none, tells the caller not to
     * project.
     */
    private int monthsForFrequency(String frequency) {
        if ("monthly".equals(frequency)) return 1;
        if ("quarterly".equals(frequency)) return 3;
        if ("semiannual".equals(frequency)) return 6;
        if ("annual".equals(frequency)) return 12;
        return 0;
    }

    /**
     * Fetches five years of daily chart data with dividend and split events. Builds a quote from
     * the metadata, falling back to the last two closes, then derives dividend frequency, latest
     * amount and next ex-date from the events.
     */
    private YahooSecurityData fetchYahooSecurityData(String market, String symbol) throws Exception {
        HttpURLConnection connection = null;
        String yahooSymbol = yahooSymbolFor(market, symbol);
        try {
            // %2C is an encoded comma, asking for both div and splits events.
            String params = "range=5y&interval=1d&events=div%2Csplits";
            String urlValue = "https://query1.finance.yahoo.com/v8/finance/chart/"
                    + URLEncoder.encode(yahooSymbol, StandardCharsets.UTF_8.name()) + "?" + params;
            connection = (HttpURLConnection) new URL(urlValue).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36");
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Yahoo market request failed");
            JSONObject payload = new JSONObject(readResponse(connection, StandardCharsets.UTF_8));
            JSONObject chart = payload.optJSONObject("chart");
            JSONArray result = chart == null ? null : chart.optJSONArray("result");
            if (result == null || result.length() == 0) throw new IllegalStateException("Yahoo market response empty");
            JSONObject first = result.getJSONObject(0);
            YahooSecurityData data = new YahooSecurityData();
            JSONObject meta = first.optJSONObject("meta");
            if (meta == null) throw new IllegalStateException("Yahoo market metadata missing");

            double current = meta.optDouble("regularMarketPrice", 0);
            double previousClose = meta.optDouble("regularMarketPreviousClose", 0);
            // Without a previous close in the metadata, closes are scanned from newest to oldest:
            // the first positive value becomes latest, the next positive one prior, and nulls and
            // non-positive values are skipped.
            if (previousClose <= 0) {
                JSONObject indicators = first.optJSONObject("indicators");
                JSONArray quoteSeries = indicators == null ? null : indicators.optJSONArray("quote");
                JSONObject quoteData = quoteSeries == null || quoteSeries.length() == 0
                        ? null
                        : quoteSeries.optJSONObject(0);
                JSONArray closes = quoteData == null ? null : quoteData.optJSONArray("close");
                double latest = 0;
                double prior = 0;
                if (closes != null) {
                    for (int index = closes.length() - 1; index >= 0; index--) {
                        if (closes.isNull(index)) continue;
                        double value = closes.optDouble(index, 0);
                        if (value <= 0) continue;
                        if (latest <= 0) latest = value;
                        else {
                            prior = value;
                            break;
                        }
                    }
                }
                if (current <= 0) current = latest;
                // With only one usable close, previous close equals current, so the day's change
                // is zero.
                previousClose = prior > 0 ? prior : current;
            }
            // Prefers longName, then shortName, then the symbol.
            String quoteName = meta.optString("longName", meta.optString("shortName", symbol));
            long quoteUnix = meta.optLong("regularMarketTime", 0);
            // regularMarketTime is in epoch seconds; the date is taken in UTC, so it can differ by
            // a day from the local date.
            String quoteDate = quoteUnix > 0
                    ? Instant.ofEpochSecond(quoteUnix).atZone(ZoneId.of("UTC")).toLocalDate().toString()
                    : "";
            // No quote is stored without a positive price; fetchSecurityDetails then depends on
            // the other feed's quote.
            if (current > 0) {
                data.quote = new MarketQuote(quoteName, current, previousClose > 0 ? previousClose : current, quoteDate);
            }
            data.dividend.dateKind = "ex-date";
            data.dividend.sourceUrl = "https://finance.yahoo.com/quote/" + yahooSymbol + "/history/?filter=div";
            JSONObject events = first.optJSONObject("events");
            JSONObject dividends = events == null ? null : events.optJSONObject("dividends");
            List<DividendEvent> collected = new ArrayList<>();
            if (dividends != null) {
                Iterator<String> keys = dividends.keys();
                while (keys.hasNext()) {
                    // Each entry of the dividends object is one event with an epoch-second date
                    // and an amount; missing or non-positive values skip the entry.
                    JSONObject item = dividends.optJSONObject(keys.next());
                    if (item == null) continue;
                    long timestamp = item.optLong("date", 0);
                    double amount = item.optDouble("amount", 0);
                    if (timestamp <= 0 || amount <= 0) continue;
                    LocalDate date = Instant.ofEpochSecond(timestamp).atZone(ZoneId.of("UTC")).toLocalDate();
                    collected.add(new DividendEvent(date, amount));
                }
            }
            // Ascending order is required: the last element is treated as the latest event, and
            // inferFrequencyFromEvents measures consecutive gaps.
            collected.sort((left, right) -> left.date.compareTo(right.date));
            // sourceName is set on both paths, so a returned chart result always counts as a
            // dividend source in fetchSecurityDetails.
            data.dividend.sourceName = collected.isEmpty() ? "Yahoo Finance 行情（近5年无派息）" : "Yahoo Finance 全市场派息事件";
            if (collected.isEmpty()) {
                // "none" differs from "irregular": it means no payout at all within the five-year
                // range.
                data.dividend.frequency = "none";
                return data;
            }
            DividendEvent latest = collected.get(collected.size() - 1);
            data.dividend.frequency = inferFrequencyFromEvents(collected);
            data.dividend.amount = latest.amount;
            data.dividend.exDate = latest.date.toString();
            LocalDate nextDate = latest.date;
            LocalDate today = LocalDate.now();
            int months = monthsForFrequency(data.dividend.frequency);
            // Irregular events are not projected: a latest date of today or later is reported as
            // declared with that date as pay date, and an earlier one as historical.
            if (months <= 0) {
                if (!nextDate.isBefore(today)) {
                    data.dividend.payDate = nextDate.toString();
                    data.dividend.status = "declared";
                } else {
                    data.dividend.status = "historical";
                }
            } else {
                while (nextDate.isBefore(today)) nextDate = nextDate.plusMonths(months);
                data.dividend.exDate = nextDate.toString();
                data.dividend.payDate = nextDate.toString();
                // estimate stays false only when the latest event is already today or later and no
                // step was taken, which yields declared.
                data.dividend.estimate = nextDate.isAfter(latest.date);
                data.dividend.status = data.dividend.estimate ? "expected" : "declared";
            }
            return data;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds the quote-feed code: a lower-case market prefix, and HK symbols padded to five
     * digits, so 700 becomes hk00700; unknown markets give an empty string.
     */
    private String quoteCodeFor(String market, String symbol) {
        if ("US".equals(market)) return "us" + symbol;
        // A non-numeric HK symbol throws NumberFormatException, which fetchSecurityDetails catches
        // and treats as no quote.
        if ("HK".equals(market)) return "hk" + String.format(Locale.US, "%05d", Integer.parseInt(symbol));
        if ("SH".equals(market)) return "sh" + symbol;
        if ("SZ".equals(market)) return "sz" + symbol;
        return "";
    }

    /**
     * Converts MM/dd/yyyy to ISO yyyy-MM-dd; null, empty, N/A and unparseable input all give "",
     * which callers treat as no date.
     */
    private String normalizeNasdaqDate(String value) {
        if (value == null || value.isEmpty() || "N/A".equalsIgnoreCase(value)) return "";
        try {
            return LocalDate.parse(value, DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US)).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Keeps only digits, dots and minus signs: "$0.24" gives 0.24 and "1,234.5" gives 1234.5. A
     * bare "-" or "1.2.3" fails to parse and gives 0, as null and empty input do.
     */
    private double parseMoney(String value) {
        if (value == null) return 0;
        try {
            String cleaned = value.replaceAll("[^0-9.\\-]", "");
            return cleaned.isEmpty() ? 0 : Double.parseDouble(cleaned);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Uses only the first two rows and the absolute gap between their ex-dates, so row order does
     * not matter: 31 days is monthly, 91 quarterly, 182 semiannual, over 230 annual. A missing
     * date makes LocalDate.parse("") throw, which gives irregular.
     */
    private String inferFrequency(JSONArray rows) {
        if (rows == null || rows.length() < 2) return "irregular";
        try {
            LocalDate newest = LocalDate.parse(normalizeNasdaqDate(rows.getJSONObject(0).optString("exOrEffDate")));
            LocalDate previous = LocalDate.parse(normalizeNasdaqDate(rows.getJSONObject(1).optString("exOrEffDate")));
            long days = Math.abs(ChronoUnit.DAYS.between(previous, newest));
            if (days <= 45) return "monthly";
            if (days <= 120) return "quarterly";
            if (days <= 230) return "semiannual";
            return "annual";
        } catch (Exception ignored) {
            return "irregular";
        }
    }

    /**
     * Fixed schedule instead of a fetched one: the first row whose pay date is today or later
     * supplies both dates. Once every row has passed, exDate and payDate stay empty while status
     * remains expected.
     */
    private DividendInfo officialSgovDividend() {
        DividendInfo info = new DividendInfo();
        info.frequency = "monthly";
        info.amount = 0.295765;
        info.estimate = true;
        info.status = "expected";
        info.sourceName = "iShares 官方派息日程";
        info.sourceUrl = "https://www.ishares.com/us/literature/shareholder-letters/isharesandblackrocketfsdistributionschedule.pdf";
        String[][] schedule = {
                {"2026-08-03", "2026-08-06"},
                {"2026-09-01", "2026-09-04"},
                {"2026-10-01", "2026-10-06"},
                {"2026-11-02", "2026-11-05"},
                {"2026-12-01", "2026-12-04"},
                {"2026-12-18", "2026-12-23"},
                {"2026-12-30", "2027-01-05"}
        };
        LocalDate today = LocalDate.now();
        for (String[] row : schedule) {
            LocalDate pay = LocalDate.parse(row[1]);
            if (!pay.isBefore(today)) {
                info.exDate = row[0];
                info.payDate = row[1];
                break;
            }
        }
        return info;
    }

    /**
     * Fetches the dividend-history JSON for one asset class; a non-200 response throws, which
     * fetchUsDividend catches, returning its info with no source.
     */
    private JSONObject fetchNasdaqPayload(String symbol, String assetClass) throws Exception {
        HttpURLConnection connection = null;
        try {
            String url = "https://api.nasdaq.com/api/quote/"
                    + URLEncoder.encode(symbol, StandardCharsets.UTF_8.name())
                    + "/dividends?assetclass=" + assetClass;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36");
            connection.setRequestProperty("Referer", "https://www.nasdaq.com/");
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Dividend request failed");
            return new JSONObject(readResponse(connection, StandardCharsets.UTF_8));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Walks data.dividends.rows and returns null when any level is missing or not of the expected
     * type.
     */
    private JSONArray dividendRows(JSONObject payload) {
        JSONObject data = payload == null ? null : payload.optJSONObject("data");
        JSONObject dividends = data == null ? null : data.optJSONObject("dividends");
        return dividends == null ? null : dividends.optJSONArray("rows");
    }

    /**
     * An empty sourceName in the returned info means no rows were found or a request failed;
     * fetchSecurityDetails then falls back to the chart-derived dividend.
     */
    private DividendInfo fetchUsDividend(String symbol) {
        if ("SGOV".equals(symbol)) return officialSgovDividend();
        DividendInfo info = new DividendInfo();
        try {
            JSONArray rows = dividendRows(fetchNasdaqPayload(symbol, "stocks"));
            // The etf class is tried only when the stocks class returns no rows.
            if (rows == null || rows.length() == 0) rows = dividendRows(fetchNasdaqPayload(symbol, "etf"));
            if (rows == null || rows.length() == 0) return info;

            info.frequency = inferFrequency(rows);
            JSONObject latest = rows.getJSONObject(0);
            info.amount = parseMoney(latest.optString("amount"));
            info.exDate = normalizeNasdaqDate(latest.optString("exOrEffDate"));
            info.payDate = normalizeNasdaqDate(latest.optString("paymentDate"));
            info.sourceName = "Nasdaq 派息记录";
            info.sourceUrl = "https://www.nasdaq.com/market-activity/stocks/" + symbol.toLowerCase(Locale.US) + "/dividend-history";

            LocalDate today = LocalDate.now();
            // An ex-date of today or later is a real declared dividend and is returned
            // unprojected; an earlier one stays historical when it can't be projected.
            if (!info.exDate.isEmpty() && !LocalDate.parse(info.exDate).isBefore(today)) {
                info.status = "declared";
                return info;
            }
            // historical marks a past ex-date that cannot be projected; a projection further down
            // overwrites it with expected.
            if (!info.exDate.isEmpty()) info.status = "historical";
            if ("irregular".equals(info.frequency) || info.exDate.isEmpty()) return info;

            // Only monthly, quarterly and semiannual are tested; the remaining frequency, annual,
            // maps to 12 months.
            int months = "monthly".equals(info.frequency) ? 1
                    : "quarterly".equals(info.frequency) ? 3
                    : "semiannual".equals(info.frequency) ? 6 : 12;
            LocalDate nextEx = LocalDate.parse(info.exDate);
            // Without a payment date, payment is assumed a week after the ex-date, and the gap is
            // clamped at zero when the pay date precedes the ex-date. Example: 10-day gap,
            // quarterly, ex-date 100 days ago: two steps land about 82 days ahead, with the pay
            // date 10 days later.
            LocalDate oldPay = info.payDate.isEmpty() ? nextEx.plusDays(7) : LocalDate.parse(info.payDate);
            long payGap = Math.max(0, ChronoUnit.DAYS.between(nextEx, oldPay));
            while (nextEx.isBefore(today)) nextEx = nextEx.plusMonths(months);
            info.exDate = nextEx.toString();
            info.payDate = nextEx.plusDays(payGap).toString();
            info.estimate = true;
            info.status = "expected";
            return info;
        } catch (Exception ignored) {
            return info;
        }
    }

    /**
     * Executor task gathering one security's data from up to three sources. Each fetch fails on
     * its own, and an error is posted only when neither a quote nor any dividend source was found.
     */
    private void fetchSecurityDetails(String requestId, String market, String symbol) {
        MarketQuote quote = null;
        YahooSecurityData yahooData = null;
        try {
            quote = readMarketQuote(quoteCodeFor(market, symbol));
        } catch (Exception ignored) {
        }
        try {
            yahooData = fetchYahooSecurityData(market, symbol);
        } catch (Exception ignored) {
        }
        try {
            // The quote feed takes precedence; the chart quote fills in when that feed failed.
            if (quote == null && yahooData != null) quote = yahooData.quote;
            DividendInfo dividend;
            if ("US".equals(market)) {
                dividend = fetchUsDividend(symbol);
                // The chart-derived dividend replaces the US dividend result only when that result
                // has an empty sourceName.
                if (dividend.sourceName.isEmpty() && yahooData != null) dividend = yahooData.dividend;
            } else {
                dividend = yahooData == null ? new DividendInfo() : yahooData.dividend;
            }
            if (quote == null && dividend.sourceName.isEmpty()) throw new IllegalStateException("No security data");
            JSONObject result = new JSONObject();
            result.put("symbol", symbol);
            // Without a quote the name falls back to the symbol and both prices to 0.
            result.put("name", quote == null ? symbol : quote.name);
            result.put("market", market);
            // Currency follows from the market alone, the same mapping the search results use.
            result.put("currency", "US".equals(market) ? "USD" : "HK".equals(market) ? "HKD" : "CNY");
            result.put("currentPrice", quote == null ? 0 : quote.current);
            result.put("previousClose", quote == null ? 0 : quote.previousClose);
            result.put("quoteDate", quote == null ? "" : quote.date);
            result.put("dividendFrequency", dividend.frequency);
            result.put("dividendPerShare", dividend.amount);
            result.put("exDate", dividend.exDate);
            result.put("payDate", dividend.payDate);
            result.put("dividendStatus", dividend.status);
            result.put("dividendIsEstimate", dividend.estimate);
            result.put("dividendDateKind", dividend.dateKind);
            result.put("sourceName", dividend.sourceName);
            result.put("sourceUrl", dividend.sourceUrl);
            // syncedAt is an ISO-8601 instant in UTC.
            result.put("syncedAt", Instant.now().toString());
            postSecurityDetailsResult(requestId, result);
        } catch (Exception error) {
            postSecurityDetailsError(requestId);
        }
    }

    private void postSecurityDetailsResult(String requestId, JSONObject result) {
        evaluateAppScript("window.PandaSecurityDetailsResult(" + JSONObject.quote(requestId) + "," + JSONObject.quote(result.toString()) + ");");
    }

    private void postSecurityDetailsError(String requestId) {
        evaluateAppScript("window.PandaSecurityDetailsError(" + JSONObject.quote(requestId) + ");");
    }

    /**
     * Both permissions are required: read to find a writable calendar, write to change events and
     * reminders.
     */
    private boolean hasCalendarPermissions() {
        return checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on the main thread. The request is stored before asking so onRequestPermissionsResult
     * can resume it; a second request made while the dialog is open replaces the first.
     */
    private void requestCalendarSync(PendingCalendarEvent event) {
        pendingCalendarEvent = event;
        if (!hasCalendarPermissions()) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
            }, CALENDAR_PERMISSION_REQUEST);
            return;
        }
        performCalendarSync(event);
    }

    /**
     * Returns the first visible calendar with contributor access or higher, or -1 when none
     * qualifies or the query yields no cursor. No sort order is given, so the provider decides
     * which qualifying calendar comes first.
     */
    private long findWritableCalendarId() {
        String[] projection = {CalendarContract.Calendars._ID};
        String selection = CalendarContract.Calendars.VISIBLE + "=1 AND "
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
        try (Cursor cursor = getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                selection,
                null,
                null
        )) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        }
    }

    /**
     * Creates or updates a one-hour event at 09:00 local time on the given date, resets its
     * reminders, then reports the event id, which the page passes back in later syncs and
     * deletions.
     */
    private void performCalendarSync(PendingCalendarEvent request) {
        try {
            long calendarId = findWritableCalendarId();
            if (calendarId < 0) throw new IllegalStateException("手机中没有可写入的日历账户");
            // date must be ISO yyyy-MM-dd; any other form throws and the exception message is
            // posted as the error.
            long startMillis = LocalDate.parse(request.date)
                    .atTime(9, 0)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, request.title);
            values.put(CalendarContract.Events.DESCRIPTION, request.note);
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, startMillis + 60L * 60L * 1000L);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().getId());

            long eventId;
            // A numeric id from an earlier sync is updated in place; if that event has since been
            // deleted, zero rows change and a new event is inserted under a new id.
            if (request.eventId.matches("\\d+")) {
                eventId = Long.parseLong(request.eventId);
                Uri existingUri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(eventId));
                int updated = getContentResolver().update(existingUri, values, null, null);
                if (updated == 0) {
                    eventId = insertCalendarEvent(values);
                }
            } else {
                eventId = insertCalendarEvent(values);
            }

            // Replace any existing reminders with a single one.
            getContentResolver().delete(
                    CalendarContract.Reminders.CONTENT_URI,
                    CalendarContract.Reminders.EVENT_ID + "=?",
                    new String[]{String.valueOf(eventId)}
            );
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, request.reminderMinutes);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);

            // Posted with the possibly new id so the page can replace the one it stored.
            postCalendarResult(request.scheduleId, eventId);
        } catch (Exception error) {
            // Falls back to a fixed message when the exception has none.
            postCalendarError(request.scheduleId, error.getMessage() == null ? "日历同步失败" : error.getMessage());
        } finally {
            // Cleared in every outcome so a later permission result cannot replay this request.
            pendingCalendarEvent = null;
        }
    }

    /**
     * The provider returns the new event's URI, whose last segment is the numeric row id.
     */
    private long insertCalendarEvent(ContentValues values) {
        Uri inserted = getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        if (inserted == null) throw new IllegalStateException("无法创建系统日历事项");
        return Long.parseLong(inserted.getLastPathSegment());
    }

    /**
     * Missing permission, non-numeric ids and provider errors are ignored, and nothing is posted
     * to the page.
     */
    private void deleteCalendarEventById(String eventId) {
        if (!hasCalendarPermissions() || eventId == null || !eventId.matches("\\d+")) return;
        try {
            Uri eventUri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, eventId);
            getContentResolver().delete(eventUri, null, null);
        } catch (Exception ignored) {
        }
    }

    private void postCalendarResult(String scheduleId, long eventId) {
        evaluateAppScript("window.PandaCalendarResult("
                + JSONObject.quote(scheduleId) + ","
                + JSONObject.quote(String.valueOf(eventId))
                + ");");
    }

    private void postCalendarError(String scheduleId, String message) {
        evaluateAppScript("window.PandaCalendarError("
                + JSONObject.quote(scheduleId) + ","
                + JSONObject.quote(message)
                + ");");
    }

    /**
     * Executor task calling the rate endpoint for one currency pair; expects a JSON object with a
     * numeric rate and an optional date. The codes are inserted into the path unencoded;
     * requestExchangeRate admits only SUPPORTED_CURRENCIES.
     */
    private void fetchExchangeRate(String from, String to) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://api.frankfurter.dev/v2/rate/" + from + "/" + to);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "PandaAssets/0.17");

            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Exchange rate request failed");
            }

            // Reads the body inline instead of through readResponse; the effect is the same UTF-8
            // line join.
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
            )) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }

            JSONObject payload = new JSONObject(response.toString());
            double rate = payload.getDouble("rate");
            String date = payload.optString("date", "");
            // Non-finite or non-positive rates are reported as errors instead of being passed to
            // the page.
            if (!Double.isFinite(rate) || rate <= 0) throw new IllegalStateException("Invalid exchange rate");
            postExchangeRateResult(from, to, rate, date);
        } catch (Exception error) {
            postExchangeRateError(from, to);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void postExchangeRateResult(String from, String to, double rate, String date) {
        // Ten decimals with Locale.US: 7.123456789012 is sent as 7.1234567890.
        String script = String.format(Locale.US,
                "window.PandaExchangeRateResult(%s,%s,%.10f,%s);",
                JSONObject.quote(from), JSONObject.quote(to), rate, JSONObject.quote(date));
        evaluateAppScript(script);
    }

    private void postExchangeRateError(String from, String to) {
        String script = String.format(Locale.US,
                "window.PandaExchangeRateError(%s,%s);",
                JSONObject.quote(from), JSONObject.quote(to));
        evaluateAppScript(script);
    }

    /**
     * evaluateJavascript has to run on the main thread, while results come from the executor and
     * the bridge thread; the null check drops results that arrive after onDestroy.
     */
    private void evaluateAppScript(String script) {
        runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and results that arrive with no pending callback.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;
        // parseResult gives null for a cancelled pick, which still answers the page's callback.
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CALENDAR_PERMISSION_REQUEST) return;
        // The field is read before performCalendarSync clears it; null means the request was
        // already dealt with.
        PendingCalendarEvent pending = pendingCalendarEvent;
        if (pending == null) return;
        // Checks the current grant state rather than grantResults, so both calendar permissions
        // must be held.
        if (hasCalendarPermissions()) {
            performCalendarSync(pending);
        } else {
            pendingCalendarEvent = null;
            postCalendarError(pending.scheduleId, "未获得系统日历权限，请在系统设置中允许后重试");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running task and discards queued ones; a task that still posts afterwards
        // is dropped because evaluateAppScript finds webView null.
        networkExecutor.shutdownNow();
        if (webView != null) {
            // Loading about:blank before destroy stops the page's script.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Methods exposed to page script. WebView runs them on a background thread, so each normalises
     * and checks its input, then forwards work to networkExecutor or to the main thread, reporting
     * a rejected input through the matching error callback straight away.
     */
    private final class DeviceBridge {
        @JavascriptInterface
        public int getBatteryPercent() {
            return readBatteryPercent();
        }

        @JavascriptInterface
        public void requestExchangeRate(String from, String to) {
            // Codes are upper-cased before the set check, so "usd" is accepted and sent as USD.
            String source = from == null ? "" : from.toUpperCase(Locale.US);
            String target = to == null ? "" : to.toUpperCase(Locale.US);
            if (!SUPPORTED_CURRENCIES.contains(source) || !SUPPORTED_CURRENCIES.contains(target)) {
                postExchangeRateError(source, target);
                return;
            }
            networkExecutor.execute(() -> fetchExchangeRate(source, target));
        }

        @JavascriptInterface
        public void requestMarketQuote(String holdingId, String quoteCode) {
            String id = holdingId == null ? "" : holdingId;
            String code = quoteCode == null ? "" : quoteCode.trim();
            // The code must be 3 to 24 letters, digits or dots after trimming, which also bounds
            // what is appended to the quote URL.
            if (id.isEmpty() || !code.matches("[A-Za-z0-9.]{3,24}")) {
                postMarketQuoteError(id);
                return;
            }
            networkExecutor.execute(() -> fetchMarketQuote(id, code));
        }

        @JavascriptInterface
        public void searchSecurities(String requestId, String query) {
            String id = requestId == null ? "" : requestId;
            String text = query == null ? "" : query.trim();
            // Queries over 80 characters after trimming are rejected before any request.
            if (id.isEmpty() || text.isEmpty() || text.length() > 80) {
                postSecuritySearchError(id);
                return;
            }
            networkExecutor.execute(() -> fetchSecuritySearch(id, text));
        }

        @JavascriptInterface
        public void requestSecurityDetails(String requestId, String market, String symbol) {
            String id = requestId == null ? "" : requestId;
            String normalizedMarket = market == null ? "" : market.toUpperCase(Locale.US);
            String normalizedSymbol = symbol == null ? "" : symbol.trim().toUpperCase(Locale.US);
            // The symbol is trimmed and upper-cased; a lower-case market name is accepted.
            if (id.isEmpty() || !normalizedMarket.matches("US|HK|SH|SZ") || !normalizedSymbol.matches("[A-Z0-9.]{1,24}")) {
                postSecurityDetailsError(id);
                return;
            }
            networkExecutor.execute(() -> fetchSecurityDetails(id, normalizedMarket, normalizedSymbol));
        }

        @JavascriptInterface
        public void saveCardSecret(String cardId, String cardNumber, String expiry) {
            String id = cardId == null ? "" : cardId;
            // Non-digits are stripped, so "1234 5678 9012 3456" becomes 16 digits; 12 to 19 digits
            // pass. Expiry must be yyyy-MM with a month from 01 to 12.
            String number = cardNumber == null ? "" : cardNumber.replaceAll("\\D", "");
            String cardExpiry = expiry == null ? "" : expiry;
            if (id.isEmpty() || !number.matches("\\d{12,19}") || !cardExpiry.matches("\\d{4}-(0[1-9]|1[0-2])")) {
                postCardSecretError(id);
                return;
            }
            networkExecutor.execute(() -> saveEncryptedCardSecret(id, number, cardExpiry));
        }

        @JavascriptInterface
        public void requestCardSecret(String cardId) {
            String id = cardId == null ? "" : cardId;
            // An empty id still gets an error callback, carrying the empty id.
            if (id.isEmpty()) {
                postCardSecretError(id);
                return;
            }
            networkExecutor.execute(() -> readEncryptedCardSecret(id));
        }

        @JavascriptInterface
        public void deleteCardSecret(String cardId) {
            // No callback is posted; the removal is written asynchronously and an empty id is
            // ignored.
            String id = cardId == null ? "" : cardId;
            if (!id.isEmpty()) {
                getSharedPreferences(CARD_VAULT_PREFS, MODE_PRIVATE).edit()
                        .remove(id)
                        .apply();
            }
        }

        @JavascriptInterface
        public void copySensitiveText(String value) {
            // Only 12 to 19 digits after stripping are copied; anything else is ignored without a
            // callback.
            String digits = value == null ? "" : value.replaceAll("\\D", "");
            if (!digits.matches("\\d{12,19}")) return;
            runOnUiThread(() -> copySensitiveValue(digits));
        }

        @JavascriptInterface
        public void setSensitiveScreen(boolean sensitive) {
            runOnUiThread(() -> {
                // FLAG_SECURE blocks screenshots and screen recording and blanks the window in the
                // recent-apps preview.
                if (sensitive) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            });
        }

        @JavascriptInterface
        public void hapticTap() {
            // View calls must run on the main thread, so the haptic tap is posted there.
            runOnUiThread(() -> webView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP));
        }

        @JavascriptInterface
        public void syncCalendarEvent(String scheduleId, String title, String date, String note, int reminderMinutes, String eventId) {
            // Nulls become empty strings and negative reminder minutes become 0, so later steps
            // need no null checks.
            PendingCalendarEvent event = new PendingCalendarEvent(
                    scheduleId == null ? "" : scheduleId,
                    title == null ? "" : title,
                    date == null ? "" : date,
                    note == null ? "" : note,
                    Math.max(0, reminderMinutes),
                    eventId == null ? "" : eventId
            );
            // The permission request and the calendar provider calls then run on the main thread.
            runOnUiThread(() -> requestCalendarSync(event));
        }

        @JavascriptInterface
        public void deleteCalendarEvent(String eventId) {
            // The permission and id checks happen inside deleteCalendarEventById.
            runOnUiThread(() -> deleteCalendarEventById(eventId));
        }
    }

    /**
     * Immutable snapshot of one sync request, kept while the permission dialog is open; eventId is
     * empty or the id returned by an earlier sync.
     */
    private static final class PendingCalendarEvent {
        final String scheduleId;
        final String title;
        final String date;
        final String note;
        final int reminderMinutes;
        final String eventId;

        PendingCalendarEvent(String scheduleId, String title, String date, String note, int reminderMinutes, String eventId) {
            this.scheduleId = scheduleId;
            this.title = title;
            this.date = date;
            this.note = note;
            this.reminderMinutes = reminderMinutes;
            this.eventId = eventId;
        }
    }

    /**
     * Price snapshot from either feed; previousClose is positive wherever current is, which both
     * construction sites ensure.
     */
    private static final class MarketQuote {
        final String name;
        final double current;
        final double previousClose;
        final String date;

        MarketQuote(String name, double current, double previousClose, String date) {
            this.name = name;
            this.current = current;
            this.previousClose = previousClose;
            this.date = date;
        }
    }

    /**
     * The defaults stand for no dividend data: irregular frequency, zero amount, empty dates and
     * an empty sourceName, which fetchSecurityDetails reads as no source found. dateKind stays
     * payment except in chart-derived data, which sets ex-date.
     */
    private static final class DividendInfo {
        String frequency = "irregular";
        double amount = 0;
        String exDate = "";
        String payDate = "";
        String status = "expected";
        boolean estimate = false;
        String dateKind = "payment";
        String sourceName = "";
        String sourceUrl = "";
    }

    /**
     * Result of one chart request: quote is null when no positive price was found, and dividend is
     * never null.
     */
    private static final class YahooSecurityData {
        MarketQuote quote;
        DividendInfo dividend = new DividendInfo();
    }

    /**
     * One dividend taken from the chart events, dated in UTC.
     */
    private static final class DividendEvent {
        final LocalDate date;
        final double amount;

        DividendEvent(LocalDate date, double amount) {
            this.date = date;
            this.amount = amount;
        }
    }
}
