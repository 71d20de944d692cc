package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.example.WebApp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * WebApp under the agent jar, with the collector stand-in behind the licence check.
 */
class WebTransactionsIT {

    /** The figures rt, min, max, count, apdex, satisfied, tolerating, frustrated, errors of a web transaction. */
    private static String[] apdex(String data, String name) {
        Matcher figures = Pattern.compile(Pattern.quote("{\"ns\":\"transaction\\/http\\/" + name.replace("/", "\\/") + "\",\"name\":\"apdex\",\"type\":\"apdex\",\"data\":[[")
                + "([^\\]]*)\\]").matcher(data);
        assertTrue(figures.find(), name + " in " + data);
        // Index 3 is the count, 5 to 7 are satisfied, tolerating and frustrated, and 8 is errors.
        return figures.group(1).split(",");
    }

    @TempDir
    static Path home;
    private static String out;
    private static String data;
    private static String trace;

    @BeforeAll
    static void runApp() throws Exception {
        File collector = home.resolve("collector").toFile();
        // Sampling factor 2 and input-parameter capture shape what the trace tests expect. The DT
        // id is the same dt-it passed to the app below.
        Files.writeString(home.resolve("apminsight.conf"), "license.key=test_licence_key\napplication.name=web-it\napm.host=http://localhost:"
                + StandIns.collector(collector) + "\ndata.caching.enabled=true\ndistributed.tracing.id=dt-it\nwebtransaction.capture.input.params=true\n"
                + "webtransaction.sampling.factor=2\n");
        out = StandIns.runUnderAgent(home.toFile(), 90, WebApp.class, "dt-it");
        // Filled once here and read by every test.
        data = StandIns.stored(collector, "data");
        trace = StandIns.stored(collector, "trace");
    }

    @Test
    void requestsOfAServletContainerBecomeWebTransactions() {
        // Only the request whose DT id header holds the configured id gets the DT-data header.
        String[] responses = out.split("\n");
        // The first response carries the DT-data header, whose JSON names this instance and the
        // shop transaction.
        assertTrue(responses[0].startsWith("/shop HTTP/1.1 200 OK | X-" + WebApp.BRAND + "-DT-Data: {"), responses[0]);
        assertTrue(responses[0].contains("\"instance_id\":\"web-it\"") && responses[0].contains("\"t_name\":\"transaction\\/http\\/shop\""), responses[0]);
        // The second /shop response is checked to carry no header.
        assertEquals("/shop HTTP/1.1 200 OK", responses[1]);
        assertTrue(responses[2].contains(" 500 "), responses[2]);

        String[] shop = apdex(data, "shop");
        // Both /shop requests are counted with no errors. The split among satisfied, tolerating
        // and frustrated depends on timing, so only their sum is fixed at 2.
        assertEquals("2", shop[3]);
        assertEquals("0", shop[8]);
        assertEquals(2, Integer.parseInt(shop[5]) + Integer.parseInt(shop[6]) + Integer.parseInt(shop[7]));
        // The erroneous request counts as an error and is left out of the Apdex score.
        assertArrayEquals(new String[]{"1", "0.0", "0", "0", "0", "1"}, Arrays.copyOfRange(apdex(data, "pay"), 3, 9));
        // Error counts are keyed by exception class.
        assertTrue(data.contains("\"jakarta.servlet.ServletException\":1"), data);
        // The Spring controller's request, named by its path.
        assertEquals("1", apdex(data, "spring/orders/*")[3]);

        // The password value in the query string is replaced by the mask, and the raw value must
        // appear nowhere.
        assertTrue(trace.contains("\"http_query_str\":\"user=ann&password=" + HttpParamsObfuscator.MASK + "\""), trace);
        assertFalse(trace.contains("s3cret"), trace);
    }

    @Test
    void syntheticRequestsAreAllReportedAndTracedWhateverTheSamplingFactor() {
        // Four synthetic requests are counted despite sampling factor 2.
        assertEquals("4", apdex(data, "shop/synthetic")[3]);
        // Splitting on the name gives one more piece than there are occurrences, so 5 pieces means
        // 4 traces.
        assertEquals(5, trace.split(Pattern.quote("\"t_name\":\"transaction\\/http\\/shop\\/synthetic\"")).length, trace);
    }

    @Test
    void theSyntheticKeyIsACustomParameterOfItsTransaction() {
        assertTrue(trace.contains("\"" + AgentServiceConstants.SYNTHETIC_KEY + "\":[\"syn-1\"]"), trace);
    }

    @Test
    void aRumAppKeyGoesWithTheNextUploadAlone() {
        String[] uploads = data.split("\n");
        // Two data uploads in all, and the RUM app key is in exactly one of them.
        assertEquals(2, uploads.length, data);
        assertEquals(1, Arrays.stream(uploads).filter(upload -> upload.contains("\"" + AgentServiceConstants.RUM_APPKEY + "\":[\"rum-1\"]")).count(), data);
    }
}
