/*
 * Loads real database and cache clients through a class loader that weaves the classes matched by
 * WOVEN, runs their calls inside a background transaction opened by transaction(), and checks what
 * the agent recorded. Results are read from three places: the components of the awaited metric,
 * the trace entries in SequenceTraceStore, and the db metrics in the current metric store. Each
 * test does fixed work with known call counts and checks count, errors, external flag, host and
 * port. Settings changed with reInitialize are set back in finally blocks.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.StandIns;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.store.AbstractMetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.objectweb.asm.Opcodes;
import io.r2dbc.spi.ConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Real drivers and clients, woven by the agent's transformer, called inside a background
 * transaction against the local servers that .ci/run starts (PostgreSQL and MariaDB with user and
 * password "apm" and database "apmtest", Redis and memcached on their default ports).
 */
class DatabaseTrackersTest {
    /**
     * Classes to weave: the PostgreSQL, MySQL, DataStax, Guava, Jedis, spymemcached and r2dbc H2
     * packages, plus com.example.CqlSession and any class whose name starts with it, such as its
     * nested classes.
     */
    private static final String WOVEN = "(org\\.postgresql|com\\.mysql|com\\.datastax\\.driver|com\\.google\\.common|redis\\.clients|net\\.spy|io\\.r2dbc\\.h2)\\..*|com\\.example\\.CqlSession.*";
    private static SequenceProcessor processor;
    private static ApplicationConfig appConfig;
    private static ClassLoader clients;

    @BeforeAll
    static void start() throws Exception {
        AgentTestSupport.start();
        appConfig = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig();
        processor = AgentTestSupport.startProcessor();
        // Db metrics are read from the store: not one an earlier test left with a full db bucket.
        MetricStoreController.changeMetricStore();
        // Loads the client libraries woven, as the agent's transformer does in an application.
        clients = AgentTestSupport.wovenLoader(name -> name.matches(WOVEN));
    }

    @AfterAll
    static void stop() {
        AgentTestSupport.stopProcessor(processor);
    }

    /** Runs work as a background transaction; its components by name, as uploaded. */
    private static Map<String, JSONObject> transaction(String name, Callable<?> work) throws Exception {
        // The root is named after name, which is both the metric name awaited and the suffix of
        // the trace key "transaction/bckgrnd/" plus name.
        CustomAPITracker root = new CustomAPITracker(new BasicPointcutProperties("com/example/Jobs", name), null, null);
        root.setCustomSequenceName(name);
        SequenceSpace.SEQUENCE_BOOK.get().transformTracker(root);
        try {
            work.call();
        } finally {
            root.quit(Opcodes.RETURN, null);
            SequenceSpace.SEQUENCE_BOOK.get().cleanAndUpdate(root);
        }
        // The root counts the transaction after its calls have been recorded.
        JSONArray data = AgentTestSupport.awaitMetric(name, 1);
        Map<String, JSONObject> components = new HashMap<>();
        // Entry 1 of the metric data holds the components, keyed here by name, e.g. "PGSQL" or
        // "REDIS".
        for (Object component : (JSONArray) ((JSONObject) data.get(1)).get("components")) {
            components.put((String) ((JSONObject) component).get("name"), (JSONObject) component);
        }
        return components;
    }

    /** The trace entries of the transaction's calls. */
    private static List<JSONObject> traceEntries(String name) throws Exception {
        SequenceTrace trace = null;
        // Polls at most 100 times at 50 ms for the trace to be stored.
        for (int i = 0; i < 100 && (trace = SequenceTraceStore.get("transaction/bckgrnd/" + name)) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(trace, name);
        List<JSONObject> entries = new ArrayList<>();
        // Entry 1 of the trace is the root node; addEntries collects index 4 of every node, depth
        // first, root included.
        addEntries((JSONArray) AgentTestSupport.<JSONArray>json(trace).get(1), entries);
        return entries;
    }

    private static void addEntries(JSONArray node, List<JSONObject> entries) {
        entries.add((JSONObject) node.get(4));
        for (Object child : (JSONArray) node.get(5)) {
            addEntries((JSONArray) child, entries);
        }
    }

    private static void assertComponent(JSONObject component, long count, long errors, long port) {
        // Every checked component must also be external, on localhost, with the given port.
        assertEquals(List.of(count, errors, 1L, "localhost", port), List.of(component.get("ct"), component.get("error"), component.get("isExt"), component.get("host"), component.get("port")), component.toString());
    }

    /** The count of the db metric of that name (null if none). */
    private static Object dbMetricCount(String name) throws Exception {
        for (Metric metric : ((AbstractMetricStore) MetricStoreController.getMetricStore()).getMetrics()) {
            if (metric.getMetricName().getName().equals(name)) {
                // Index 3 of the metric's first data array is its count, e.g. 3 for the loop's
                // three selects; a name not found in the store gives null.
                return ((List<?>) AgentTestSupport.<JSONArray>json(metric.getMetricData()).get(0)).get(3);
            }
        }
        return null;
    }

    private static Connection connect(String driver, String url) throws Exception {
        Properties credentials = new Properties();
        credentials.setProperty("user", "apm");
        credentials.setProperty("password", "apm");
        // Creating the driver from clients and calling connect on it uses the woven class and not
        // one from the test's own loader.
        return ((Driver) clients.loadClass(driver).getConstructor().newInstance()).connect(url, credentials);
    }

    /** A statement, a batch of a prepared insert, a prepared query and a failing statement. */
    private static Object work(Connection connection) throws SQLException {
        Statement statement = connection.createStatement();
        // A temporary table lives only as long as this connection, so each connection starts
        // without items.
        statement.execute("CREATE TEMPORARY TABLE items (id INT, name TEXT)");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO items VALUES (?, ?)");
        for (int id = 1; id <= 2; id++) {
            insert.setInt(1, id);
            insert.setString(2, "item" + id);
            insert.addBatch();
        }
        insert.executeBatch();
        PreparedStatement select = connection.prepareStatement("SELECT name FROM items WHERE id = ?");
        select.setInt(1, 2);
        select.executeQuery().close();
        // missing_items never exists, so this query fails; its SQLException is returned as the
        // work's result.
        return assertThrows(SQLException.class, () -> statement.executeQuery("SELECT name FROM missing_items"));
    }

    @Test
    void jdbcCallsCountForTheirVendorAndShowTheirQueriesHostAndPort() throws Exception {
        try (Connection pg = connect("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/apmtest");
             Connection maria = connect("com.mysql.cj.jdbc.Driver", "jdbc:mysql://localhost:3306/apmtest")) {
            // A threshold of 0 gives every PostgreSQL query entry a stack trace; it is set back to
            // 3 before the MariaDB run.
            appConfig.reInitialize(Map.of("transaction.trace.sql.stacktrace.threshold", "0"));
            try {
                // The work is expected to count as six calls with one error under PGSQL on port
                // 5432.
                assertComponent(transaction("pg", () -> work(pg)).get("PGSQL"), 6, 1, 5432);
            } finally {
                appConfig.reInitialize(Map.of("transaction.trace.sql.stacktrace.threshold", "3"));
            }
            // With parametrizing off, the MariaDB queries keep their literal values, as the later
            // check on the insert batch shows.
            appConfig.reInitialize(Map.of("transaction.trace.sql.parametrize", "false"));
            try {
                assertComponent(transaction("maria", () -> work(maria)).get("MYSQL"), 6, 1, 3306);
            } finally {
                appConfig.reInitialize(Map.of("transaction.trace.sql.parametrize", "true"));
            }
        }
        List<String> queries = new ArrayList<>();
        for (JSONObject entry : traceEntries("pg")) {
            queries.add((String) entry.get("query"));
            // An entry with a query must have a stack trace, the database name apmtest and the
            // host localhost; entries without a query are not checked.
            assertTrue(entry.get("query") == null || (entry.get("stacktrace") != null && "apmtest".equals(entry.get("dn")) && "localhost".equals(entry.get("host"))), entry.toString());
        }
        // The batch appears twice: once as the prepared text and once as the form the driver
        // sends, with ::int4 casts and both rows joined by a semicolon.
        assertTrue(queries.containsAll(List.of("INSERT INTO items VALUES (?, ?)", "INSERT INTO items VALUES ((?::int4), (?));INSERT INTO items VALUES ((?::int4), (?))",
                "SELECT name FROM items WHERE id = ?", "SELECT name FROM missing_items")), queries.toString());
        queries.clear();
        for (JSONObject entry : traceEntries("maria")) {
            queries.add((String) entry.get("query"));
            // MariaDB ran after the stack trace threshold was set back to 3, so its entries carry
            // none.
            assertEquals(null, entry.get("stacktrace"));
        }
        assertTrue(queries.contains("INSERT INTO items VALUES (1, 'item1');INSERT INTO items VALUES (2, 'item2')"), queries.toString());
    }

    @Test
    void queriesOfALoopCountAsOneComponentWithItsAddress() throws Exception {
        try (Connection pg = connect("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/apmtest")) {
            Statement statement = pg.createStatement();
            // One slot, index 0, is passed to both handler calls as the loop's tracker holder.
            LoopTracker[] loops = new LoopTracker[1];
            Map<String, JSONObject> components = transaction("loop", () -> {
                Tracker root = SequenceSpace.SEQUENCE_BOOK.get().getRootTracker();
                // As woven code drives a loop: its entry reached on each pass, then its end.
                for (int pass = 0; pass < 3; pass++) {
                    // Called on each pass, as woven code would at the loop's entry; endLoop after
                    // the last pass closes the loop.
                    JavaAgent.getHandler().initAndTrackLoop(loops, "com/example/Jobs", "loop", "()V", 0, root);
                    statement.executeQuery("SELECT relname FROM pg_class LIMIT 1").close();
                }
                JavaAgent.getHandler().endLoop(loops, 0, root);
                return null;
            });
            // Three queries inside the loop still give one PGSQL component, with a count of 3 and
            // its port.
            assertComponent(components.get("PGSQL"), 3, 0, 5432);
            // The db metric name is built from operation, table and database, e.g. select on
            // pg_class in apmtest.
            assertEquals(3L, dbMetricCount("db/select/pg_class/apmtest"));
        }
    }

    @Test
    void ddlCountsUnderTheTableAfterIfExists() throws Exception {
        try (Connection pg = connect("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/apmtest")) {
            Statement statement = pg.createStatement();
            transaction("ddl", () -> {
                statement.execute("create temporary table if not exists orders (id int)");
                return statement.execute("drop table if exists orders cascade");
            });
            // The "if not exists" and "if exists ... cascade" wording must not change the table
            // name: the create and the drop each count once under orders.
            assertEquals(Arrays.asList(1L, 1L), Arrays.asList(dbMetricCount("db/create/orders/apmtest"), dbMetricCount("db/drop/orders/apmtest")));
        }
    }

    @Test
    void redisAndMemcachedCallsCountForTheirComponents() throws Exception {
        Class<?> jedisClass = clients.loadClass("redis.clients.jedis.Jedis");
        Class<?> memcachedClass = clients.loadClass("net.spy.memcached.MemcachedClient");
        Object jedis = jedisClass.getConstructor(String.class, int.class).newInstance("localhost", 6379);
        Object memcached = memcachedClass.getConstructor(InetSocketAddress[].class).newInstance((Object) new InetSocketAddress[]{new InetSocketAddress("localhost", 11211)});
        try {
            Map<String, JSONObject> components = transaction("caches", () -> {
                jedisClass.getMethod("set", String.class, String.class).invoke(jedis, "apm-key", "cached");
                assertEquals("cached", jedisClass.getMethod("get", String.class).invoke(jedis, "apm-key"));
                ((Future<?>) memcachedClass.getMethod("set", String.class, int.class, Object.class).invoke(memcached, "apm-key", 60, "cached")).get();
                return memcachedClass.getMethod("get", String.class).invoke(memcached, "apm-key");
            });
            // Each cache sees a set and a get, so two calls with no errors, on their default
            // ports.
            assertComponent(components.get("REDIS"), 2, 0, 6379);
            assertComponent(components.get("MEMCACHED"), 2, 0, 11211);
        } finally {
            jedisClass.getMethod("close").invoke(jedis);
            memcachedClass.getMethod("shutdown").invoke(memcached);
        }
    }

    @Test
    void failedCassandraExecuteCountsAsAnErrorOfItsComponent() throws Exception {
        Class<?> clusterClass = clients.loadClass("com.datastax.driver.core.Cluster");
        Object builder = clusterClass.getMethod("builder").invoke(null);
        builder.getClass().getMethod("addContactPoint", String.class).invoke(builder, "127.0.0.1");
        // A free port with nothing listening makes every execute fail.
        builder.getClass().getMethod("withPort", int.class).invoke(builder, StandIns.freePort());
        Object cluster = builder.getClass().getMethod("build").invoke(builder);
        Object session = clusterClass.getMethod("newSession").invoke(cluster);
        Method execute = clients.loadClass("com.datastax.driver.core.Session").getMethod("execute", String.class);
        try {
            // No server listens: the nested executeAsync fails first, with the exception execute throws.
            JSONObject cassandra = transaction("cassandra", () -> assertThrows(InvocationTargetException.class, () -> execute.invoke(session, "SELECT * FROM system.local"))).get("CASSANDRA");
            // Despite the nested call, the failure counts once, as one call with one error.
            assertEquals(List.of(1L, 1L), List.of(cassandra.get("ct"), cassandra.get("error")), cassandra.toString());
        } finally {
            clusterClass.getMethod("close").invoke(cluster);
        }
    }

    @Test
    void cassandraAsyncQueryEndsWhenADriverThreadFailsItsFuture() throws Exception {
        // CqlSession is woven along with the driver classes, and its query object has a fail
        // method that is driven from another thread.
        Object session = clients.loadClass("com.example.CqlSession").getConstructor().newInstance();
        Method executeAsync = clients.loadClass("com.datastax.driver.core.Session").getMethod("executeAsync", String.class);
        // Ending the query from the driver thread needs the async processor running; it is stopped
        // in finally.
        AsyncSequenceProcessor asyncProcessor = AgentTestSupport.startAsyncProcessor();
        try {
            JSONObject cassandra = transaction("cassandra-async", () -> {
                Object query = executeAsync.invoke(session, "SELECT * FROM system.local");
                Thread driver = new Thread(() -> {
                    try {
                        query.getClass().getMethod("fail", Throwable.class).invoke(query, new IllegalStateException("no host"));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                driver.start();
                // Joining before the work returns makes the failure happen before the root is
                // ended.
                driver.join();
                return null;
            }).get("CASSANDRA");
            assertEquals(List.of(1L, 1L), List.of(cassandra.get("ct"), cassandra.get("error")), cassandra.toString());
        } finally {
            AgentTestSupport.stopAsyncProcessor(asyncProcessor);
        }
    }

    @Test
    void r2dbcQueryOnH2CountsForR2dbc() throws Exception {
        Class<?> configClass = clients.loadClass("io.r2dbc.h2.H2ConnectionConfiguration");
        Object builder = configClass.getMethod("builder").invoke(null);
        builder.getClass().getMethod("inMemory", String.class).invoke(builder, "apm");
        Object config = builder.getClass().getMethod("build").invoke(builder);
        ConnectionFactory factory = (ConnectionFactory) clients.loadClass("io.r2dbc.h2.H2ConnectionFactory").getConstructor(configClass).newInstance(config);
        // The in-memory database and its connection are set up outside the transaction, so only
        // the query is counted.
        io.r2dbc.spi.Connection connection = Mono.from(factory.create()).block();
        Map<String, JSONObject> components = transaction("r2dbc", () -> Flux.from(connection.createStatement("SELECT ? AS x").bind(0, 7).execute())
                .flatMap(result -> result.map((row, metadata) -> row.get(0))).blockLast());
        // The one query is expected to count once under R2DBC.
        assertEquals(1L, components.get("R2DBC").get("ct"), components.toString());
        Mono.from(connection.close()).block();
    }
}
