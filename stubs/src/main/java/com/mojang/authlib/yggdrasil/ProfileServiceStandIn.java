// Stand-in only (no such class in the host): a local profile and session service for tests, serving files.
package com.mojang.authlib.yggdrasil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Answers GET requests on 127.0.0.1 (a free port) with the file whose path under the folder is the
 * request path: /users/profiles/minecraft/Alex is the file users/profiles/minecraft/Alex,
 * /session/minecraft/profile/&lt;id&gt; the file session/minecraft/profile/&lt;id&gt;, a skin such as
 * /skins/alex.png the file skins/alex.png. No such file answers 404, as for an unknown name.
 */
public final class ProfileServiceStandIn implements AutoCloseable {
    private final HttpServer server;

    public ProfileServiceStandIn(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The service's address, such as http://127.0.0.1:41234, for both service settings. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
