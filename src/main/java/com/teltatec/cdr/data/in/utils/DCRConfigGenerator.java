/*
 * Reads a JSON configuration and optionally checks the software statement JWT against the
 * register's key set. For each entry in its "data_holders" array, it fetches the holder's OpenID
 * discovery document, builds and signs a dynamic client registration request, sends it over mutual
 * TLS, and writes the outcome back into that same entry. Entries without a client_id are
 * registered with a POST. Entries with one are updated with a PUT, authorised by a bearer token
 * obtained through a signed client assertion. All of this work runs inside the constructor, so
 * getUpdatedConfiguration only hands back the mutated input afterwards; a failing entry stops the
 * loop, and the constructor prints the error instead of rethrowing it.
 */
package com.teltatec.cdr.data.in.utils;

import com.teltatec.cdr.data.in.utils.http.HttpResponseObj;
import com.teltatec.cdr.data.in.utils.http.KeyStoreCreator;
import com.teltatec.cdr.data.in.utils.http.MASSLClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCRConfigGenerator {
    
    /**
     * Appended verbatim to each data holder's iss value to form its discovery URL; no separator is
     * inserted between the two.
     */
    private final static String EXT_WELL_KNOWN = "/.well-known/openid-configuration";
    
    /**
     * The caller's configuration object itself; each data holder entry inside it is mutated in
     * place with discovery data, status fields and the issued client_id.
     */
    private final JSONObject inConfig;
    /**
     * Passed to every HTTP call, including the register key lookup done during construction and
     * the discovery fetch, which otherwise runs without a client keystore.
     */
    private final boolean ignoreSSLErrors;
    /**
     * Compact JWS kept as received; its payload is re-decoded for software_id on each signing, and
     * the whole string is embedded as the software_statement claim.
     */
    private final String softwareStatement;
    private final String keystorePassword;
    /**
     * Client identity for mutual TLS on the registration and token calls, opened with
     * keystorePassword.
     */
    private final KeyStore keystore;
    
    /**
     * All locations and flags are fixed locals here; only the configuration file path can be
     * changed from the command line.
     */
    public static final void main(String[] args) throws Exception {
        // File where to load the config.json containing configuration and software statement assertion
        String configJsonFileLocation = "./conf/data-in-config-update.json";
        // the URI where the JWKS will be taken
        String cdrRegisterJwks = "https://mockregister.data-holder.local/registration/JWKS";
        // the software statement signed from CDR Register as a base64 encoded form       
        String softwareStatement = "eyJraWQiOiJiZTUwOWQxZC1kZjZjLTQ4ZGEtYjVhNC04OGM3OWFjZmI3NmQiLCJ0eXAiOiJKV1QiLCJhbGciOiJQUzI1NiJ9.eyJjbGllbnRfdXJpIjoiaHR0cHM6XC9cL215YXBwLmNvbVwvdG9zMTIzLmh0bWwiLCJvcmdfc3RhdHVzIjoiQWN0aXZlIiwibG9nb191cmkiOiJodHRwczpcL1wvbXlhcHAuY29tXC90b3MxMjMuaHRtbCIsImlzcyI6ImNkci1yZWdpc3RlciIsInJlZGlyZWN0X3VyaXMiOlsiaHR0cDpcL1wvbG9jYWxob3N0OjgwODhcLyoiLCJodHRwczpcL1wvaG9zdG5hbWVcL2V4dFwvY2RyY2IiXSwiY2xpZW50X2Rlc2NyaXB0aW9uIjoiVGhpcyBpcyBteSBhcHBsaWNhdGlvbiIsInNvZnR3YXJlX2lkIjoiODJkMWVmMGMtYjQ4Mi00ZmJhLThjZTEtMDFkOTI4NDdiNWMyIiwib3JnX2NvbnRhY3RzIjpbImFkbWluQHBraS1kYXRhNjEucGluZ2FwYWMuY29tIl0sIm9iX3JlZ2lzdHJ5X3RvcyI6Imh0dHBzOlwvXC9wa2ktZGF0YTYxLnBpbmdhcGFjLmNvbVwvdG9zLmh0bWwiLCJvcmdfaWQiOiJCdWRnZXRHdWlkZSIsInNjb3BlIjoiYmFuazphY2NvdW50cy5iYXNpYzpyZWFkIGJhbms6YWNjb3VudHMuZGV0YWlsOnJlYWQgYmFuazp0cmFuc2FjdGlvbnM6cmVhZCBiYW5rOnBheWVlczpyZWFkIGJhbms6cmVndWxhcl9wYXltZW50czpyZWFkIGNvbW1vbjpjdXN0b21lci5iYXNpYzpyZWFkIGNvbW1vbjpjdXN0b21lci5kZXRhaWw6cmVhZCBjZHI6cmVnaXN0cmF0aW9uIiwiandrc191cmkiOiJodHRwOlwvXC9jZHJyZWdpc3Rlcjo4MDg0XC9zb2Z0d2FyZXN0YXRlbWVudFwvSldLU1wvODJkMWVmMGMtYjQ4Mi00ZmJhLThjZTEtMDFkOTI4NDdiNWMyIiwicmV2b2NhdGlvbl91cmkiOiJodHRwOlwvXC9jZHJyZWdpc3Rlcjo4MDg0XC9zb2Z0d2FyZXN0YXRlbWVudFwvSldLU1wvODJkMWVmMGMtYjQ4Mi00ZmJhLThjZTEtMDFkOTI4NDdiNWMyXC9yZXZva2VkIiwic29mdHdhcmVfZW52aXJvbm1lbnQiOiJwcm9kdWN0aW9uIiwic29mdHdhcmVfdmVyc2lvbiI6IjEuMCIsInNvZnR3YXJlX3JvbGVzIjpbImRhdGEtcmVjaXBpZW50LXNvZnR3YXJlLXByb2R1Y3QiXSwidG9zX3VyaSI6Imh0dHBzOlwvXC9teWFwcC5jb21cL3RvczEyMy5odG1sIiwiZXhwIjoxNjAyODE5ODExLCJvcmdfbmFtZSI6IkJ1ZGdldEd1aWRlIiwiaWF0IjoxNjAyODE5MjExLCJjbGllbnRfbmFtZSI6IkFwcGxpY2F0aW9uIGFiYyAxMjMiLCJqdGkiOiJmODcyMWQwNC03ZGU2LTQwZGUtYTEzYy1hYTVlNzMwNDg4NzUiLCJwb2xpY3lfdXJpIjoiaHR0cHM6XC9cL215YXBwLmNvbVwvcG9saWN5Lmh0bWwifQ.gul2WBy0BrZYNU_a6OizHvibL6TVdgRKTQ1ih4cPRcwqbqP5DgZUyJlRY_Ysz9zMJ4wo_MvKUKpXHjSA9IoPKhK4Rdl06CpV4hK-y0C93lJ4ioIub2HSq37BAYsrzyVALYyuG72zuCrxSJaV_SMAtTA2Rs2FEFM3nsJusY9ief83b5vqUMn0de6wLuThvQi1beZsRUZqM-dKojEhom4g9d2eoMaSK9W3z02wUrfvhloiESk3S7pnip5LSKZE7HmvO24SL-jQaQghiRDqxEn7S_mbacFVFbNpI69ouTqXXY1V0QoWb2eijOIlD2d4iSL00M_Lmg5xiIYK6LY3AhoWcg";
        
        // Where is the MASSL keystore p12 file located
        String mtls_keystore_location = "conf/cdr-mtls.p12";
        // Where is your CA chain. Handled a bundle of x509 encoded PEM files
        String mtls_ca_location = "conf/cdr-rootca.pem";     
        // Keystore password.
        String mtls_keystore_password = "P@ssword1";
        
        // Whether to check the JWT signature of the software statement or not
        boolean isValidateSoftwareStatement = true;
        
        // This is used to tell the program to ignore all SSL validation problems when making HTTP requests
        boolean ignoreSSLErrors = false;
        
        // This is used to create the KeyStore object
        KeyStore keystore = KeyStoreCreator.getKeyStore(mtls_keystore_password, mtls_keystore_location, new String[] { mtls_ca_location }, "JKS");
        
        // First parameter is used to locate a JSON files containing configuration as defined in the JSON example 'data-in-config-update.json' sample
        String fileName = configJsonFileLocation;
        // The first argument replaces the default path; any further arguments are ignored.
        if (args.length > 0) {
            fileName = args[0];
        }
        // The whole file is parsed at once: a missing file raises FileNotFoundException and
        // malformed JSON raises JSONException, and both escape main.
        JSONObject inConfig = convertFileToJSON(fileName);
        
        // Construction performs every network call, so by the next line the configuration already
        // holds the per-holder results.
        DCRConfigGenerator configGenerator = new DCRConfigGenerator( softwareStatement, 
                isValidateSoftwareStatement, cdrRegisterJwks, ignoreSSLErrors,
                inConfig, keystore, mtls_keystore_password );
        
        // The indent factor of 4 pretty-prints nested objects with four spaces per level.
        System.out.println( configGenerator.getUpdatedConfiguration().toString(4) );
        
    }    
    
    public DCRConfigGenerator( String softwareStatement, boolean isValidateSoftwareStatement, String cdrRegisterJwks, boolean ignoreSSLErrors, JSONObject inConfig, KeyStore keystore, String keystorePassword) throws JSONException {
        // The fields are assigned before any processing, because processDataHolders and the
        // helpers it calls read them.
        this.inConfig = inConfig;
        this.ignoreSSLErrors = ignoreSSLErrors;
        this.softwareStatement = softwareStatement;
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
        
        JwtClaims softwareStatementClaims = null;
        try { 
            // With validation on, a null claims result skips all holders silently, leaving the
            // configuration unchanged; with validation off, every holder is attempted.
            if ( isValidateSoftwareStatement ) {
                softwareStatementClaims = DCRRequestCreator.verifySoftwareStatement(softwareStatement, cdrRegisterJwks, this.ignoreSSLErrors);
                if ( softwareStatementClaims != null ) {
                    processDataHolders();
                }
            } else {
                processDataHolders();
            }
        } catch (DCRConfigException e) {
            // Only DCRConfigException is swallowed here, so the object is still built with
            // whatever holders were updated before the failure; other exception types still
            // propagate.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the same object given to the constructor, now carrying fields such as status,
     * status-statuscode and openid-configuration on each holder.
     */
    protected JSONObject getUpdatedConfiguration() {
        return this.inConfig;
    }

    /**
     * Holders are processed in array order, and the first exception ends the loop, so holders
     * before it keep their updates and later ones stay untouched.
     */
    private void processDataHolders() throws DCRConfigException {
        JSONArray dataHolders = getJSONArrayConfig("data_holders");
        for (int count = 0; count < dataHolders.length(); count++) {
            JSONObject currentDataHolder = null;
            try {
                currentDataHolder = dataHolders.getJSONObject(count);
            } catch (JSONException e) {
                // A non-object item is reported by index, for example "Error parsing data_holders
                // item 2".
                throw new DCRConfigException(String.format("Error parsing data_holders item %s", count), e);
            }
            configureDataHolder(currentDataHolder);
        }
    }

    /**
     * Discovery must run first, because both the registration endpoint and, on update, the token
     * endpoint are read back from the "openid-configuration" object it stores on the holder.
     */
    private void configureDataHolder(JSONObject currentDataHolder) throws DCRConfigException {
        String issuer = getJSONStringValue(currentDataHolder, "iss");
        // Load the data holder Well Known configuration and add it to the configuration json object
        loadDHOpenIdConfiguration(issuer, currentDataHolder);

        String requestJwt = null;
        try {
            // Build the request JSON Object that will be converted to a jwt request object
            JwtClaims requestClaims = getDCRRequestJSON(currentDataHolder);
            
            // Produce the request JWT to send
            requestJwt = DCRRequestCreator.createRequestJWT(requestClaims, getSoftwareId(), getJSONObject(inConfig, "request_signing_priv_jwk").toString());
            
            // This exception is caught by the handler just below and rewrapped, so callers always
            // see "Unable to create DCR Request JWT" with the real reason as its cause.
            if (requestJwt == null) {
                throw new DCRConfigException("Request JWT is null");
            }
        } catch (JSONException | JoseException | IOException | DCRConfigException e) {
            throw new DCRConfigException("Unable to create DCR Request JWT", e);
        }

        // Perform the DCR request using the request jwt
        // Get the clientRegEndpoint to perform the DCR request
        JSONObject dataHolderOpenIDConfig = getJSONObject(currentDataHolder, "openid-configuration");
        String clientRegEndpoint = getJSONStringValue(dataHolderOpenIDConfig, "registration_endpoint");

        String clientId = getJSONStringValue(currentDataHolder, "client_id");
        // StringUtils.isEmpty treats both an absent key (null) and "" as no existing client; for
        // example, "client_id": "" still leads to a POST.
        if (StringUtils.isEmpty(clientId)) {
            // Only create new client if no current proposed clientId
            createClient(currentDataHolder, clientRegEndpoint, requestJwt);
        } else {
            updateClient(currentDataHolder, clientRegEndpoint, requestJwt, clientId);
        }
    }

    /**
     * A fresh access token is fetched for every update, then the same signed request JWT is sent
     * with PUT to registration_endpoint + "/" + clientId.
     */
    private void updateClient(JSONObject currentDataHolder, String clientRegEndpoint, String requestJwt, String clientId) throws DCRConfigException {
        String accessToken = getAccessToken(currentDataHolder, clientId);
        
        // Now do the DCR update with the access token
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/jwt");
        headers.put("Authorization", "Bearer " + accessToken);
        HttpResponseObj clientRegistrationResponse = null;
        try {
            // Uses the same protocol list, keystore and timeout value as the create path.
            clientRegistrationResponse = MASSLClient.executeHTTP(clientRegEndpoint + "/" + clientId, "PUT", headers, requestJwt, 
                    new String[] {"TLSv1.2", "TLSv1.1"}, this.keystore, keystorePassword, ignoreSSLErrors, 30000);
        } catch (Exception e) {
            // The failure is recorded on the holder before throwing, so the printed configuration
            // shows why this holder stopped.
            putValue(currentDataHolder, "status", "failed");
            putValue(currentDataHolder, "status-error", e.getMessage());
            throw new DCRConfigException("Issue calling DCR client registration endpoint", e);
        }

        // Unlike createClient, which expects 201, an update is only marked active on status 200.
        processResponse(currentDataHolder, clientRegistrationResponse, 200);
    }

    /**
     * Builds a JWT client assertion in which the issuer and subject are both the client_id and the
     * audience is the token endpoint, signs it with the configured private JWK, and exchanges it
     * for an access token.
     */
    private String getAccessToken(JSONObject currentDataHolder, String clientId) throws DCRConfigException {
        JSONObject openidConfiguration = getJSONObject(currentDataHolder, "openid-configuration");
        String tokenEndpoint = getJSONStringValue(openidConfiguration, "token_endpoint");
        
        // Create client assertion for access token request
        JwtClaims claims = new JwtClaims();
        // The assertion is valid for two minutes ahead, and not-before is set two minutes in the
        // past, so a server clock that runs slightly behind still accepts it.
        claims.setExpirationTimeMinutesInTheFuture(2);
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setNotBeforeMinutesInThePast(2);
        claims.setIssuer(clientId);
        claims.setSubject(clientId);
        claims.setAudience(tokenEndpoint);

        String clientAssertion = null;
        try {
            clientAssertion = DCRRequestCreator.createRequestJWT(claims, getSoftwareId(), getJSONObject(inConfig, "request_signing_priv_jwk").toString());
            
            if (clientAssertion == null) {
                throw new DCRConfigException("Client assertion is null");
            }
        } catch (JSONException | JoseException | IOException | DCRConfigException e) {
            throw new DCRConfigException("Unable to generate client authentication assertion", e);
        }
        // Call to token endpoint
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("client_id", clientId);
        parameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        parameters.put("grant_type", "client_credentials");
        parameters.put("scope", "cdr:registration");
        parameters.put("client_assertion", clientAssertion);

        HttpResponseObj tokenResponse = null;
        try {
            tokenResponse = MASSLClient.executeHTTP(tokenEndpoint, "POST", null, parameters, new String[] { "TLSv1.2", "TLSv1.1" }, this.keystore, this.keystorePassword, ignoreSSLErrors, 30000);
            // A missing body counts as failure even before the status code is examined.
            if (tokenResponse == null || tokenResponse.getResponseBody() == null ) {
                throw new Exception("tokenResponse is null");
            }
            // Any status other than exactly 200, including other 2xx codes, is treated as a
            // failure.
            if ( tokenResponse.getStatusCode() != 200) {
                throw new Exception("tokenResponse bad status code: " + tokenResponse.getStatusCode());
            }
        } catch (Exception e) {
            throw new DCRConfigException("Unable to obtain access_token from client assertion", e);
        }
        
        JSONObject accessTokenResponse = null;
        try {
            accessTokenResponse = new JSONObject ( tokenResponse.getResponseBody() );
        } catch (Exception e) {
            throw new DCRConfigException("Could not convert access token response to JSON", e);
        }
        // Returns null if the token response has no access_token member.
        return getJSONStringValue(accessTokenResponse, "access_token");        
    }

    /**
     * Registers a new client by posting the signed request JWT as application/jwt, with no bearer
     * token.
     */
    private void createClient(JSONObject currentDataHolder, String clientRegEndpoint, String requestJwt) throws DCRConfigException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/jwt");
        HttpResponseObj clientRegistrationResponse = null;
        try {
            clientRegistrationResponse = MASSLClient.executeHTTP(clientRegEndpoint, "POST", headers, requestJwt, 
                    new String[] {"TLSv1.2", "TLSv1.1"}, this.keystore, keystorePassword, ignoreSSLErrors, 30000);
        } catch (Exception e) {
            putValue(currentDataHolder, "status", "failed");
            putValue(currentDataHolder, "status-error", e.getMessage());
            throw new DCRConfigException("Issue calling DCR client registration endpoint", e);
        }

        processResponse(currentDataHolder, clientRegistrationResponse, 201);
    }

    /**
     * Records the outcome on the holder. On a mismatch, it stores status "failed" and the numeric
     * code, and copies error and error_description from the body when that body parses as JSON. On
     * a match, it stores status "active", clears the error fields to empty strings so values from
     * an earlier failed run do not linger, and copies client_id and client_name.
     */
    private void processResponse(JSONObject currentDataHolder, HttpResponseObj clientRegistrationResponse, int expectedStatusCode)
            throws DCRConfigException {
        if (clientRegistrationResponse.getStatusCode() != expectedStatusCode) {
            putValue(currentDataHolder, "status", "failed");
            // Stored as an integer here, while the success branch stores an empty string under the
            // same key.
            putValue(currentDataHolder, "status-statuscode", clientRegistrationResponse.getStatusCode());
            if (!StringUtils.isEmpty(clientRegistrationResponse.getResponseBody())) {
                try {
                    JSONObject errorObject = new JSONObject(clientRegistrationResponse.getResponseBody());
                    putValue(currentDataHolder, "status-error", getJSONStringValue(errorObject, "error"));
                    putValue(currentDataHolder, "status-error-description", getJSONStringValue(errorObject, "error_description"));
                } catch (JSONException e) {
                    // Do not set anything, the ResponseBody was not JSON
                }
            }
        } else {
            putValue(currentDataHolder, "status", "active");
            putValue(currentDataHolder, "status-statuscode", "");
            putValue(currentDataHolder, "status-error", "");
            putValue(currentDataHolder, "status-error-description", "");
            try {
                JSONObject successObject = new JSONObject(clientRegistrationResponse.getResponseBody());
                // With org.json, putting a null value removes the key, so a success body without
                // client_name deletes any client_name the holder already had.
                putValue(currentDataHolder, "client_id", getJSONStringValue(successObject, "client_id"));
                putValue(currentDataHolder, "client_name", getJSONStringValue(successObject, "client_name"));
            } catch (JSONException e) {
                // The response do not contain JSON, do not set anything
            }
        }
    }

    /**
     * Decodes the software statement again on every call; no value is cached.
     */
    private String getSoftwareId() throws DCRConfigException {
        return getSoftwareId(this.softwareStatement);
    }

    private static String getSoftwareId(String softwareStatement) throws DCRConfigException {
        JSONObject softwareStatementObject = getJWTJSON(softwareStatement);
        return getJSONStringValue(softwareStatementObject, "software_id");
    }

    /**
     * Returns the payload as JSON without checking the signature. The split is on literal dots,
     * and trailing empty strings are dropped, so "a.b." yields two parts and is rejected, as is a
     * five-part token.
     */
    private static JSONObject getJWTJSON(String jwt) throws DCRConfigException {
        String[] jwtParts = jwt.split("\\.");
        if (jwtParts.length != 3) {
            throw new DCRConfigException("JWT invalid - expecting 3 parts");
        }
        // The URL-safe decoder is used because JWT segments are base64url; the bytes become a
        // string in the platform default charset.
        String decodedPayload = new String(Base64.getUrlDecoder().decode(jwtParts[1]));
        try {
            return new JSONObject(decodedPayload);
        } catch (JSONException e) {
            throw new DCRConfigException("Unable to parse JSON from JWT", e);
        }
    }

    /**
     * Builds the registration request claims. The issuer is the software_id, the audience is the
     * holder's iss, and the request expires ten minutes ahead. The algorithm and method claims are
     * copied from the top-level configuration, with null returned for any key that is absent.
     */
    private JwtClaims getDCRRequestJSON(JSONObject currentDataHolder) throws DCRConfigException {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(getSoftwareId());
        claims.setAudience(getJSONStringValue(currentDataHolder, "iss"));
        claims.setExpirationTimeMinutesInTheFuture(10);
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setNotBeforeMinutesInThePast(2);
        claims.setClaim("software_statement", this.softwareStatement);
        claims.setClaim("token_endpoint_auth_signing_alg", getJSONStringValue(inConfig, "token_endpoint_auth_signing_alg"));
        claims.setClaim("request_object_signing_alg", getJSONStringValue(inConfig, "request_object_signing_alg"));
        claims.setClaim("id_token_signed_response_alg", getJSONStringValue(inConfig, "id_token_signed_response_alg"));
        claims.setClaim("token_endpoint_auth_method", getJSONStringValue(inConfig, "token_endpoint_auth_method"));
        // These three arrays are converted to String[] by getJSONArray, and each element must be a
        // string.
        claims.setClaim("redirect_uris", getJSONArray(inConfig, "redirect_uris"));
        claims.setClaim("response_types", getJSONArray(inConfig,"response_types"));
        claims.setClaim("grant_types", getJSONArray(inConfig,"grant_types"));
        // The configuration keys carry a "preferred_" prefix, but the claims are sent without it.
        claims.setClaim("id_token_encrypted_response_alg", getJSONStringValue(inConfig, "preferred_id_token_encrypted_response_alg"));
        claims.setClaim("id_token_encrypted_response_enc", getJSONStringValue(inConfig, "preferred_id_token_encrypted_response_enc"));

        return claims;
    }

    /**
     * Turns org.json's JSONException, raised for example by a non-finite number, into a
     * DCRConfigException that names the key and value.
     */
    private void putValue(JSONObject jsonObj, String key, Object value) throws DCRConfigException {
        try {
            jsonObj.put(key, value);
        } catch (JSONException e) {
            throw new DCRConfigException(String.format("Unable to set value key=%s, value=%s", key, value), e);
        }
    }

    /**
     * Fetches discovery with a GET and an empty body, and with no client keystore. Only status 200
     * is accepted, and the parsed document replaces any previous "openid-configuration" on the
     * holder.
     */
    private void loadDHOpenIdConfiguration(String issuer, JSONObject currentDataHolder) throws DCRConfigException {
        String wellKnownEndpoint = issuer + EXT_WELL_KNOWN;
        HttpResponseObj wellKnownResponse = null;
        try {
            wellKnownResponse = MASSLClient.executeHTTP(wellKnownEndpoint, "GET", null, "", new String[] { "TLSv1.2", "TLSv1.1" },
                    ignoreSSLErrors, 30000);
            if (wellKnownResponse == null) {
                throw new Exception("wellKnownResponse is null");
            } else if (wellKnownResponse.getStatusCode() != 200) {
                throw new Exception(String.format("WellKnownEndpoint %s returned status code %s", wellKnownEndpoint, wellKnownResponse.getStatusCode()));
            }
        } catch (Exception e) {
            throw new DCRConfigException("There was an issue loading: " + wellKnownEndpoint, e);
        }
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(wellKnownResponse.getResponseBody());
        } catch (JSONException e) {
            // The raw body is included in the message to show what was returned instead of JSON.
            throw new DCRConfigException(String.format("There was a problem converting json payload to JSONObject: %s", wellKnownResponse.getResponseBody()),
                    e);
        }
        putValue(currentDataHolder, "openid-configuration", responseObject);
    }

    /**
     * A lenient getter: an absent member returns null, and a value that getString rejects prints a
     * stack trace and also returns null, so callers must handle null in both cases.
     */
    private static String getJSONStringValue(JSONObject jsonObj, String member) {
        if (!jsonObj.has(member)) {
            return null;
        }
        try {
            return jsonObj.getString(member);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Follows the same lenient pattern, with false as the fallback for absent or non-boolean
     * values.
     */
    private static boolean getJSONBooleanValue(JSONObject jsonObj, String member) {
        if (!jsonObj.has(member)) {
            return false;
        }
        try {
            return jsonObj.getBoolean(member);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An absent member or a non-object value yields null; callers such as configureDataHolder then
     * call methods on the result directly.
     */
    private static JSONObject getJSONObject(JSONObject jsonObj, String member) {
        if (!jsonObj.has(member)) {
            return null;
        }
        try {
            return jsonObj.getJSONObject(member);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies a JSON array into a String[] of the same length, so an empty array gives a
     * zero-length array. A single element that getString rejects discards the whole array and
     * returns null.
     */
    private String[] getJSONArray(JSONObject jsonObj, String member) {
        if (!jsonObj.has(member)) {
            return null;
        }
        try {
            JSONArray jsonArray = jsonObj.getJSONArray(member);
            String[] returnArray = new String[jsonArray.length()];
            for (int count = 0; count < jsonArray.length(); count++) {
                returnArray[count] = jsonArray.getString(count);
            }
            return returnArray;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a required top-level array and wraps every failure in DCRConfigException. With
     * org.json, a missing key raises JSONException, so it is reported as "Unable to parse
     * data_holders member".
     */
    private JSONArray getJSONArrayConfig(String member) throws DCRConfigException {
        JSONArray memberObj = null;
        try {
            memberObj = inConfig.getJSONArray(member);
            if (memberObj == null) {
                throw new Exception(String.format("%s returned null", member));
            }
            return memberObj;
        } catch (JSONException e) {
            throw new DCRConfigException(String.format("Unable to parse %s member", member), e);
        } catch (NullPointerException e) {
            throw new DCRConfigException(String.format("Unable to find %s member", member), e);
        } catch (Exception e) {
            throw new DCRConfigException(String.format("Unhandled error processing %s member", member), e);
        }
    }

    private static JSONObject convertFileToJSON(String fileName) throws FileNotFoundException, ParseException, JSONException {
        // Parses the entire file text as one JSON object.
        return new JSONObject(convertFileToString(fileName));
    }

    private static String convertFileToString(String fileName) throws FileNotFoundException, ParseException {
        try (Scanner scanner = new Scanner(new File(fileName))) {
            // The \Z delimiter makes next() return the whole content in one token; an empty file
            // throws NoSuchElementException, and try-with-resources closes the Scanner and its
            // file.
            return scanner.useDelimiter("\\Z").next();
        }
    }
}
