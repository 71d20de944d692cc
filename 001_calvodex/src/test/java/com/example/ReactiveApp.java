/*
 * Starts three servers in turn on ports the system picks, exercising each before the next. The
 * Reactor Netty and Vert.x servers are called through get(), which writes raw HTTP/1.1 over a
 * socket. The gRPC server is called through blocking stubs on one plaintext channel. Results go to
 * standard output for the test to match. After a 3 s pause the ART data is uploaded once and the
 * JVM exits with the servers still running.
 */
package com.example;

import com.calvodex.apminsight.agent.art.dispatcher.ARTDataDispatcher;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import io.grpc.CallOptions;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;
import io.vertx.core.Vertx;
import org.springframework.web.reactive.function.client.WebClient;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Run under the agent by ReactiveServersIT: a Reactor Netty, a Vert.x and a gRPC server, each
 * answering at once and later (on another thread), with success and failure. It calls each with the
 * distributed-tracing id header (gRPC with a traceparent of TRACE_ID), prints what it got, and has the
 * agent send its ART data. /reactor/call calls /reactor/hello through the Reactor Netty client,
 * /reactor/webclient calls /reactor/webclient/callee through Spring WebClient (on Reactor Netty).
 */
public class ReactiveApp {
    /**
     * Public so the test can look for it; sent only on the Greet call.
     */
    public static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";

    public static void main(String[] args) throws Exception {
        // Behind the licence check: the instance id an accepted connect would give.
        ContextInfoManager.getInstance().getDefaultContextInfo().setInstanceID("reactive-it");
        // Most routes answer at once: hello, missing and boom. /reactor/later answers with 202
        // after a 300 ms delay. call and webclient call back into this server, building their URL
        // from the Host header, which get() sets to localhost:port. bindNow blocks until the
        // server listens.
        DisposableServer reactor = HttpServer.create().host("localhost").port(0).route(routes -> routes
                .get("/reactor/hello", (req, res) -> res.sendString(Mono.just("hello")))
                .get("/reactor/later", (req, res) -> res.status(202).sendString(Mono.delay(Duration.ofMillis(300)).map(tick -> "later")))
                .get("/reactor/missing", (req, res) -> res.sendNotFound())
                .get("/reactor/boom", (req, res) -> res.send(Mono.error(new IllegalStateException("boom"))))
                .get("/reactor/call", (req, res) -> res.sendString(HttpClient.create().get().uri("http://" + req.requestHeaders().get("Host") + "/reactor/hello")
                        .responseContent().aggregate().asString()))
                .get("/reactor/webclient", (req, res) -> res.sendString(WebClient.create().get().uri("http://" + req.requestHeaders().get("Host") + "/reactor/webclient/callee")
                        .retrieve().bodyToMono(String.class)))
                .get("/reactor/webclient/callee", (req, res) -> res.sendString(Mono.just("callee")))).bindNow();
        get(reactor.port(), "/reactor/hello", "/reactor/later", "/reactor/missing", "/reactor/boom", "/reactor/call", "/reactor/webclient");

        Vertx vertx = Vertx.vertx();
        // Only /vertx/later is answered late, with 503 from a 300 ms timer; every other path gets
        // 200 "ok" at once. The listen future is awaited so the port is known before get() runs.
        int vertxPort = vertx.createHttpServer().requestHandler(req -> {
            if (req.path().equals("/vertx/later")) {
                vertx.setTimer(300, id -> req.response().setStatusCode(503).end("busy"));
            } else {
                req.response().end("ok");
            }
        }).listen(0, "localhost").toCompletionStage().toCompletableFuture().get().actualPort();
        get(vertxPort, "/vertx/now", "/vertx/later");

        // Messages are plain UTF-8 strings, so no generated message classes are needed.
        MethodDescriptor.Marshaller<String> text = new MethodDescriptor.Marshaller<String>() {
            public InputStream stream(String value) {
                return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
            }

            public String parse(InputStream stream) {
                try {
                    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // parse cannot throw the checked IOException, so it is wrapped.
                    throw new UncheckedIOException(e);
                }
            }
        };
        // Find and Boom copy this unary descriptor and change only the full method name.
        MethodDescriptor<String, String> greet = MethodDescriptor.newBuilder(text, text).setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("demo.Greeter/Greet").build();
        MethodDescriptor<String, String> find = greet.toBuilder().setFullMethodName("demo.Greeter/Find").build();
        MethodDescriptor<String, String> boom = greet.toBuilder().setFullMethodName("demo.Greeter/Boom").build();
        // Greet replies at once. Find answers NOT_FOUND from a new thread after 300 ms. Boom
        // throws inside the handler, so its call ends with an error status instead of a reply.
        Server grpc = ServerBuilder.forPort(0).addService(ServerServiceDefinition.builder("demo.Greeter")
                .addMethod(greet, ServerCalls.asyncUnaryCall((String name, io.grpc.stub.StreamObserver<String> reply) -> {
                    reply.onNext("hello " + name);
                    reply.onCompleted();
                }))
                .addMethod(find, ServerCalls.asyncUnaryCall((String name, io.grpc.stub.StreamObserver<String> reply) ->
                        new Thread(() -> {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            reply.onError(Status.NOT_FOUND.asRuntimeException());
                        }).start()))
                .addMethod(boom, ServerCalls.asyncUnaryCall((String name, io.grpc.stub.StreamObserver<String> reply) -> {
                    throw new IllegalStateException("boom");
                })).build()).build().start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", grpc.getPort()).usePlaintext().build();
        Metadata dt = new Metadata();
        // W3C traceparent layout: version 00, the 32-digit trace id, a parent span id, and flags
        // 01 marking the trace sampled.
        dt.put(Metadata.Key.of("traceparent", Metadata.ASCII_STRING_MARSHALLER), "00-" + TRACE_ID + "-00f067aa0ba902b7-01");
        // Only this call goes through the interceptor that attaches dt; Find and Boom use the bare
        // channel.
        System.out.println("grpc Greet " + ClientCalls.blockingUnaryCall(ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(dt)), greet, CallOptions.DEFAULT, "ann"));
        try {
            ClientCalls.blockingUnaryCall(channel, find, CallOptions.DEFAULT, "bob");
        } catch (StatusRuntimeException e) {
            // Prints "grpc Find NOT_FOUND" when the server's status arrives.
            System.out.println("grpc Find " + e.getStatus().getCode());
        }
        try {
            ClientCalls.blockingUnaryCall(channel, boom, CallOptions.DEFAULT, "cy");
        } catch (StatusRuntimeException e) {
            System.out.println("grpc Boom " + e.getStatus().getCode());
        }
        // The async processor checks waiting transactions every 200 ms; the ART processor then takes them.
        Thread.sleep(3000);
        new ARTDataDispatcher().run();
        // exit ends the JVM although the servers and the channel are still open.
        System.exit(0);
    }

    private static void get(int port, String... paths) throws IOException {
        for (String path : paths) {
            try (Socket socket = new Socket("localhost", port)) {
                // Connection: close makes the server close the socket after its response, which
                // lets readAllBytes return.
                socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost:" + port + "\r\nConnection: close\r\nX-" + WebApp.BRAND
                        + "-Id: dt-it\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Case-insensitive search over the whole response text, headers and body alike.
                boolean dt = response.toLowerCase().contains(("X-" + WebApp.BRAND + "-DT-Data:").toLowerCase());
                // Text up to the first CRLF is the status line, so /vertx/later prints its path
                // followed by a status line with 503.
                System.out.println(path + " " + response.substring(0, response.indexOf("\r\n")) + (dt ? " with DT data" : ""));
            }
        }
    }
}
