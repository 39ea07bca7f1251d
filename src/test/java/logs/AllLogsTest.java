/*
 * Starts a private redis-server on port 6390 and an in-process HTTP server on port 4290 that keeps
 * every JSON body posted to /api/put. Each test writes log.properties, pushes records onto the
 * Redis list "loglist" and runs AllLogs.main with its output captured. It then checks the captured
 * text, the documents in the logs-test index and the collected metrics. clean() runs before every
 * test and empties Redis, the metrics list and the index, so each run starts with no groups.
 */
package logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import redis.clients.jedis.Jedis;

// Runs AllLogs.main against Elasticsearch and a Redis of its own (so logcounter starts missing), serving the TSDB
// URL itself. Each run ends at the bad record, pushed last.
public class AllLogsTest {

    private static final String INDEX_URL = "http://localhost:9200/logs-test";
    private static final String BAD = "{\"message\":\"end\",\"@timestamp\":\"bad\"}";
    /**
     * Neither timestamp carries a zone; T1 read as GMT is 1767225601500 ms, and T2 is half a
     * second later at 1767225602000 ms.
     */
    private static final String T1 = "2026-01-01T00:00:01.500";
    private static final String T2 = "2026-01-01T00:00:02.000";

    /**
     * Port 6390 matches both the redis-server started below and the redis.server.port written by
     * run().
     */
    private static Jedis jedis = new Jedis("127.0.0.1", 6390);
    /**
     * Filled by the server's handler in arrival order and compared as a whole list.
     */
    private static List<JSONObject> metrics = new ArrayList<JSONObject>();
    private ESUtils es = new ESUtils();

    @BeforeClass
    public static void startServices() throws Exception {
        // Timestamps are read as GMT whatever the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // The hook destroys the redis-server process when the JVM exits; --save "" turns off
        // snapshots to disk.
        Runtime.getRuntime().addShutdownHook(new Thread(
                new ProcessBuilder("redis-server", "--port", "6390", "--bind", "127.0.0.1", "--save", "").start()::destroy));
        HttpServer tsdb = HttpServer.create(new InetSocketAddress("127.0.0.1", 4290), 0);
        tsdb.createContext("/api/put", exchange -> {
            try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8")) {
                // The "\\A" delimiter makes next() return the entire request body as one token.
                metrics.add((JSONObject) new JSONParser().parse(body.useDelimiter("\\A").next()));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 sends the 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        tsdb.start();
        // redis-server starts asynchronously, so this polls up to 50 times, 100 ms apart, and then
        // proceeds even without a PONG.
        for (int tries = 50; !"PONG".equals(ping()) && tries > 0; tries--) {
            Thread.sleep(100);
        }
    }

    private static String ping() {
        try {
            return jedis.ping();
        }
        catch (RuntimeException e) {
            // Jedis reports a refused connection as a RuntimeException, which becomes null here so
            // polling continues.
            return null;
        }
    }

    @Before
    public void clean() throws Exception {
        // Removes loglist and logcounter along with any other keys.
        jedis.flushAll();
        metrics.clear();
        // The status is ignored because the index may not exist yet.
        request("DELETE", INDEX_URL);
    }

    private static int request(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Only the status code is read; an error status such as 404 comes back as a number rather
        // than an exception.
        return connection.getResponseCode();
    }

    private static String record(String message, String timestamp) {
        // The message is placed in the JSON without escaping, so callers pass text with no quotes
        // or backslashes.
        return "{\"message\":\"" + message + "\",\"type\":\"app\",\"host\":\"h1\",\"@timestamp\":\"" + timestamp + "\"}";
    }

    private String run(String debug, String... records) throws Exception {
        try (FileWriter properties = new FileWriter("log.properties")) {
            // The debug argument is written verbatim as debug.enable.
            properties.write("redis.server.ip=127.0.0.1\nredis.server.port=6390\nelasticsearch.url=http://localhost:9200/"
                    + "\nelasticsearch.index.name=logs-test\nelasticsearch.index.type=log\n"
                    + "save.tsdb.metric.url=http://localhost:4290/api/put\ndebug.enable=" + debug + "\n");
        }
        for (String record : records) {
            // rpush appends, so AllLogs reads the records in argument order.
            jedis.rpush("loglist", record);
        }
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        // stderr shares the captured stream, so stack traces appear in the returned text.
        System.setErr(System.out);
        try {
            AllLogs.main(new String[0]);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString();
    }

    private Map<Object, JSONObject> groups() throws Exception {
        // A match-all search with Elasticsearch's default page of ten hits, keyed by document _id.
        JSONObject hits = (JSONObject) es.parseJson(es.postJsonRequest(INDEX_URL + "/_search", null)).get("hits");
        Map<Object, JSONObject> groups = new HashMap<Object, JSONObject>();
        for (Object hit : (JSONArray) hits.get("hits")) {
            groups.put(((JSONObject) hit).get("_id"), (JSONObject) ((JSONObject) hit).get("_source"));
        }
        return groups;
    }

    @Test(timeout = 60000)
    public void startCreatesTheIndexThenWaitsOnLoglistAndStartsAgain() throws Exception {
        assertTrue(run("false", BAD).contains("Connection to redis sucessful"));
        // HEAD answers 200 only if the first run created the index.
        assertEquals(200, request("HEAD", INDEX_URL));

        // The second run gets no records, so it must block on loglist until this thread pushes BAD
        // about 2 s later; the elapsed-time check proves it waited.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            }
            catch (InterruptedException e) {
            }
            new Jedis("127.0.0.1", 6390).rpush("loglist", BAD);
        }).start();
        long start = System.currentTimeMillis();
        assertTrue(run("false").contains("Unparseable date: \"bad\""));
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test(timeout = 60000)
    public void alikeRecordsShareOneGroupWhoseCountKeepsEveryRecord() throws Exception {
        // The four login messages differ only in their five-part id, so they fall into group 1
        // with count 4; the last of them, at T2, sets the group's @timestamp.
        run("false", record("user 1a-2b-3c-4d-5e logged in", T1), record("disk full", T1),
                record("user 9z-8y-7x-6w-5v logged in", T1), record("user 0a-0b-0c-0d-0e logged in", T1),
                record("user 7k-7k-7k-7k-7k logged in", T2), BAD);

        Map<Object, JSONObject> groups = groups();
        assertEquals(2, groups.size());
        assertEquals(4L, groups.get("1").get("count"));
        assertEquals(T2, groups.get("1").get("@timestamp"));
        assertEquals("disk full", groups.get("2").get("message"));
        assertEquals(1L, groups.get("2").get("count"));
    }

    @Test(timeout = 60000)
    public void eachRecordSendsOneMetricOfItsGroupAtItsGmtTime() throws Exception {
        run("false", record("user 1a-2b-3c-4d-5e logged in", T1), record("disk full", T2),
                record("user 9z-8y-7x-6w-5v logged in", T2), BAD);

        String metric = "{\"metric\":\"log.group.%d\",\"value\":1,\"timestamp\":%d,\"tags\":{\"host\":\"h1\",\"type\":\"app\"}}";
        // One metric per record in order: group 1 at T1, group 2 at T2, then group 1 again at T2.
        assertEquals(Arrays.asList(es.parseJson(String.format(metric, 1, 1767225601500L)),
                es.parseJson(String.format(metric, 2, 1767225602000L)),
                es.parseJson(String.format(metric, 1, 1767225602000L))), metrics);
    }

    @Test(timeout = 60000)
    public void debugEnableTrueInAnyCasePrintsTheProgressLines() throws Exception {
        // "yes" does not enable debug output but "TRUE" does, so debug.enable is compared with
        // "true" ignoring case.
        String quiet = run("yes", record("disk full", T1), BAD);
        String verbose = run("TRUE", record("disk full", T1), record("user logged in", T1), BAD);

        for (String line : Arrays.asList("fetching record", "metric json", "indexed:", "update:")) {
            assertFalse(quiet.contains(line));
            assertTrue(verbose.contains(line));
        }
    }

    @Test(timeout = 60000)
    public void aBadTimestampEndsProcessingWithItsStackTrace() throws Exception {
        // BAD comes first, so main stops before the "disk full" record, which stays on the list.
        String output = run("false", BAD, record("disk full", T1));

        assertTrue(output.contains("java.text.ParseException: Unparseable date: \"bad\""));
        assertEquals(1L, (long) jedis.llen("loglist"));
    }

    @Test(timeout = 60000)
    public void onlyIdsOfFiveLowercaseHyphenatedPartsAreStripped() throws Exception {
        run("false", record("job 1a-2b-3c-4d-5e done", T1), record("job AB-CD-EF-GH-IJ done", T1),
                record("job 1a-2b-3c-4d done", T1), BAD);

        Map<Object, JSONObject> groups = groups();
        // Removing the id leaves the two spaces that surrounded it.
        assertEquals("job  done", groups.get("1").get("message"));
        // Uppercase parts and an id of only four parts are not stripped, so each of these messages
        // starts its own group.
        assertEquals("job AB-CD-EF-GH-IJ done", groups.get("2").get("message"));
        assertEquals("job 1a-2b-3c-4d done", groups.get("3").get("message"));
    }

    @Test(timeout = 60000)
    public void aMessageWithUnder85PercentOfTheTermsStartsAGroupOfItsOwn() throws Exception {
        // 10 terms: 8 in common is enough, 7 is not
        run("false", record("a b c d e f g h i j", T1), record("a b c d e f g h x y", T1),
                record("a b c d e f g x y z", T1), BAD);

        Map<Object, JSONObject> groups = groups();
        // The second message joins group 1; the third, sharing seven terms with the first, starts
        // group 2.
        assertEquals(2L, groups.get("1").get("count"));
        assertEquals("a b c d e f g x y z", groups.get("2").get("message"));
    }
}
