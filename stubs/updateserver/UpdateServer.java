/*
 * Stand-in for the app's update server: a small HTTP server on this machine (the JDK's own) that
 * serves the files under a folder, by default stubs/updateserver/files: update.json (the update
 * descriptor that IntegratedUpdateManager reads) and the packages it names. A request for X.zip
 * where the folder X exists gets that folder zipped, so web content is kept as plain files.
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    /** Serves root on the loopback address at port (0 picks a free one) until stopped. */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            File folder = new File(file.getPath().replaceAll("\\.zip$", ""));
            byte[] body;
            int status = 200;
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else if (file.getName().endsWith(".zip") && folder.isDirectory()) {
                body = zip(folder.toPath());
            } else {
                status = 404;
                body = "not found".getBytes();
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(path).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Arguments: the folder to serve (default stubs/updateserver/files) and the port (default 8090). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args.length > 0 ? args[0] : "stubs/updateserver/files"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("update server: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
