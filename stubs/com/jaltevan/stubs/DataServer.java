/*
 * Stand-in for the maker's data and report server, on this machine at the manifest's DATA_URL:
 * Jetty's ResourceHandler serves a data folder as static files (Range requests included) under
 * the URL's path, and <DATA_URL>/../integrity.php keeps each reported d line in `reports`.
 * publish() writes a folder's manifest and signs it with the native client stand-in's key.
 */
package com.jaltevan.stubs;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class DataServer implements AutoCloseable {

    /** The d lines integrity.php received, in order. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    private final Server server;

    /** Serves dataDir at dataUrl (http://localhost:PORT/path/) until closed. */
    public DataServer(String dataUrl, Path dataDir) throws Exception {
        String base = dataUrl.endsWith("/") ? dataUrl : dataUrl + "/";
        URL url = new URL(base);
        final String reportPath = new URL(url, "../integrity.php").getPath();
        server = new Server(new InetSocketAddress(url.getHost(), url.getPort()));
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(dataDir));
        files.setDirAllowed(false);
        Handler report = new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                if (!reportPath.equals(request.getHttpURI().getPath()))
                    return false;
                reports.add(Request.extractQueryParameters(request).getValue("d"));
                response.setStatus(200);
                callback.succeeded();
                return true;
            }
        };
        String path = url.getPath();
        server.setHandler(new Handler.Sequence(report,
                new ContextHandler(files, path.substring(0, path.length() - 1))));
        server.start();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /**
     * Writes dataDir/manifestName for every file in dataDir ("k" for the paths in keep) and its
     * signature manifestName.sig.
     */
    public static void publish(Path dataDir, String manifestName, String... keep) throws Exception {
        StringBuilder manifest = new StringBuilder("JALTEVAN-DATA 1 " + manifestName + "\n");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dataDir)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path f : files) {
            String rel = dataDir.relativize(f).toString().replace('\\', '/');
            if (rel.equals(manifestName) || rel.equals(manifestName + ".sig"))
                continue;
            StringBuilder sha1 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f)))
                sha1.append(String.format("%02x", b));
            manifest.append(sha1).append(' ').append(Files.size(f)).append(' ')
                    .append(Arrays.asList(keep).contains(rel) ? "k" : "-").append(' ').append(rel).append('\n');
        }
        byte[] bytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
        Files.write(dataDir.resolve(manifestName), bytes);
        Files.write(dataDir.resolve(manifestName + ".sig"), NativeClient.sign(bytes));
    }
}
