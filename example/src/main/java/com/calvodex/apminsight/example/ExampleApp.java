package com.calvodex.apminsight.example;

import com.calvodex.apminsight.agent.api.CustomMetric;
import com.calvodex.apminsight.agent.api.CustomTracker;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A small shop to run under the agent (see the README): an embedded Jetty serving
 * /orders?id=N, which reads an order from an in-memory H2 database, and /pay, which fails (500).
 * Usage: java -javaagent:apminsight-javaagent.jar -jar apminsight-example.jar [port, default 8080]
 */
public class ExampleApp {
    private static final String DB_URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        try (Connection db = DriverManager.getConnection(DB_URL)) {
            db.createStatement().execute("CREATE TABLE orders (id INT PRIMARY KEY, item VARCHAR(40))");
            PreparedStatement insert = db.prepareStatement("INSERT INTO orders VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "teapot");
            insert.executeUpdate();
        }
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new OrdersServlet()), "/orders");
        context.addServlet(new ServletHolder(new PayServlet()), "/pay");
        server.setHandler(context);
        server.start();
        System.out.println("Example shop on " + server.getURI() + " : /orders?id=1 and /pay");
        server.join();
    }

    static class OrdersServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            int id = req.getParameter("id") == null ? 1 : Integer.parseInt(req.getParameter("id"));
            try (Connection db = DriverManager.getConnection(DB_URL); PreparedStatement query = db.prepareStatement("SELECT item FROM orders WHERE id = ?")) {
                query.setInt(1, id);
                try (ResultSet result = query.executeQuery()) {
                    resp.getWriter().println(result.next() ? result.getString(1) : "no such order");
                }
            } catch (SQLException e) {
                throw new ServletException(e);
            }
            // The agent's API: a parameter of this transaction and a custom metric.
            CustomTracker.addParameter("order", id);
            CustomMetric.increment("orders.viewed");
        }
    }

    static class PayServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            throw new ServletException("payment service unavailable");
        }
    }
}
