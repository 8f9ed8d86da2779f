/*
 * Starts the HostStandIn and OutsideStandIn servers once per JVM, on ports chosen at run time, and
 * gives tests helpers to reach them. Fixture files under stubs/ and conf/ name fixed localhost
 * ports, and read rewrites them to the chosen ports, so start must run before any fixture is read.
 * Signed JWTs are built from these fixtures through OutsideStandIn.sign. send and clientPost carry
 * them over one shared HttpClient, and body parses the JSON answers.
 */
package com.teltatec;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jose4j.jwt.JwtClaims;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import standin.HostStandIn;
import standin.OutsideStandIn;

/** Starts the stand-ins of stubs/ once, on free ports, and talks to them as a client would. */
public class StandIns {
    public static final String SOFTWARE_ID = "6f0b6a5e-0c5e-4b8e-9d2a-3b1f0c9a7e21";
    /**
     * Null until start has run; it is also the flag that keeps start from launching the servers
     * twice.
     */
    public static String host;
    public static String outside;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public static synchronized void start() throws Exception {
        if (host == null) {
            // Both URLs are set before host.json is read, because read passes them to
            // String.replace, which throws on a null replacement.
            outside = "http://localhost:" + freePort();
            host = "http://localhost:" + freePort();
            OutsideStandIn.start(URI.create(outside).getPort());
            HostStandIn.start(json("stubs/host.json"));
        }
    }

    /** Mounts one servlet with other init parameters than the host's, as the host would; answers its URL. */
    public static String serve(HttpServlet servlet, Map<String, String> initParameters) throws Exception {
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitParameters(initParameters);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(holder, "/*");
        // Port 0 lets the system pick a free port, so several servlets can be mounted side by
        // side.
        Server server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
        // The bound port is known only once start has opened the connector, so it is read
        // afterwards.
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Binds a socket to port 0 so the system picks a free port, then closes it and returns the
     * number for a server to bind later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A file of stubs/ or conf/, its URLs pointed at the ports in use. */
    public static String read(String file) throws Exception {
        return Files.readString(Path.of(file)).replace("http://localhost:9031", host).replace("http://localhost:9032", outside);
    }

    public static JSONObject json(String file) throws Exception {
        return (JSONObject) new JSONParser().parse(read(file));
    }

    public static JwtClaims claims(String name) throws Exception {
        return JwtClaims.parse(read("stubs/claims/" + name + ".json"));
    }

    public static String sign(String key, JwtClaims claims) throws Exception {
        return OutsideStandIn.sign(key, claims);
    }

    /** A registration request JWT holding a register-signed software statement. */
    public static String registration(JwtClaims registration) throws Exception {
        // Sets the claim on the caller's own JwtClaims, so the object passed in comes back
        // changed.
        registration.setClaim("software_statement", sign("register", claims("statement")));
        return sign("product", registration);
    }

    public static String assertion(String clientId) throws Exception {
        JwtClaims claims = claims("assertion");
        // The client assertion names the client as both issuer and subject and is signed with the
        // product key that registrations also use.
        claims.setIssuer(clientId);
        claims.setSubject(clientId);
        return sign("product", claims);
    }

    /** Headers come as name, value pairs. */
    public static HttpResponse<String> send(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read two at a time; an odd count makes the last name index past the end and
        // throw.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A form POST authenticated by the client's assertion; parameters come as name, value pairs. */
    public static HttpResponse<String> clientPost(String path, String clientId, String... parameters) throws Exception {
        // Only the added parameter values are URL-encoded, so ("scope", "a b") becomes scope=a+b;
        // client_id, the assertion and every name go in as given.
        List<String> form = new ArrayList<>(List.of("client_id=" + clientId, "client_assertion=" + assertion(clientId)));
        for (int i = 0; i < parameters.length; i += 2) {
            form.add(parameters[i] + "=" + URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        return send("POST", host + path, String.join("&", form), "Content-Type", "application/x-www-form-urlencoded");
    }

    public static JSONObject body(HttpResponse<String> response) throws Exception {
        return (JSONObject) new JSONParser().parse(response.body());
    }
}
