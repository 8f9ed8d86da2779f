/*
 * Implements a pushed authorization request endpoint. A POST is accepted only after the client
 * assertion yields a valid client. The form parameters other than request are then gathered into a
 * JSON object, and an optional request object is checked against that client and merged into the
 * same JSON. The JSON is posted to the reference drop-off path on the configured base URL, and the
 * returned REF value, appended to the request URI prefix, is sent back with status 201 and the
 * configured lifetime. Configuration is read once in init into instance fields that every request
 * shares; each request keeps its own state in locals.
 */
package com.teltatec.cdr.par;

import com.teltatec.cdr.data.in.utils.http.HttpResponseObj;
import com.teltatec.cdr.data.in.utils.http.MASSLClient;
import com.teltatec.cdr.par.utils.RequestParameterWrapper;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.oauth20.validate.ClientJwtValidator;

/*
 * PAR Request API
 */
public class PARRequestServlet extends HttpServlet {

	private final Log log = LogFactory.getLog(this.getClass());

	//Configuration parameters
	private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
	/**
	 * Base URL that REF_DROPOFF is appended to when building the drop-off endpoint.
	 */
	private String pingfederateBaseUrl = DEFAULT_PF;
	/**
	 * This value and the next two are sent as headers on every drop-off call rather than in the
	 * JSON body.
	 */
	private String pfRefUsername = "";
	private String pfRefPassword = "";
	private String pfRefAdapter = "";
	/**
	 * Echoed to the client as expires_in on success; it is not part of the drop-off payload.
	 */
	private int requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;


	private static final String DEFAULT_PF = "https://localhost:9031";
	private static final String REF_DROPOFF = "/ext/ref/dropoff";
	/**
	 * Prefix for returned request URIs; a REF of "abc" yields
	 * "urn:ietf:params:oauth:request_uri:abc".
	 */
	private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
	private static final int DEFAULT_REQUEST_URI_TIMEOUT = 30;
	
	private static final long serialVersionUID = 1L;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Get initialization values from the servlet init parameters
		requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
		pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
		pfRefUsername = getConfiguration(config, "PFAgentlessUsername", "");
		pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
		pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");
		// A non-numeric value such as "abc" falls back to 30, while any value that parses,
		// including a negative one, is kept as is.
		try {
			requestUriTimeout = Integer.parseInt(getConfiguration(config, "RequestURITimeout", String.valueOf(DEFAULT_REQUEST_URI_TIMEOUT)));
		} catch(NumberFormatException nfe) {
			requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;
		}
	}

	/**
	 * Constructor of the object.
	 */
	public PARRequestServlet() {
		super();
	}
	/**
	 * The doPost method of the servlet. <br>
	 *
	 * Validates the client, stores the request parameters and returns a request_uri.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {



		// Set before any branch so the error bodies and the success body are all labelled as JSON.
		response.setContentType("application/json");

		Client clientObject = null;

		//Retrieve the client object
		try {
			// The client is authenticated before any parameter is read. Any exception, or a null
			// client, ends the call with invalid_client.
			ClientJwtValidator jwtValidator = new ClientJwtValidator();
			clientObject = jwtValidator.getValidClient(request);
			if(clientObject == null) {
				throw new Exception("Unable to retrieve client object");
			}
		} catch(Exception e) {
			log.error("Error validating client assertion", e);
			setUnauthorized(response);
			return;
		}




		//Retrieve the parameters from the request and place them in a JSON object
		JSONObject dropoffObject = new JSONObject();
		// getParameter keeps only the first value of a repeated parameter. request is skipped here
		// because processRequestObject adds it back only after its checks pass.
		for (String paramName: request.getParameterMap().keySet())
		{
			if (paramName.equalsIgnoreCase("request"))
			{
				continue;
			}
			dropoffObject.put(paramName, request.getParameter(paramName));
		}

		//Process the request object if it is present
		try
		{
			// On success this may overwrite client_id and response_type in dropoffObject and adds
			// the raw request. Any check failure becomes a 400 carrying the exception's error code
			// and message.
			processRequestObject(request, clientObject, dropoffObject);
		}
		catch(InvalidPARException e)
		{
			log.error("Could not verify the request object", e);
			setBadRequest(response, e.getErrorCode(), e.getMessage());
			return;
		}

		//Now send all the parameters to the drop off service and retrieve the request_uri
		String requestUri = dropOffParameters(request, dropoffObject);
		// Null covers a transport exception, a missing response, a non-200 status and an
		// unparseable body alike.
		if (requestUri == null)
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			JSONObject responseObj = new JSONObject();
			responseObj.put("error", "server_error");
			responseObj.put("error_description", "Unable to store the request");
			response.getWriter().print(responseObj.toJSONString());
			return;
		}

		setSuccess(response, requestUri);





	}





	/**
	 * The destroy method is called when the servlet winds down. <br>
	 *
	 * Nothing to clean up.
	 */
	@Override
	public void destroy() {


	}


	/**
	 * Writes a 400 with the given OAuth error code and description, then closes the writer so
	 * nothing else can be appended.
	 */
	private void setBadRequest(HttpServletResponse response, String error, String description) throws IOException
	{
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", error);
		responseObj.put("error_description", description);
		PrintWriter pw = response.getWriter();
		pw.print(responseObj.toJSONString());
		pw.close();
	}


	private void setSuccess(HttpServletResponse response, String requestUri) throws IOException
	{
		response.setStatus(HttpServletResponse.SC_CREATED);
		JSONObject responseObject = new JSONObject();
		responseObject.put("request_uri", requestUri);
		responseObject.put("expires_in", requestUriTimeout);
		PrintWriter pw = response.getWriter();
		pw.print(responseObject.toJSONString());
		pw.close();
	}


	/**
	 * Reports a failed client assertion as status 400 with error invalid_client.
	 */
	private void setUnauthorized(HttpServletResponse response) throws IOException
	{
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", "invalid_client");
		responseObj.put("error_description", "Unable to verify client assertion");
		PrintWriter pw = response.getWriter();
		pw.print(responseObj.toJSONString());
		pw.close();
	}


	/**
	 * Posts the collected parameters as JSON to the drop-off endpoint and builds the request URI
	 * from the REF field of the JSON reply. It returns null on any failure, which doPost turns
	 * into a 500.
	 */
	private String dropOffParameters(HttpServletRequest request, JSONObject requestParameters)
	{
		String refDropoffEndpoint = pingfederateBaseUrl + REF_DROPOFF;
		String data = requestParameters.toJSONString();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("ping.uname", this.pfRefUsername);
		headers.put("ping.pwd", this.pfRefPassword);
		headers.put("ping.instanceId", this.pfRefAdapter);
		HttpResponseObj dropoffResponse = null;

		try
		{
			dropoffResponse = MASSLClient.executeHTTP(refDropoffEndpoint, "POST", headers, data, null,
					null, true, 10000);
		}
		catch (Exception e)
		{
			log.error("Could not drop the request parameters off at " + refDropoffEndpoint, e);
			return null;
		}
		if (dropoffResponse == null)
		{
			return null;
		}
		// Only an exact 200 counts as stored; a 201, for example, is treated as a failure.
		if (!(dropoffResponse.getStatusCode() == HttpServletResponse.SC_OK))
		{
			log.error("The drop-off at " + refDropoffEndpoint + " answered status " + dropoffResponse.getStatusCode());
			return null;
		}



		JSONParser parser = new JSONParser();
		JSONObject jsonRespObj;
		try
		{
			jsonRespObj = (JSONObject) parser.parse(dropoffResponse.getResponseBody());
		}
		catch (ParseException e)
		{
			return null;
		}
		// The reference is cast to String, so the reply must carry REF as a JSON string.
		String referenceValue = (String)jsonRespObj.get("REF");
		return requestUriPrefix + referenceValue;


	}




	/**
	 * Does nothing when there is no request parameter. Otherwise it checks the object's claims in
	 * a fixed order, and the first failing check throws. Only after every check passes does it
	 * write into dropoffObject.
	 */
	private void processRequestObject(HttpServletRequest request, Client clientObject, JSONObject dropoffObject) throws InvalidPARException
	{


		String requestObject = request.getParameter("request");

		if (requestObject == null)
		{
			return;
		}


		// Splits on a literal dot. A compact JWS has three segments, so an input like "a.b" or a
		// five-segment token is rejected.
		String[] splitRequestObject = requestObject.split("\\.");

		//This request object is malformed
		if (splitRequestObject.length != 3)
		{
			throw new InvalidPARException("invalid_request_object", "Malformed request object");
		}


		JSONParser parser = new JSONParser();
		// Only the middle segment, the claims, is decoded, using the URL-safe Base64 alphabet.
		byte[] decodedContent = Base64.getUrlDecoder().decode(splitRequestObject[1]);

		String requestClaimString = new String(decodedContent);

		JSONObject requestContent = null;

		try
		{
			requestContent = (JSONObject) parser.parse(requestClaimString);
		}
		catch(ParseException e)
		{
			throw new InvalidPARException("invalid_request_object", "An error occurred parsing the request object");
		}


		//Request object was malformed
		if (requestContent == null)
		{
			throw new InvalidPARException("invalid_request_object", "Invalid request object");
		}
		// request_uri is forbidden both inside the object and as a form parameter, with different
		// error codes for each case.
		if (!StringUtils.isEmpty(getClaimFromRequestObject(requestContent, "request_uri")))
		{
			throw new InvalidPARException("invalid_request_object", "request_uri should not be presented to PAR request object");
		}
		if (!StringUtils.isEmpty(request.getParameter("request_uri")))
		{
			throw new InvalidPARException("invalid_request", "request_uri should not be presented to PAR request");
		}

		// This must equal the client id of the authenticated client from doPost.
		String clientId = getClaimFromRequestObject(requestContent, "client_id");


		if (StringUtils.isEmpty(clientId))
		{
			throw new InvalidPARException("invalid_request_object", "Could not determine client_id from request object");
		}
		else
		{
			if (!StringUtils.equals(clientObject.getClientId(), clientId))
			{
				throw new InvalidPARException("invalid_request_object", "Could not validate client_id");
			}
		}

		String redirectUri = getClaimFromRequestObject(requestContent, "redirect_uri");

		// The form redirect_uri is used only when the object has no redirect_uri claim. Otherwise,
		// including when neither is present, the object's value is checked against the client's
		// registered URIs.
		if (redirectUri == null && !StringUtils.isEmpty(request.getParameter("redirect_uri")))
		//If the redirect uri is missing in the request object, and if a redirect_uri exists in the request parameters, then validate it
		{
			redirectUri = request.getParameter("redirect_uri");
			if (!clientObject.getRedirectUris().contains(redirectUri))
			{
				throw new InvalidPARException("invalid_request", "Invalid redirect_uri");
			}
		}
		else
		//validate the redirect uri in the object
		{
			if (!clientObject.getRedirectUris().contains(redirectUri))
			{
				throw new InvalidPARException("invalid_request_object", "Invalid redirect_uri from request object");
			}
		}

		// Only the presence of exp is checked here; its value is not compared with any time.
		Object exp = getClaimFromRequestObject(requestContent, "exp");

		if (exp == null)
		{
			throw new InvalidPARException("invalid_request_object", "Missing exp member from request object");
		}

		String scope = getClaimFromRequestObject(requestContent, "scope");

		if (scope == null)
		{
			throw new InvalidPARException("invalid_request_object", "Request object missing scopes");
		}

		// Splits on single spaces. "openid accounts" gives ["openid", "accounts"] and passes,
		// while "openidx" fails because only an exact entry matches.
		String[] scopeSplit = scope.split(" ");
		List<String> scopeList = Arrays.asList(scopeSplit);
		boolean hasOpenIDScope = scopeList.contains("openid");
		if (!hasOpenIDScope)
		{
			throw new InvalidPARException("invalid_request_object", "Request object missing openid scope");
		}


		String responseType = getClaimFromRequestObject(requestContent, "response_type");

		if (StringUtils.isEmpty(responseType))
		{
			throw new InvalidPARException("invalid_request_object", "Could not determine response_type from request object");
		}



		// Adds the object's client_id and response_type to a wrapper over the request's
		// parameters.
		RequestParameterWrapper requestWrapper = new RequestParameterWrapper(request);
		requestWrapper.addParameter("client_id", clientId);
		requestWrapper.addParameter("response_type", responseType);

		// The arrangement id is validated only when the claim is non-empty, using the client id
		// from the object.
		String arrangementId = getClaimFromRequestObject(requestContent, "cdr_arrangement_id");
		if(!StringUtils.isEmpty(arrangementId)) {
			//Validate the arrangement ID
			CDRAURequestUtilities.getValidatedArrangementId(clientId, arrangementId, null);

		}
		// These overwrite same-named form values copied in doPost, so the object's client_id and
		// response_type are what gets stored.
		dropoffObject.put("client_id", clientId);
		dropoffObject.put("response_type", responseType);
		dropoffObject.put("request", requestObject);




	}



	/**
	 * Returns null for an absent claim and otherwise the claim's toString, so a numeric exp of
	 * 1700 comes back as "1700".
	 */
	private String getClaimFromRequestObject(JSONObject requestContent, String claimName)
	{
		if (!requestContent.containsKey(claimName))
		{
			return null;
		}
		else
		{
			return requestContent.get(claimName).toString();
		}


	}



	/**
	 * A value made only of whitespace counts as missing. A non-blank value is returned untrimmed.
	 */
	private String getConfiguration(ServletConfig config, String configurationName, String defaultValue)
	{
		String configurationValue = config.getInitParameter(configurationName);
		if (configurationValue == null || configurationValue.trim().equals(""))
		{
			return defaultValue;
		}
		else
		{
			return configurationValue;
		}
	}






	//Validators for request object claims
	class RequestObjectClientIdValidator implements Validator
	{

		private final String clientId;

		public RequestObjectClientIdValidator(String clientId)
		{
			this.clientId = clientId;
		}

		/**
		 * Follows the jose4j Validator contract: null means pass and a string is the failure
		 * message. An absent client_id claim passes; only a different value fails.
		 */
		public String validate(JwtContext jwtContext) throws MalformedClaimException
		{
			String clientIdClaimValue = jwtContext.getJwtClaims().getStringClaimValue(Parameters.CLIENT_ID);

			if (clientIdClaimValue != null && !clientIdClaimValue.equals(clientId))
			{
				return "When present in the Request Object, the claim value must match the client_id request parameter value.";
			}

			return null;
		}
	}

	class RequestObjectResponseTypeValidator implements Validator
	{

		private final String responseType;

		public RequestObjectResponseTypeValidator(String responseType)
		{
			this.responseType = responseType;
		}

		/**
		 * Same rule as the client id check: an absent response_type claim passes and only a
		 * mismatching value fails.
		 */
		public String validate(JwtContext jwtContext) throws MalformedClaimException
		{
			String clientResponseType = jwtContext.getJwtClaims().getStringClaimValue("response_type");

			if (clientResponseType != null && !clientResponseType.equals(responseType))
			{
				return "When present in the Request Object, the claim value must match the response_type request parameter value.";
			}

			return null;
		}
	}



}
