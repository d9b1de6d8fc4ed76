// A stand-in for the crash-report server, which can't be had here: it takes the crash reports and telemetry that an
// application posts to its crashReportURL, and keeps each as a file. Run it with
//     java stubs/CrashReportServer.java PORT DIR
// and point the application's crashReportURL at http://localhost:PORT/.
// Each POST is written to a new file in DIR: a "User-Agent: ..." line, a blank line, then the body. It answers 200.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class CrashReportServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Files.createDirectories(Path.of(args[1]));
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String header = "User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent") + "\n\n";
            try (OutputStream out = Files.newOutputStream(dir.resolve("report-" + count.incrementAndGet() + ".txt"))) {
                out.write(header.getBytes(StandardCharsets.UTF_8));
                out.write(body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Crash-report stand-in listening on http://localhost:" + port + "/, writing to " + dir);
    }
}
