/*
 * Handles admin POST calls. A REFRESH action makes it ask a SCIM endpoint to remove the
 * next-update attribute from every resource that endpoint lists. The caller's bearer JWT is
 * checked against keys from the configured JWKS endpoint: the issuer must be "cdr-register", the
 * audience must match the configured value, and only an ES or PS signature algorithm is accepted.
 * For a refresh, the servlet issues itself an access token, reads the resource ids with one GET,
 * then sends one PATCH per id. All settings come from init parameters read in init. Failures are
 * reported as 401, 400 or 500 responses with JSON error bodies.
 */
package com.teltatec.cdr.adminapi;

import com.teltatec.cdr.data.in.utils.http.HttpResponseObj;
import com.teltatec.cdr.data.in.utils.http.MASSLClient;
import com.teltatec.clientregistration.utilities.JwksHandler;
import com.teltatec.sdk.oauth20.AccessTokenIssuer;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CDRAdminAPIServlet extends HttpServlet {

	private final Log log = LogFactory.getLog(this.getClass());

	private String cdrRegisterJWKSEndpoint = null;
	private JwksHandler jwksHandler = null;
	private String adminScope = null;
	private String adminClientATM = null;
	private String expectedAudience = null;
	private String scimEndpoint = null;
	/**
	 * Stays false unless IGNORE_SSL is non-empty. Boolean.parseBoolean gives true only for "true"
	 * in any letter case, so any other value leaves it false.
	 */
	private boolean isIgnoreSSLErrors = false;
	
	/**
	 * SCIM PatchOp body that removes the next-update path. The same body is sent unchanged to
	 * every resource.
	 */
	private final static String SCIMRefreshCachePayload = "{\n" + 
			"  \"schemas\": [\n" + 
			"    \"urn:ietf:params:scim:api:messages:2.0:PatchOp\"\n" + 
			"  ],\n" + 
			"  \"Operations\": [\n" + 
			"     {\n" + 
			"       \"op\":\"remove\",\n" + 
			"       \"path\":\"next-update\"\n" + 
			"     }\n" + 
			"  ]\n" + 
			"}";
	
	private static final long serialVersionUID = 1L;

	public CDRAdminAPIServlet() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Must run first so the servlet keeps its config. A parameter that is missing leaves its
		// field null.
		super.init(config);
		
		this.cdrRegisterJWKSEndpoint = config.getInitParameter("CDR_REGISTER_JWKS");		
		this.adminScope = config.getInitParameter("SCIM_ADMIN_SCOPE");
		this.adminClientATM = config.getInitParameter("SCIM_ADMIN_ATM");
		this.scimEndpoint = config.getInitParameter("SCIM_ENDPOINT");
		this.expectedAudience = config.getInitParameter("EXPECTED_JWT_AUDIENCE");
		
		String ignoreSSL = config.getInitParameter("IGNORE_SSL");
		if (!StringUtils.isEmpty(ignoreSSL)) {
			this.isIgnoreSSLErrors = Boolean.parseBoolean(ignoreSSL);
		}
			
		// Uses the same algorithm allow-list that validateRequestJwt later enforces on the token
		// itself.
		this.jwksHandler = new JwksHandler(this.cdrRegisterJWKSEndpoint, getSignatureConstraint(), true);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("application/json");
		
		String authHeader = request.getHeader("Authorization");
		// Rejects a request when the header is missing, when it does not start with "bearer " (any
		// letter case), or when it is exactly "Bearer " with nothing after it.
		if (StringUtils.isEmpty(authHeader) || !authHeader.toLowerCase().startsWith("bearer ") || authHeader.equalsIgnoreCase("Bearer ")) {
			this.log.error("Bearer token not provided");
			this.setUnauthorized(response);
			return;
		}
		
		// Takes everything after the first space, so "Bearer abc.def.ghi" yields "abc.def.ghi".
		String bearerToken = authHeader.substring(authHeader.indexOf(' ') + 1);
		
		try {
			// getVerifiedJwtClaims returns null when it swallows an InvalidJwtException. That null
			// is turned into an exception so the bad-token path and the misconfiguration path both
			// end in 401. Past verification, the claims are not inspected further.
			JwtClaims claims = this.getVerifiedJwtClaims("cdr-register", this.expectedAudience, bearerToken);
			if (claims == null) {
				throw new Exception("Could not verify Jwt");
			}
		}
		catch (Exception e) {
			this.log.error("Bearer token could not be verified", e);
			this.setUnauthorized(response);
			return;
		}
		
		// Reads the whole body, joining its lines with the platform line separator, before
		// parsing.
		String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		JSONParser parser = new JSONParser();
		JSONObject requestBody = null;
		try {
			requestBody = (JSONObject)parser.parse(body);
		}
		catch (ParseException e) {
			this.log.error("Could not parse request Body", e);
			this.setBadRequest(response, "Expecting a JSON request payload");
			return;
		}
		
		if (!requestBody.containsKey("data")) {
			this.log.error("Missing data member");
			this.setBadRequest(response, "Missing data member");
			return;
		}
		
		JSONObject dataObj = (JSONObject)requestBody.get("data");
		if (!dataObj.containsKey("action")) {
			this.log.error("Missing data.action member");
			this.setBadRequest(response, "Missing data.action member");
			return;
		}
		
		// The comparison is case-sensitive. Any action other than "REFRESH" gets a bare 200 and
		// causes no SCIM calls.
		String action = dataObj.get("action").toString();
		if (action.equals("REFRESH")) {
			this.refreshCache(response);
		}
		else {
			this.setSuccess(response);
		}
	}
	
	private void refreshCache(HttpServletResponse response) throws IOException {

		// One token is issued here and reused for the GET and for every PATCH that follows.
		String accessToken = this.getAccessToken();
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken);

		HttpResponseObj responseObj = null;
		try {
			// Requests only the id attribute of each resource; the ids are all the later PATCH
			// calls need.
			responseObj = MASSLClient.executeHTTP(this.scimEndpoint + "?attributes=id", "GET", headers, null, null, isIgnoreSSLErrors, 30000);
		}
		catch (Exception e) {
			this.log.error("Could not receive endpoint configuration", e);
			this.setInternalError(response);
			return;
		}
		
		// Only status 200 counts as success; any other status, including 201 or 204, produces a
		// 500.
		if (responseObj.getStatusCode() != 200) {
			this.log.error("Could not receive endpoint configuration - in correct status code: " + responseObj.getStatusCode());
			this.setInternalError(response);
			return;
		}
		
		String responseString = responseObj.getResponseBody();		
		JSONParser parser = new JSONParser();
		JSONObject responseJSON = null;
		try {
			responseJSON = (JSONObject)parser.parse(responseString);
		} catch (ParseException e) {
			this.log.error("Could not parse endpoint configuration", e);
			this.setInternalError(response);
			return;
		}
		
		if (!responseJSON.containsKey("Resources")) {
			this.log.error("SCIM Response did not return Resources member");
			this.setInternalError(response);
			return;
		}
		
		JSONArray resources = (JSONArray)responseJSON.get("Resources");
		boolean hasErrors = false;
		// Keeps going after a failed PATCH so that every resource is attempted. A single failure
		// makes the overall reply 500. An empty Resources array gives 200.
		for (Object resource : resources) {
			JSONObject resourceObj = (JSONObject) resource;
			String id = resourceObj.get("id").toString();
			if (!this.refreshEndpoint(accessToken, id, response)) {
				this.log.error("Failed to refresh endpoint: " + id);
				hasErrors = true;
			}
		}
		if (hasErrors) {
			this.setInternalError(response);
		}
		else {
			this.setSuccess(response);
		}
	}
	
	/**
	 * Returns false on a transport exception or on any status other than 200. The caller decides
	 * the final response status.
	 */
	private boolean refreshEndpoint(String accessToken, String id, HttpServletResponse response) {
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken);
		headers.put("Content-Type", "application/json");

		HttpResponseObj responseObj = null;
		try {
			// Targets the resource at scimEndpoint/id, so scimEndpoint must not end with a slash.
			responseObj = MASSLClient.executeHTTP(this.scimEndpoint + "/" + id + "?attributes=id", "PATCH", headers, CDRAdminAPIServlet.SCIMRefreshCachePayload , null, null, isIgnoreSSLErrors, 30000);
		}
		catch (Exception e) {
			this.log.error("Could not refresh endpoint configuration", e);
			return false;
		}
		
		if (responseObj.getStatusCode() != 200) {
			this.log.error("Could not refresh endpoint configuration - in correct status code: " + responseObj.getStatusCode());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Issues a token whose sub is fixed to "cdradminapiservlet", scoped by SCIM_ADMIN_SCOPE and
	 * produced through the SCIM_ADMIN_ATM manager.
	 */
	private String getAccessToken() {
		
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("sub", "cdradminapiservlet");
		return AccessTokenIssuer.issueToken(attributes, this.adminScope, null, this.adminClientATM);
	}

	public void destroy() {
	}
	
	/**
	 * Closes the writer after printing, so nothing more can be written to the response. Unlike the
	 * other error helpers, it lets an IOException propagate.
	 */
	private void setUnauthorized(HttpServletResponse response) throws IOException {
		
		response.setStatus(401);
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", "invalid_client");
		responseObj.put("error_description", "Unable to verify the bearer token");
		PrintWriter pw = response.getWriter();
		pw.print(responseObj.toJSONString());
		pw.close();
	}
	
	/**
	 * The status is set before the body is built. An exception while writing the body is logged
	 * and swallowed, and the 500 status stays in place.
	 */
	private void setInternalError(HttpServletResponse response) {
		
		response.setStatus(500);
		try {
			JSONObject responseObj = new JSONObject();
			responseObj.put("error", "internal_server_error");
			responseObj.put("error_description", "There was an issue processing this request");
			PrintWriter pw = response.getWriter();
			pw.print(responseObj.toJSONString());
			pw.close();
		}
		catch (Exception e) {
			this.log.error("Error creating error payload");
		}
	}
	
	private void setBadRequest(HttpServletResponse response, String description) {
		
		response.setStatus(400);
		try {
			JSONObject responseObj = new JSONObject();
			responseObj.put("error", "bad_request");
			responseObj.put("error_description", description);
			PrintWriter pw = response.getWriter();
			pw.print(responseObj.toJSONString());
			pw.close();
		}
		catch (Exception e) {
			this.log.error("Error creating error payload");
		}
	}
	
	/**
	 * Sets the status only, so the body is empty even though the content type was set to JSON.
	 */
	private void setSuccess(HttpServletResponse response) throws IOException {
		
		response.setStatus(200);
	}
	
    /**
     * Returns null when the token fails signature, expiry, jti, issuer or audience checks. It
     * throws ClientRegistrationException when no key resolver can be built or the issuer is empty.
     */
    private JwtClaims getVerifiedJwtClaims(String issuer, String audience, String jwt) throws Exception {
    	
        JwtClaims jwtClaims = null;
        try {
            final VerificationKeyResolver resolver = this.jwksHandler.createVerificationKeyResolver(jwt, null, false);
            
            if (resolver == null || issuer == null || issuer.isEmpty()) {
                String description = "Plugin is not configured correctly. Please revisit the configuration.";
                this.log.error(description);
                throw new ClientRegistrationException(Response.Status.INTERNAL_SERVER_ERROR, ClientRegistrationException.ErrorCode.internal_error, "Invalid configuration");
            }
            this.log.debug("Validating input JWT.");
            JwtConsumer jwtConsumer = validateRequestJwt(resolver, issuer, audience, this.getSignatureConstraint());
            
            // Performs the signature check and the claim checks in one step. Any failure raises
            // InvalidJwtException, which is caught below.
            JwtContext jwtContext = jwtConsumer.process(jwt);
            this.log.debug("Validating successful.");
            jwtClaims = jwtContext.getJwtClaims();
        } catch (InvalidJwtException e) {
            this.log.debug("Issue - Invalid JWT Exception", e);
        }
        return jwtClaims;
    }
    
    /**
     * Validate Request JWT Id for presence, expiration, issuer and audience.
     *
     * @param jwtInputValidationkeyResolver The verification key resolver for the JWT signature
     * @param issuer The expected issuer
     * @param requestJwtAudience The audience to verify
     * @param signatureConstraint The JWT signature validation algorithm
     */
    private static JwtConsumer validateRequestJwt(VerificationKeyResolver jwtInputValidationkeyResolver, String issuer, String requestJwtAudience,
        AlgorithmConstraints signatureConstraint) {
         // Requires exp and jti. The aud claim is required only when an audience is configured,
         // and "a,b" accepts a token for either one; with none configured, a token carrying an aud
         // is refused. Clock skew of up to 20 seconds is tolerated.
         return new JwtConsumerBuilder()
            .setRequireExpirationTime()
            .setRequireJwtId()
            .setExpectedAudience(requestJwtAudience != null && !requestJwtAudience.isEmpty(), requestJwtAudience != null ? requestJwtAudience.split(",") : new String[0])
            .setVerificationKeyResolver(jwtInputValidationkeyResolver)
            .setJwsAlgorithmConstraints(signatureConstraint)
            .setExpectedIssuer(issuer)
            .setAllowedClockSkewInSeconds(20)
            .build();
     }
    
    /**
     * Builds a whitelist of the three ES and three PS algorithms. A token signed with any other
     * algorithm, such as RS256 or none, is rejected.
     */
    private AlgorithmConstraints getSignatureConstraint() {
        String[] algorithms = {};
        algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"ES256", "ES384", "ES512"});
        algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"PS256", "PS384", "PS512"});

        return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
    }
}
