// Stand-in for the outside servers (not reachable here): the CDR register's JWKS and a software
// product's JWKS (with its revoked keys) from the test keys in stubs/keys, a SCIM server of
// endpoint resources loaded from stubs/scim-endpoints.json, and a "sign" command that signs claims
// with those keys. In memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltatec.cdr.data.in.utils.DCRRequestCreator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Serves JWKS built from key files and SCIM endpoint resources held in RESOURCES, which start
 * reloads from the JSON file, so PATCH changes last only until the next start.
 */
public class OutsideStandIn {
    private static final String SCIM_PATH = "/scim/v2/Endpoints";
    private static final Map<String, JSONObject> RESOURCES = new LinkedHashMap<>();

    /**
     * "OutsideStandIn [port]" serves, on 9032 by default; "OutsideStandIn sign register|product
     * claims.json [name=value ...]" prints the claims, with the values given, signed with that key.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("sign")) {
            JwtClaims claims = JwtClaims.parse(Files.readString(Path.of(args[2])));
            for (String claim : Arrays.copyOfRange(args, 3, args.length)) {
                claims.setClaim(claim.substring(0, claim.indexOf('=')), claim.substring(claim.indexOf('=') + 1));
            }
            System.out.println(sign(args[1], claims));
            return;
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9032);
    }

    /** Signs the claims with the key stubs/keys/{keyName}.json, adding iat, a 5 minute exp and a jti where missing. */
    public static String sign(String keyName, JwtClaims claims) throws Exception {
        if (!claims.hasClaim("iat")) {
            claims.setIssuedAtToNow();
        }
        if (!claims.hasClaim("exp")) {
            claims.setExpirationTimeMinutesInTheFuture(5);
        }
        if (!claims.hasClaim("jti")) {
            claims.setGeneratedJwtId();
        }
        return DCRRequestCreator.createRequestJWT(claims, null, Files.readString(Path.of("stubs/keys", keyName + ".json")));
    }

    public static HttpServer start(int port) throws Exception {
        RESOURCES.clear();
        for (Object resource : (JSONArray) new JSONParser().parse(Files.readString(Path.of("stubs/scim-endpoints.json")))) {
            RESOURCES.put((String) ((JSONObject) resource).get("id"), (JSONObject) resource);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/registration/JWKS", exchange -> send(exchange, 200, jwks("register")));
        // One software product here: its keys answer for every software_id. Its JWKS still lists
        // the revoked key, which .../revoke lists alone.
        server.createContext("/softwarestatement/JWKS/", exchange -> send(exchange, 200,
                exchange.getRequestURI().getPath().endsWith("/revoke") ? jwks("revoked") : jwks("product", "revoked")));
        server.createContext(SCIM_PATH, OutsideStandIn::scim);
        server.start();
        return server;
    }

    private static String jwks(String... keyNames) throws IOException {
        try {
            JsonWebKeySet keys = new JsonWebKeySet();
            for (String keyName : keyNames) {
                keys.addJsonWebKey(PublicJsonWebKey.Factory.newPublicJwk(Files.readString(Path.of("stubs/keys", keyName + ".json"))));
            }
            return keys.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** GET lists the resources (honouring attributes); PATCH applies a PatchOp's remove operations to one. */
    @SuppressWarnings("unchecked")
    private static synchronized void scim(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the header's form is checked here; the token's value is never validated.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            send(exchange, 401, "{\"detail\":\"A bearer token is required\",\"status\":\"401\"}");
            return;
        }
        String id = exchange.getRequestURI().getPath().substring(SCIM_PATH.length()).replaceFirst("^/", "");
        String query = exchange.getRequestURI().getQuery();
        if (id.isEmpty() && exchange.getRequestMethod().equals("GET")) {
            // Only a query that begins with attributes= is read. Other SCIM query parameters such
            // as filter, startIndex and count are ignored, so every resource is always listed.
            List<String> attributes = query != null && query.startsWith("attributes=")
                    ? Arrays.asList(query.substring("attributes=".length()).split(",")) : null;
            JSONArray resources = new JSONArray();
            for (JSONObject resource : RESOURCES.values()) {
                JSONObject shown = new JSONObject(resource);
                if (attributes != null) {
                    shown.keySet().removeIf(name -> !name.equals("id") && !attributes.contains(name));
                }
                resources.add(shown);
            }
            JSONObject list = new JSONObject();
            list.put("schemas", new ArrayList<>(List.of("urn:ietf:params:scim:api:messages:2.0:ListResponse")));
            list.put("totalResults", resources.size());
            list.put("Resources", resources);
            send(exchange, 200, list.toJSONString());
            return;
        }
        JSONObject resource = RESOURCES.get(id);
        if (resource == null) {
            send(exchange, 404, "{\"detail\":\"Resource " + id + " not found\",\"status\":\"404\"}");
        } else if (exchange.getRequestMethod().equals("PATCH")) {
            try {
                JSONObject patch = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                // Only remove operations take effect, and path is matched as a literal top-level
                // attribute name. SCIM's add and replace operations, and its path filter syntax,
                // are skipped without error.
                for (Object operation : (JSONArray) patch.get("Operations")) {
                    if ("remove".equalsIgnoreCase((String) ((JSONObject) operation).get("op"))) {
                        resource.remove(((JSONObject) operation).get("path"));
                    }
                }
            } catch (Exception e) {
                send(exchange, 400, "{\"detail\":\"Not a PatchOp\",\"status\":\"400\"}");
                return;
            }
            send(exchange, 200, resource.toJSONString());
        } else {
            send(exchange, 200, resource.toJSONString());
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
