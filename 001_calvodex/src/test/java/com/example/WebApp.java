package com.example;

import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Run under the agent by WebTransactionsIT: a servlet container with two servlets (one failing)
 * and a Spring MVC controller. It sends itself requests, prints each status line with the
 * distributed-tracing response header, and then has the agent send its data twice.
 */
public class WebApp {
    // The header names, as the agent's constants spell its product name.
    public static final String BRAND = AgentServiceConstants.SYNTHETIC_KEY.replace("SyntheticKey", "");

    public static void main(String[] args) throws Exception {
        // Behind the licence check: the instance id an accepted connect would give.
        ContextInfoManager.getInstance().getDefaultContextInfo().setInstanceID("web-it");
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("ok");
            }
        }), "/shop/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
                throw new ServletException("payment refused");
            }
        }), "/pay");
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(Orders.class);
        context.addServlet(new ServletHolder(new DispatcherServlet(spring)), "/spring/*");
        server.setHandler(context);
        server.start();
        int port = server.getURI().getPort();
        get(port, "/shop", "X-" + BRAND + "-Id: " + args[0]);
        get(port, "/shop", "X-" + BRAND + "-Id: another-id");
        get(port, "/pay?user=ann&password=s3cret", null);
        get(port, "/spring/orders/7", AgentServiceConstants.RUM_APPKEY_HEADER + ": rum-1");
        for (int i = 0; i < 4; i++) {
            get(port, "/shop/synthetic", AgentServiceConstants.SYNTHETIC_KEY + ": syn-1");
        }
        // Two uploads: the RUM app key goes with the first alone.
        AgentData.send();
        AgentData.sendAndExit(server::stop);
    }

    /** Prints the status line and the DT-data header of the response. */
    private static void get(int port, String path, String header) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + (header == null ? "" : header + "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder(path + " " + response.substring(0, response.indexOf("\r\n")));
            for (String responseHeader : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n")) {
                if (responseHeader.toLowerCase().startsWith(("X-" + BRAND + "-DT-Data:").toLowerCase())) {
                    line.append(" | ").append(responseHeader);
                }
            }
            System.out.println(line);
        }
    }

    @RestController
    public static class Orders {
        @GetMapping("/orders/{id}")
        public String order(@PathVariable("id") String id) {
            return "order " + id;
        }
    }
}
