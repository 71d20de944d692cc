/*
 * Starts an in-process JDK HttpServer that records each request's headers by path in SEEN, and
 * reserves a port nothing listens on. It then runs one annotated method per client family, each
 * driving its client through calls() against base and closed. After turning distributed tracing
 * off through updateConfig it makes one more Vert.x call. It prints the recorded tracing headers
 * for each family's /ok, waits so the hanging task is old enough, and uploads through AgentData
 * before exiting.
 */
package com.example;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.trackers.httpclient.DistributedTracingHeaders;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import io.vertx.core.Vertx;
import io.vertx.core.http.RequestOptions;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run under the agent by HttpClientsIT: a local server answering 200 on /&lt;family&gt;/ok and 404
 * elsewhere. One background transaction per client family calls /ok, /missing and a closed port
 * (Vert.x: /ok and /missing at once); then OkHttp calls once outside any transaction, and Vert.x
 * once more with distributed tracing off. Async work: the same task given three times, a task that
 * throws and one that hangs. Prints the headers the server saw on each /ok.
 */
public class HttpApp {
    /**
     * One request by one client; calls() catches whatever it throws and goes on.
     */
    interface Fetch {
        void fetch(String url) throws Exception;
    }

    /**
     * Request path to the headers the server received, written from server threads and read by
     * main; a later request to the same path replaces the entry.
     */
    static final Map<String, Headers> SEEN = new ConcurrentHashMap<>();
    static String base;
    /**
     * A port that was bound and released at once, so requests to it are expected to fail to
     * connect.
     */
    static String closed;
    static final io.vertx.core.http.HttpClient VERTX = Vertx.vertx().createHttpClient();

    public static void main(String[] args) throws Exception {
        // Behind the licence check: the instance id an accepted connect would give.
        ContextInfoManager.getInstance().getDefaultContextInfo().setInstanceID("http-it");
        ContextInfoManager.getInstance().getDefaultContextInfo().setPathAnalysisAppID("app-7");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            SEEN.put(path, exchange.getRequestHeaders());
            byte[] body = "hello".getBytes();
            // Only paths ending in /ok answer 200, so "/jdk/ok" gets 200 and "/jdk/missing" 404;
            // both carry the five-byte body.
            exchange.sendResponseHeaders(path.endsWith("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/";
        }
        HttpApp app = new HttpApp();
        long started = System.currentTimeMillis();
        app.hang();
        app.jdk();
        app.urlConnection();
        app.apache4();
        app.apache5();
        app.okhttp();
        app.vertx();
        app.jdkAsync();
        app.supply();
        app.supplyError();
        // Made outside any annotated method, so no transaction surrounds this call.
        okFetch(base + "background/ok");
        // As after an edit of apminsight.conf.
        ContextInfoManager.getInstance().getDefaultContextInfo().updateConfig(Map.of("distributed.tracing.enabled", "false"));
        app.vertxWithoutDT();
        // getFirst yields null for an absent header, printed as "null". Every listed family must
        // have reached its /ok, or seen is null here.
        for (String family : new String[]{"jdk", "huc", "apache4", "apache5", "okhttp", "vertx", "jdkasync", "background"}) {
            Headers seen = SEEN.get("/" + family + "/ok");
            System.out.println("headers " + family + " " + seen.getFirst(DistributedTracingHeaders.DT_ID_HEADER) + " " + seen.getFirst(DistributedTracingHeaders.TRACEPARENT_HEADER)
                    + " " + seen.getFirst(DistributedTracingHeaders.ORIGIN_HEADER));
        }
        System.out.println("port " + server.getAddress().getPort());
        // With sendAndExit's 2 s, the hanging task's caller is past async.tracker.ttl (3 s) and checked.
        Thread.sleep(Math.max(0, started + 1500 - System.currentTimeMillis()));
        AgentData.sendAndExit();
    }

    static void calls(String family, Fetch client) {
        // For "jdk": base+"jdk/ok", base+"jdk/missing" and closed+"jdk", each tried even when an
        // earlier one threw.
        for (String url : new String[]{base + family + "/ok", base + family + "/missing", closed + family}) {
            try {
                client.fetch(url);
            } catch (Exception e) {
                System.out.println(family + " " + e.getClass().getSimpleName());
            }
        }
    }

    @ApmRootTracker(txnName = "jdk")
    public void jdk() {
        HttpClient client = HttpClient.newHttpClient();
        calls("jdk", url -> client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()));
    }

    @ApmRootTracker(txnName = "huc")
    public void urlConnection() {
        // getResponseCode is what sends the request; a 404 comes back as a code, not an exception.
        calls("huc", url -> ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @ApmRootTracker(txnName = "apache4")
    public void apache4() {
        org.apache.http.impl.client.CloseableHttpClient client = org.apache.http.impl.client.HttpClients.createDefault();
        // Closing the response frees its connection for the next call of the same client.
        calls("apache4", url -> client.execute(new org.apache.http.client.methods.HttpGet(url)).close());
    }

    @ApmRootTracker(txnName = "apache5")
    public void apache5() {
        org.apache.hc.client5.http.impl.classic.CloseableHttpClient client = org.apache.hc.client5.http.impl.classic.HttpClients.createDefault();
        calls("apache5", url -> client.execute(new org.apache.hc.client5.http.classic.methods.HttpGet(url)).close());
    }

    @ApmRootTracker(txnName = "okhttp")
    public void okhttp() {
        calls("okhttp", HttpApp::okFetch);
    }

    static void okFetch(String url) throws Exception {
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().close();
    }

    @ApmRootTracker(txnName = "vertx")
    public void vertx() {
        // Both requests start before the join, so they overlap inside the one transaction; Vert.x
        // makes no closed-port call.
        CompletableFuture.allOf(vertxGet(base + "vertx/ok"), vertxGet(base + "vertx/missing")).join();
    }

    @ApmRootTracker(txnName = "vertxnodt")
    public void vertxWithoutDT() {
        vertxGet(base + "vertxnodt/ok").join();
    }

    static CompletableFuture<?> vertxGet(String url) {
        // request() opens the request and send() issues it. The Vert.x future becomes a
        // CompletableFuture completed with the response, and a 404 is not a failure.
        return VERTX.request(new RequestOptions().setAbsoluteURI(url)).compose(request -> request.send()).toCompletionStage().toCompletableFuture();
    }

    @ApmRootTracker(txnName = "jdkasync")
    public void jdkAsync() {
        HttpClient client = HttpClient.newHttpClient();
        // sendAsync runs the exchange off this thread; join waits here and wraps a failure in
        // CompletionException.
        calls("jdkasync", url -> client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).join());
    }

    @ApmRootTracker(txnName = "supply")
    public void supply() {
        Runnable task = () -> calls("supply", HttpApp::okFetch);
        // The same Runnable runs three times on the common pool, nine calls in all under "supply";
        // join returns once all three end.
        CompletableFuture.allOf(CompletableFuture.runAsync(task), CompletableFuture.runAsync(task), CompletableFuture.runAsync(task)).join();
    }

    @ApmRootTracker(txnName = "supplyerror")
    public void supplyError() {
        // exceptionally turns the failure into null, so join returns normally and the transaction
        // itself does not throw.
        CompletableFuture.supplyAsync(() -> {
            throw new IllegalStateException("async work failed");
        }).exceptionally(th -> null).join();
    }

    @ApmRootTracker(txnName = "hang")
    public void hang() {
        // The future is not joined, so the method returns while the task still sleeps 60 s.
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }
}
