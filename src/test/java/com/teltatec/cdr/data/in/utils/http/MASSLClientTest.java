/*
 * Exercises MASSLClient.executeHTTP against throwaway JDK HTTP servers. A plain server checks that
 * a PATCH with a JSON body and a form POST arrive as sent. An HTTPS server that demands a client
 * certificate checks that the key store from KeyStoreCreator completes the handshake and that a
 * call without it fails. Both servers reply through echo, so each assertion compares the whole
 * request as one line.
 */
package com.teltatec.cdr.data.in.utils.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class MASSLClientTest {
    private static final String PASSWORD = "P@ssword1";

    /** Answers the method, the content type and the body it was sent. */
    private static void echo(HttpExchange exchange) throws IOException {
        // Joins the method, Content-Type and body with single spaces, so a form POST echoes as
        // POST application/x-www-form-urlencoded scope=a+b.
        String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count of the UTF-8 body, and it must be sent before the body is
        // written.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void sendsPatchAndFormPosts() throws Exception {
        // Port 0 picks a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", MASSLClientTest::echo);
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            HttpResponseObj patch = MASSLClient.executeHTTP(url, "PATCH", Map.of("Content-Type", "application/json"), "{}", null, null, false, 5000);
            assertEquals("PATCH application/json {}", patch.getResponseBody());
            // The client encodes the form map and sets the form content type itself, since no
            // headers are passed; the space in "a b" comes out as +.
            HttpResponseObj form = MASSLClient.executeHTTP(url, "POST", null, Map.of("scope", "a b"), null, null, null, false, 5000);
            assertEquals("POST application/x-www-form-urlencoded scope=a+b", form.getResponseBody());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void theKeyStoreCompletesMutualTls() throws Exception {
        // One key store serves both sides: it supplies the key each end presents and the
        // certificates each end trusts.
        KeyStore keyStore = KeyStoreCreator.getKeyStore(PASSWORD, "conf/cdr-mtls.p12", new String[] { "conf/cdr-rootca.pem" }, "JKS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters parameters) {
                SSLParameters sslParameters = context.getDefaultSSLParameters();
                // Requiring client authentication makes the server end any handshake that brings
                // no client certificate.
                sslParameters.setNeedClientAuth(true);
                parameters.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", MASSLClientTest::echo);
        server.start();
        try {
            String url = "https://localhost:" + server.getAddress().getPort() + "/";
            String[] tls = { "TLSv1.2", "TLSv1.1" };
            assertEquals(200, MASSLClient.executeHTTP(url, "GET", null, "", tls, keyStore, PASSWORD, false, 5000).getStatusCode());
            // Without the client certificate the server ends the handshake.
            assertThrows(IOException.class, () -> MASSLClient.executeHTTP(url, "GET", null, null, tls, true, 5000));
        } finally {
            server.stop(0);
        }
    }
}
