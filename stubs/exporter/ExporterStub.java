/*
 * Stand-in for the data exporter, the local program that receives everything from the agent in
 * data-exporter mode (see DataExporterService). Plain Java on the JDK alone:
 *
 *   java stubs/exporter/ExporterStub.java <statusPort> <dataPort> <downloadPort> <dir>
 *
 * - status port: one JSON line in, one JSON reply out, then the connection is closed. Every request
 *   is appended to <dir>/status.log. A connect ("force.connect.request" without a "txn.name") is
 *   always refused with {"instance.status":701} (licence expired). Other requests are answered
 *   from <dir>/reply.txt, whose lines read "<kind> <json reply>":
 *     config  answers the next config pull ("application_config"), then the line is removed;
 *     update  answers the next agent update check ("agent_update_info"), then the line is removed;
 *     txn     answers every transaction check (a "txn.name"); without it the name is kept as it is.
 *   A request with no line for it gets {}.
 * - data port: Base64 JSON lines, appended as received to <dir>/data.log. No reply.
 * - download port: HTTP GET of a file under <dir>/files (e.g. the agent zip).
 */

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExporterStub {

    private static final Pattern TXN_NAME = Pattern.compile("\"txn\\.name\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static File dir;

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java ExporterStub.java <statusPort> <dataPort> <downloadPort> <dir>");
            System.exit(2);
        }
        dir = new File(args[3]);
        new File(dir, "files").mkdirs();

        listen(Integer.parseInt(args[0]), (in, out) -> {
            String request = in.readLine();
            if (request == null) {
                return;
            }
            append("status.log", request);
            String reply = reply(request);
            System.out.println("status: " + request + "\n  reply: " + reply);
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
        });
        listen(Integer.parseInt(args[1]), (in, out) -> {
            int count = 0;
            for (String line; (line = in.readLine()) != null; count++) {
                append("data.log", line);
            }
            System.out.println("data: " + count + " line(s) stored");
        });

        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
        http.createContext("/", ex -> {
            File file = new File(new File(dir, "files"), ex.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(new File(dir, "files").getCanonicalPath());
            System.out.println("download: " + ex.getRequestURI() + (found ? "" : " (not found)"));
            ex.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
            if (found) {
                ex.getResponseBody().write(Files.readAllBytes(file.toPath()));
            }
            ex.close();
        });
        http.start();
        System.out.println("exporter stand-in: status " + args[0] + ", data " + args[1] + ", download " + args[2] + ", dir " + dir.getAbsolutePath());
    }

    private static String reply(String request) throws Exception {
        Matcher m = TXN_NAME.matcher(request);
        boolean txn = m.find() && !m.group(1).isEmpty();
        if (!txn && request.contains("\"force.connect.request\"")) {
            return "{\"instance.status\":701}";
        }
        String kind = txn ? "txn" : request.contains("\"agent_update_info\"") ? "update" : "config";
        synchronized (ExporterStub.class) {
            File file = new File(dir, "reply.txt");
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
            for (String line : lines) {
                if (line.startsWith(kind + " ")) {
                    if (!kind.equals("txn")) {
                        lines.remove(line);
                        Files.write(file.toPath(), lines);
                    }
                    return line.substring(kind.length() + 1).trim();
                }
            }
        }
        return txn ? "{\"instance.status\":200,\"normalised.txn.name\":\"" + m.group(1) + "\"}" : "{}";
    }

    private static synchronized void append(String name, String line) throws Exception {
        Files.write(new File(dir, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private interface Handler {
        void handle(BufferedReader in, OutputStream out) throws Exception;
    }

    private static void listen(int port, Handler handler) throws Exception {
        ServerSocket server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    handler.handle(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)), socket.getOutputStream());
                } catch (Exception e) {
                    System.out.println("port " + port + ": " + e);
                }
            }
        });
        thread.start();
    }
}
