/*
 * Checks the market jobs the page asks for: exchange rates, holding quotes, security search, and
 * security details with dividend projections. Each job is invoked with PandaHost.call and answered
 * with a script calling a window callback. The answer helper strips the callback name and parses
 * its arguments as a JSON array, so for search and details the second argument is a JSON string
 * that is parsed again. Several dividend checks compare against LocalDate.now, so they hold on any
 * day the tests run.
 */
package com.jallenia.assets;

import static com.jallenia.assets.stubs.PandaHost.call;
import static com.jallenia.assets.stubs.PandaHost.callNow;
import static com.jallenia.assets.stubs.PandaHost.lastAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallenia.assets.stubs.PandaHost;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exchange rates, quotes, search and security details through PandaDevice, answered by the stand-in web services of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = PandaHost.start();
    }

    /** The arguments of the callback that the activity last evaluated. */
    private JSONArray answer(String callback) throws Exception {
        // Fails, with the whole script as the message, if another callback answered. The arguments
        // lie between the first '(' and the last ')', so wrapping them in brackets turns
        // ("d1","{...}") into a two-item JSON array.
        String script = lastAnswer(activity);
        assertTrue(script, script.startsWith("window." + callback + "("));
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
    }

    private JSONArray searchResults(String query) throws Exception {
        call(activity, "searchSecurities", "r1", query);
        // Index 1 because index 0 echoes the request id r1.
        return new JSONArray(answer("PandaSecuritySearchResult").getString(1));
    }

    private JSONObject details(String market, String symbol) throws Exception {
        call(activity, "requestSecurityDetails", "d1", market, symbol);
        return new JSONObject(answer("PandaSecurityDetailsResult").getString(1));
    }

    /**
     * Exactly one result is expected; its market, symbol and currency are joined, e.g. "HK 00700
     * HKD".
     */
    private static String code(JSONArray results) throws Exception {
        assertEquals(1, results.length());
        JSONObject item = results.getJSONObject(0);
        return item.getString("market") + " " + item.getString("symbol") + " " + item.getString("currency");
    }

    @Test
    public void exchangeRateIsTheCrossRate() throws Exception {
        // The lower-case usd comes back upper-cased; the rate is the CNY rate per euro divided by
        // the USD rate per euro, given to ten decimals.
        call(activity, "requestExchangeRate", "usd", "CNY");
        assertEquals("window.PandaExchangeRateResult(\"USD\",\"CNY\",7.2380952381,\"2026-12-15\");", lastAnswer(activity));
    }

    @Test
    public void unsupportedCurrencyIsAnsweredAtOnce() throws Exception {
        // XYZ is unsupported, so the error callback echoes both codes.
        callNow(activity, "requestExchangeRate", "USD", "XYZ");
        assertEquals("window.PandaExchangeRateError(\"USD\",\"XYZ\");", lastAnswer(activity));
    }

    @Test
    public void holdingQuoteAndItsErrors() throws Exception {
        // Price and previous close come back with eight decimals, followed by the name and the
        // quote date.
        call(activity, "requestMarketQuote", "h1", "sh600000");
        assertEquals("window.PandaMarketQuoteResult(\"h1\",10.52000000,10.40000000,\"浦发银行\",\"2026-12-15\");", lastAnswer(activity));
        // An empty id, a code with a space or '!', and an unknown code each give the error
        // callback with the id echoed.
        callNow(activity, "requestMarketQuote", "", "sh600000");
        assertEquals("window.PandaMarketQuoteError(\"\");", lastAnswer(activity));
        callNow(activity, "requestMarketQuote", "h2", "sh 600000!");
        assertEquals("window.PandaMarketQuoteError(\"h2\");", lastAnswer(activity));
        call(activity, "requestMarketQuote", "h3", "sh999999");
        assertEquals("window.PandaMarketQuoteError(\"h3\");", lastAnswer(activity));
    }

    @Test
    public void searchListsServiceRows() throws Exception {
        JSONArray results = searchResults("腾讯");
        assertEquals("HK 00700 HKD", code(results));
        assertEquals("腾讯控股", results.getJSONObject(0).getString("name"));
    }

    @Test
    public void searchOffersTheTypedCodeOnce() throws Exception {
        // Typed codes resolve to one result each: 300750 to SZ, 601988 to SH, 8 to HK padded to
        // 00008, and " tsla " trimmed and upper-cased to US TSLA.
        assertEquals("SZ 300750 CNY", code(searchResults("300750")));
        assertEquals("SH 601988 CNY", code(searchResults("601988")));
        assertEquals("HK 00008 HKD", code(searchResults("8")));
        assertEquals("US TSLA USD", code(searchResults(" tsla ")));
        // The service lists aapl.oq: its suffix goes, and the typed AAPL is not offered again.
        JSONArray apple = searchResults("aapl");
        assertEquals("US AAPL USD", code(apple));
        assertEquals("苹果", apple.getJSONObject(0).getString("name"));
        // A query of only '!' gives the search error.
        call(activity, "searchSecurities", "r2", "!!!");
        assertEquals("window.PandaSecuritySearchError(\"r2\");", lastAnswer(activity));
    }

    @Test
    public void shStockDetailsProjectItsYahooDividend() throws Exception {
        JSONObject result = details("sh", "600000");
        assertEquals("浦发银行", result.getString("name"));
        // The projected ex-date is the next July 16 not before today, so it falls within the
        // coming year; the annual 0.45 dividend pays on that same day and is flagged as an
        // estimate.
        assertEquals(10.52, result.getDouble("currentPrice"), 1e-9);
        assertEquals("annual", result.getString("dividendFrequency"));
        assertEquals(0.45, result.getDouble("dividendPerShare"), 1e-9);
        LocalDate exDate = LocalDate.parse(result.getString("exDate"));
        assertFalse(exDate.isBefore(LocalDate.now()));
        assertTrue(exDate.isBefore(LocalDate.now().plusYears(1)));
        assertEquals("-07-16", result.getString("exDate").substring(4));
        assertEquals(result.getString("exDate"), result.getString("payDate"));
        assertTrue(result.getBoolean("dividendIsEstimate"));
        assertEquals("expected ex-date", result.getString("dividendStatus") + " " + result.getString("dividendDateKind"));
        // The source link uses the .SS form of the symbol for the sh market.
        assertTrue(result.getString("sourceUrl").contains("600000.SS"));
    }

    @Test
    public void usStockDetailsKeepNasdaqsExToPayGap() throws Exception {
        // Lower-case aapl is accepted; the quarterly 0.27 ex-date lands on the 9th, not before
        // today, and payDate keeps the three-day gap found in the history.
        JSONObject result = details("US", "aapl");
        assertEquals("Nasdaq 派息记录", result.getString("sourceName"));
        assertEquals("quarterly", result.getString("dividendFrequency"));
        assertEquals(0.27, result.getDouble("dividendPerShare"), 1e-9);
        LocalDate exDate = LocalDate.parse(result.getString("exDate"));
        assertFalse(exDate.isBefore(LocalDate.now()));
        assertEquals(9, exDate.getDayOfMonth());
        assertEquals(exDate.plusDays(3).toString(), result.getString("payDate"));
        assertTrue(result.getBoolean("dividendIsEstimate"));
    }

    @Test
    public void usStockWithOnePastNasdaqDividendShowsItAsHistorical() throws Exception {
        // A single past dividend is shown as it was, ex 2019-03-14 and paid 2019-03-29, marked
        // historical and irregular rather than estimated.
        JSONObject result = details("US", "GME");
        assertEquals("irregular", result.getString("dividendFrequency"));
        assertEquals("2019-03-14 2019-03-29", result.getString("exDate") + " " + result.getString("payDate"));
        assertEquals("historical", result.getString("dividendStatus"));
        assertFalse(result.getBoolean("dividendIsEstimate"));
    }

    @Test
    public void sgovDetailsFollowItsSchedule() throws Exception {
        JSONObject result = details("US", "SGOV");
        assertEquals(100.47, result.getDouble("currentPrice"), 1e-9);
        assertEquals("iShares 官方派息日程", result.getString("sourceName"));
        assertEquals("monthly", result.getString("dividendFrequency"));
        assertEquals(0.295765, result.getDouble("dividendPerShare"), 1e-9);
        // payDate may be empty; when it is present, it is not before today.
        String payDate = result.getString("payDate");
        assertTrue(payDate.isEmpty() || !LocalDate.parse(payDate).isBefore(LocalDate.now()));
    }

    @Test
    public void unknownSymbolDetailsAreAnError() throws Exception {
        // An unknown symbol gives the details error with the request id.
        call(activity, "requestSecurityDetails", "d2", "US", "ZZZZ");
        assertEquals("window.PandaSecurityDetailsError(\"d2\");", lastAnswer(activity));
    }
}
