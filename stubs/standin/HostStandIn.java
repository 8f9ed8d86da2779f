// Stand-in for the host authorization server (not served by any registry): an embedded Jetty that
// loads this project's plug-ins and servlets and gives them the endpoints they work with. Plain and
// in memory.
package standin;

import com.teltatec.bearertoken.RevocableJwtBearerAccessTokenManagementPlugin;
import com.teltatec.cdr.adminapi.CDRAdminAPIServlet;
import com.teltatec.cdr.par.PARRequestServlet;
import com.teltatec.clientregistration.CDRAUPlugin;
import com.teltatec.sdk.ConfigurablePlugin;
import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.oauth20.validate.ClientJwtValidator;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.mgmt.BearerAccessTokenMgmtPluginManager;
import org.sourceid.saml20.domain.mgmt.ClientManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.springframework.beans.BeanUtils;

public class HostStandIn {
    static final String REQUEST_BODY = "com.teltatec.oauth.client.registration.request.body";
    static final String REVOCABLE = "revocable";

    /** Starts the host with the settings file given, stubs/host.json by default. */
    public static void main(String[] args) throws Exception {
        String settings = Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/host.json"));
        try {
            start((JSONObject) new JSONParser().parse(settings)).join();
        } catch (ValidationException e) {
            System.err.println("Configuration refused: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Configures the plug-ins from the settings, refusing with their validators' messages, then
     * serves the endpoints on the issuer's port.
     */
    public static Server start(JSONObject settings) throws Exception {
        String issuer = (String) settings.get("issuer");
        RevocableJwtBearerAccessTokenManagementPlugin revocable = new RevocableJwtBearerAccessTokenManagementPlugin();
        CDRAUPlugin dcr = new CDRAUPlugin();
        configure(revocable, REVOCABLE, (JSONObject) settings.get("revocable"));
        configure(dcr, "dcr", (JSONObject) settings.get("dcr"));
        BearerAccessTokenMgmtPluginManager managers = MgmtFactory.getBearerAccessTokenMgmtPluginMgr();
        managers.addManager("jwt", new PlainTokenManager());
        managers.addManager(REVOCABLE, revocable);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WellKnown(issuer)), "/.well-known/openid-configuration");
        context.addServlet(new ServletHolder(new Registration(dcr)), "/as/clients.oauth2/*");
        context.addServlet(new ServletHolder(new Token()), "/as/token.oauth2");
        context.addServlet(new ServletHolder(new Introspection()), "/as/introspect.oauth2");
        context.addServlet(new ServletHolder(new Revocation(revocable)), "/as/revoke_token.oauth2");
        context.addServlet(new ServletHolder(new ReferenceStore((JSONObject) settings.get("reference_store"))), "/ext/ref/*");
        ServletHolder par = new ServletHolder(new PARRequestServlet());
        par.setInitParameters(strings((JSONObject) settings.get("par")));
        context.addServlet(par, "/as/par.oauth2");
        ServletHolder admin = new ServletHolder(new CDRAdminAPIServlet());
        admin.setInitParameters(strings((JSONObject) settings.get("admin")));
        context.addServlet(admin, "/admin/register/metadata");

        Server server = new Server(new InetSocketAddress("localhost", new URL(issuer).getPort()));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Builds the plug-in's Configuration (field defaults applied), validates it and configures the plug-in. */
    private static void configure(ConfigurablePlugin plugin, String id, JSONObject values) throws ValidationException {
        GuiConfigDescriptor gui = plugin.getPluginDescriptor().getGuiConfigDescriptor();
        Configuration configuration = new Configuration(id);
        List<String> errors = new ArrayList<>();
        for (FieldDescriptor descriptor : gui.getFields()) {
            Object value = values.containsKey(descriptor.getName()) ? values.get(descriptor.getName()) : descriptor.getDefaultValue();
            Field field = new Field(descriptor.getName(), value == null ? null : value.toString());
            configuration.addField(field);
            for (FieldValidator validator : descriptor.getValidators()) {
                try {
                    validator.validate(field);
                } catch (ValidationException e) {
                    errors.addAll(e.getMessages());
                }
            }
        }
        for (ConfigurationValidator validator : gui.getValidators()) {
            try {
                validator.validate(configuration);
            } catch (ValidationException e) {
                errors.addAll(e.getMessages());
            }
        }
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
        plugin.configure(configuration);
    }

    private static Map<String, String> strings(JSONObject values) {
        Map<String, String> result = new HashMap<>();
        values.forEach((name, value) -> result.put(name.toString(), value.toString()));
        return result;
    }

    @SuppressWarnings("unchecked")
    static void write(HttpServletResponse response, int status, Map<String, ?> body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().print(new JSONObject(body).toJSONString());
    }

    static void error(HttpServletResponse response, int status, String error, String description) throws IOException {
        write(response, status, Map.of("error", error, "error_description", description));
    }

    /** The client that authenticates the request with its private_key_jwt assertion, or null after a 401. */
    static DynamicOAuthClient authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        DynamicOAuthClient client = new ClientJwtValidator().getValidClient(request);
        if (client == null) {
            error(response, 401, "invalid_client", "Client authentication failed");
        }
        return client;
    }

    private static class WellKnown extends HttpServlet {
        private final String issuer;

        WellKnown(String issuer) {
            this.issuer = issuer;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            write(response, 200, Map.of("issuer", issuer,
                    "registration_endpoint", issuer + "/as/clients.oauth2",
                    "token_endpoint", issuer + "/as/token.oauth2",
                    "introspection_endpoint", issuer + "/as/introspect.oauth2",
                    "revocation_endpoint", issuer + "/as/revoke_token.oauth2",
                    "pushed_authorization_request_endpoint", issuer + "/as/par.oauth2"));
        }
    }

    /** Dynamic client registration: POST registers, GET, PUT and DELETE on /{client_id} manage. */
    private static class Registration extends HttpServlet {
        private final CDRAUPlugin plugin;
        private final ClientManager clients = MgmtFactory.getClientManager();

        Registration(CDRAUPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Map<String, Object> parameters = Map.of(REQUEST_BODY, request.getReader().lines().collect(Collectors.joining("\n")));
            try {
                if (request.getMethod().equals("POST")) {
                    DynamicOAuthClient client = new DynamicOAuthClient();
                    plugin.processPlugin(request, response, client, parameters);
                    clients.saveClient(client);
                    write(response, 201, registration(client));
                    return;
                }
                String clientId = request.getPathInfo() == null ? null : request.getPathInfo().substring(1);
                DynamicOAuthClient stored = clients.getClient(clientId);
                if (stored == null) {
                    error(response, 404, "invalid_client_id", "No client " + clientId);
                } else if (request.getMethod().equals("GET")) {
                    plugin.processPluginGet(request, response, stored, parameters);
                    write(response, 200, registration(stored));
                } else if (request.getMethod().equals("PUT")) {
                    DynamicOAuthClient client = new DynamicOAuthClient();
                    BeanUtils.copyProperties(stored, client);
                    client.setClientMetadata(new HashMap<>(stored.getClientMetadata()));
                    plugin.processPluginUpdate(request, response, client, stored, parameters);
                    clients.saveClient(client);
                    write(response, 200, registration(client));
                } else if (request.getMethod().equals("DELETE")) {
                    plugin.processPluginDelete(request, response, stored, parameters);
                    clients.deleteClient(clientId);
                    response.setStatus(204);
                } else {
                    response.sendError(405);
                }
            } catch (ClientRegistrationException e) {
                error(response, e.getStatus().getStatusCode(), e.getErrorCode().name(), e.getMessage());
            }
        }

        private static Map<String, Object> registration(DynamicOAuthClient client) {
            Map<String, Object> json = new HashMap<>();
            json.put("client_id", client.getClientId());
            json.put("client_name", client.getName());
            json.put("software_id", first(client.getClientMetadataValues("software_id")));
            json.put("org_id", first(client.getClientMetadataValues("org_id")));
            json.put("software_statement", client.getSoftwareStatement());
            json.put("jwks_uri", client.getJwksUrl());
            json.put("redirect_uris", new ArrayList<>(client.getRedirectUris()));
            json.put("grant_types", new ArrayList<>(client.getGrantTypes()));
            json.put("response_types", new ArrayList<>(client.getRestrictedResponseTypes()));
            json.put("scope", String.join(" ", scopes(client)));
            json.put("token_endpoint_auth_method", client.getClientAuthnType() == null ? null : client.getClientAuthnType().toLowerCase());
            json.put("token_endpoint_auth_signing_alg", client.getTokenEndpointAuthSigningAlgorithm());
            json.put("id_token_signed_response_alg", client.getIdTokenSigningAlgorithm());
            json.put("request_object_signing_alg", client.getRequestObjectSigningAlgorithm());
            json.put("id_token_encrypted_response_alg", client.getIdTokenEncryptionAlgorithm());
            json.put("id_token_encrypted_response_enc", client.getIdTokenContentEncryptionAlgorithm());
            return json;
        }

        private static String first(List<String> values) {
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** The scopes the client holds: the common ones and its restricted ones. */
    static Set<String> scopes(DynamicOAuthClient client) {
        Set<String> scopes = new HashSet<>(client.getScopes());
        scopes.addAll(client.getRestrictedScopes());
        return scopes;
    }

    /** client_credentials with private_key_jwt: a new access grant, and a token through "revocable". */
    private static class Token extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            DynamicOAuthClient client = authenticate(request, response);
            if (client == null) {
                return;
            }
            if (!"client_credentials".equals(request.getParameter("grant_type"))) {
                error(response, 400, "unsupported_grant_type", "Only client_credentials is supported");
                return;
            }
            Set<String> held = scopes(client);
            Scope scope = new Scope(new Scope(request.getParameter("scope")).getValues().stream()
                    .filter(held::contains).collect(Collectors.joining(" ")));
            AccessGrant grant = new AccessGrant(UUID.randomUUID().toString(), client.getClientId());
            MgmtFactory.getAccessGrantManager().saveGrant(grant);
            IssuedAccessToken token = MgmtFactory.getBearerAccessTokenMgmtPluginMgr()
                    .issueAccessToken(REVOCABLE, new HashMap<>(), scope, client, grant);
            write(response, 200, Map.of("access_token", token.getTokenValue(),
                    "token_type", token.getTokenType(),
                    "expires_in", (token.getExpiresAt() - System.currentTimeMillis()) / 1000,
                    "scope", scope.toString(),
                    "cdr_arrangement_id", grant.getGuid()));
        }
    }

    private static class Introspection extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (authenticate(request, response) == null) {
                return;
            }
            AccessTokenWrapper wrapper = MgmtFactory.getBearerAccessTokenMgmtPluginMgr()
                    .validateAccessToken(Collections.singletonList(REVOCABLE), request.getParameter("token"));
            if (wrapper == null) {
                write(response, 200, Map.of("active", false));
                return;
            }
            AccessToken token = wrapper.getAccessToken();
            write(response, 200, Map.of("active", true, "client_id", String.valueOf(token.getClientId()),
                    "scope", token.getScope().toString(), "exp", token.getExpiresAt() / 1000));
        }
    }

    private static class Revocation extends HttpServlet {
        private final RevocableJwtBearerAccessTokenManagementPlugin revocable;

        Revocation(RevocableJwtBearerAccessTokenManagementPlugin revocable) {
            this.revocable = revocable;
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (authenticate(request, response) != null) {
                revocable.revokeAccessToken(request.getParameter("token"));
                response.setStatus(200);
            }
        }
    }

    /**
     * The reference store: /dropoff keeps a JSON body under a new reference, /pickup?REF= hands it
     * back once. Both require the three ping.* headers of the settings.
     */
    private static class ReferenceStore extends HttpServlet {
        private final JSONObject credentials;
        private final Map<String, String> references = new ConcurrentHashMap<>();

        ReferenceStore(JSONObject credentials) {
            this.credentials = credentials;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            for (Object header : credentials.keySet()) {
                if (!credentials.get(header).equals(request.getHeader(header.toString()))) {
                    error(response, 401, "unauthorized", "Wrong " + header + " header");
                    return;
                }
            }
            if ("/dropoff".equals(request.getPathInfo()) && request.getMethod().equals("POST")) {
                String reference = UUID.randomUUID().toString();
                references.put(reference, request.getReader().lines().collect(Collectors.joining("\n")));
                write(response, 200, Map.of("REF", reference));
            } else if ("/pickup".equals(request.getPathInfo()) && request.getParameter("REF") != null
                    && references.containsKey(request.getParameter("REF"))) {
                response.setContentType("application/json");
                response.getWriter().print(references.remove(request.getParameter("REF")));
            } else {
                error(response, 404, "not_found", "No such reference");
            }
        }
    }

    /** The plain token manager "jwt": opaque random tokens kept in memory for an hour. */
    private static class PlainTokenManager implements BearerAccessTokenManagementPlugin {
        private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();
        private final SecureRandom random = new SecureRandom();

        @Override
        public IssuedAccessToken issueAccessToken(Map<String, AttributeValue> attributes, Scope scope, String clientId, String grantGuid) {
            byte[] value = new byte[32];
            random.nextBytes(value);
            String tokenValue = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
            long expiresAt = System.currentTimeMillis() + 3600_000;
            tokens.put(tokenValue, new AccessToken(UUID.randomUUID().toString(), clientId, scope, expiresAt));
            return new IssuedAccessToken(tokenValue, "Bearer", expiresAt);
        }

        @Override
        public AccessToken validateAccessToken(String rawAccessToken) {
            AccessToken token = rawAccessToken == null ? null : tokens.get(rawAccessToken);
            return token != null && token.getExpiresAt() > System.currentTimeMillis() ? token : null;
        }

        @Override
        public void configure(Configuration configuration) {
        }

        @Override
        public PluginDescriptor getPluginDescriptor() {
            return null;
        }
    }
}
