/*
 * Validates JWT dynamic client registration requests and handles create, update, read and delete
 * for the registered clients. getPluginDescriptor builds the admin form and a cross-field
 * validator. configure must run before any process method: it reads those form fields into one
 * shared CDRAUConfiguration and builds the claims translator and management helper that the
 * handlers use. Creation parses the request JWT, translates its claims onto the client, and
 * records the request host and software statement as client metadata. Update, get and delete first
 * check the request host against that stored host, then hand off to the management helper.
 */
package com.teltatec.clientregistration;

import com.teltatec.adapter.idp.utils.HttpRequestHelper;
import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.mgmt.CDRDynamicClientRegistrationManagementHelper;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;
import com.teltatec.clientregistration.utilities.JwksHandler;
import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;
import com.teltatec.sdk.oauth20.registration.DynamicClientFields;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPlugin;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPluginDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

/**
 * Instance state is set by configure; the three helper fields stay null until configure assigns
 * them, so the process methods depend on configure having run first.
 */
public class CDRAUPlugin implements DynamicClientRegistrationPlugin {
  /**
   * Metadata key for the most recent software statement, stored so processPluginGet can put it
   * back on the client when it is read.
   */
  private static final String LAST_SOFTWARE_STATEMENT = "last_software_statement";
  /**
   * Metadata key for the host a client registered from; validateHostHeader compares later requests
   * against the value stored under it.
   */
  public static final String METADATA_DHHOST = "dh_host";

  private static final Log LOG = LogFactory.getLog(CDRAUPlugin.class);
  private static final String TYPE = "CDR AU Software Assertion Validator - Sandbox";
  private static final String VERSION = "1.1";
  /**
   * Matched as a substring of the lower-cased Content-Type, so a value such as "application/jwt;
   * charset=utf-8" is also accepted.
   */
  private static final String MEDIA_TYPE_JWT = "application/jwt";

  /**
   * Kept from configure; processPlugin reads its id.
   */
  private Configuration configuration;

  private CDRAUConfiguration cdrConfig = null;
  private CDRAUClaimsTranslator claimTranslator = null;
  private CDRDynamicClientRegistrationManagementHelper dcrmHelper = null;

  /**
   * Field labels used here are the same keys that configure and the form validator read back, so
   * renaming a label requires changing those lookups too. Fields added with addAdvancedField
   * appear in the advanced section, the rest in the main form.
   */
  @Override
  public PluginDescriptor getPluginDescriptor() {
    GuiConfigDescriptor guiDescriptor = new GuiConfigDescriptor(
        "Complete the configuration below and enable this instance in your dynamic client registration policy to support Open Banking conformant client registration requests.");

    // PingFederate Base URL
    FieldDescriptor pfBaseUrl = new TextFieldDescriptor("PingFederate Base URL", "The Base URL of PingFederate.");
    pfBaseUrl.addValidator(new RequiredFieldValidator());
    pfBaseUrl.setDefaultValue("https://localhost:9031");
    guiDescriptor.addField(pfBaseUrl);

    // org_id claim
    FieldDescriptor orgIdClaim =
        new TextFieldDescriptor("Org ID Claim Name", "The org id claim expected in the received software statement JWT.");
    orgIdClaim.addValidator(new RequiredFieldValidator());
    orgIdClaim.setDefaultValue("org_id");
    guiDescriptor.addField(orgIdClaim);

    // Issuer
    FieldDescriptor issuer = new TextFieldDescriptor("Issuer", "Value of the iss claim expected in the received software statement JWT.");
    issuer.addValidator(new RequiredFieldValidator());
    issuer.setDefaultValue("OpenBanking Ltd");
    guiDescriptor.addField(issuer);

    // JWKS URL
    FieldDescriptor jwksEndpointUrl = new TextFieldDescriptor("JWKS URL",
        "A set of JSON Web Keys (JWKs) are downloaded from this endpoint and used for software statement JWT signature verification.");
    jwksEndpointUrl.addValidator(new RequiredFieldValidator());
    jwksEndpointUrl.setDefaultValue("https://jwks.openbanking.org.uk/org_id/software_id.jkws");
    guiDescriptor.addField(jwksEndpointUrl);

    // Correlation ID header
    FieldDescriptor correlationRequestHeader =
        new TextFieldDescriptor("Correlation ID Request Header", "Request header containing correlation ID.");
    correlationRequestHeader.addValidator(new RequiredFieldValidator());
    correlationRequestHeader.setDefaultValue("X-CorrelationID");
    guiDescriptor.addAdvancedField(correlationRequestHeader);

    // ATM
    FieldDescriptor atmValidator =
        new TextFieldDescriptor("CDR Access Token Manager", "Access Token Manager instance to validate DCRM access tokens.");
    // No default is set, so the admin must name an access token manager; configure wraps this
    // value in a one-element list.
    atmValidator.addValidator(new RequiredFieldValidator());
    guiDescriptor.addField(atmValidator);

    // Common Scopes
    FieldDescriptor commonScopes = new TextFieldDescriptor("Common Scopes",
        "Comma delimited string of scopes to be applied on top of the exclusive CDR scopes (e.g. openid,profile).");
    // configure splits this value on commas without trimming, so "openid, profile" yields a second
    // scope " profile" with a leading space.
    commonScopes.setDefaultValue("openid,profile");
    commonScopes.addValidator(new RequiredFieldValidator());
    guiDescriptor.addField(commonScopes);

    // This field has no validator, so configure may pass a null or empty audience into the shared
    // configuration.
    FieldDescriptor requestJwtAudienceField = new TextFieldDescriptor("Audience", "Value of the aud claim expected in the received request JWT.");
    guiDescriptor.addField(requestJwtAudienceField);

    // Signature algorithms
    FieldDescriptor ecAlgorithm = new CheckBoxFieldDescriptor("ECDSA", "Allow the ECDSA algorithm to be used for signatures.");
    // Only ECDSA is checked by default; the form validator refuses to save when all three
    // algorithm boxes are cleared, because getSignatureConstraint would then build an empty
    // whitelist.
    ecAlgorithm.setDefaultValue(Boolean.TRUE.toString());
    guiDescriptor.addField(ecAlgorithm);

    FieldDescriptor pssAlgorithm = new CheckBoxFieldDescriptor("RSA-PSS", "Allow the RSA-PSS  algorithm to be used for signatures.");
    guiDescriptor.addField(pssAlgorithm);

    FieldDescriptor rsaAlgorithm = new CheckBoxFieldDescriptor("RSA", "Allow the RSA  algorithm to be used for signatures.");
    guiDescriptor.addField(rsaAlgorithm);

    // Consider 'revoked' keys during signature verification.
    FieldDescriptor enableRevokedJwksValidation =
        new CheckBoxFieldDescriptor("Revoked JWKS validation", "Consider revoked JWKS during signature validation.");
    enableRevokedJwksValidation.setDefaultValue(Boolean.TRUE.toString());
    guiDescriptor.addAdvancedField(enableRevokedJwksValidation);

    // Prefix Two
    FieldDescriptor prefixTwoHeader = new TextFieldDescriptor("Prefix Two Header Name",
        "HTTP Header name to determine second prefix. This is useful for multi-branding. Header is passed in from front end load balancer. If enabled, the load balancer must cancel header values injected from the client.");
    // When this is left blank, getPrefixTwo returns an empty string for every request.
    guiDescriptor.addAdvancedField(prefixTwoHeader);
    // Runs when the form is saved; messages are collected into a list so that both problems can be
    // reported together in one ValidationException.
    guiDescriptor.addValidator(configuration -> {
      Field jwksUrlField = configuration.getField("JWKS URL");
      String jwksUriValue = jwksUrlField.getValue();
      List<String> errors = new ArrayList<>();

      // check JWKS URL
      if (StringUtils.isBlank(jwksUriValue)) {
        errors.add("JWKS URL is required to verify the request payload.");
      } else {
        // A non-blank URL is checked by HttpURLValidator; its result is not added to the errors
        // list, so any ValidationException it throws propagates directly and the algorithm check
        // below is skipped.
        FieldValidator httpURLValidator = new HttpURLValidator();
        httpURLValidator.validate(jwksUrlField);
      }

      // check at least one signature algorithm is selected
      if (!configuration.getBooleanFieldValue("ECDSA") && !configuration.getBooleanFieldValue("RSA-PSS")
          && !configuration.getBooleanFieldValue("RSA")) {
        errors.add("At least one of the signature algorithms should be selected.");
      }

      if (!errors.isEmpty()) {
        throw new ValidationException(errors);
      }
    });

    DynamicClientRegistrationPluginDescriptor pluginDescriptor =
        new DynamicClientRegistrationPluginDescriptor(TYPE, this, guiDescriptor, VERSION);

    pluginDescriptor.setSupportsExtendedContract(false);

    return pluginDescriptor;
  }

  /**
   * This is where the client is created. Only JWT requests are accepted; the request JWT claims are translated onto the client, then the
   * request host and the last software statement are stored as client metadata.
   */

  @Override
  public void processPlugin(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
      Map<String, Object> inParameters) throws ClientRegistrationException {
    // A missing Content-Type header is not rejected; only a header that is present and lacks
    // "application/jwt" leads to the 415 response.
    String contentType = request.getHeader("Content-Type");

    // Only JWT requestType is valid for this plugin.
    if (contentType != null && !contentType.toLowerCase().contains(MEDIA_TYPE_JWT)) {
      throw new ClientRegistrationException(Response.Status.UNSUPPORTED_MEDIA_TYPE,
          ClientRegistrationException.ErrorCode.invalid_client_metadata,
          "This plugin only handles JWT request type.");
    }

    // Derive the processed request JWT claims and process them to create a new client.
    String pluginId = configuration.getId();
    // The raw request JWT is read from the parameter map under this key.
    String requestJwt = (String) inParameters.get("com.teltatec.oauth.client.registration.request.body");

    // Claims are translated before any metadata is added; processJwt throws a 400 error when no
    // claims come back, so a rejected request never gets host or statement metadata.
    processJwt(dynamicClient, pluginId, requestJwt, getPrefixTwo(request));

    // Persist host header
    String host = HttpRequestHelper.getOriginalHostHeader(request, null);

    // Log the client id along with the host.

    LOG.info(String.format("Creating client %s for host %s",dynamicClient.getClientId(), host));
    // The stored host becomes the reference value for validateHostHeader on later get, update and
    // delete calls.
    dynamicClient.addClientMetadataValues(METADATA_DHHOST, Collections.singletonList(host));
    if (dynamicClient.getSoftwareStatement() != null) {
      // Stored so that processPluginGet can restore the statement when the client is read.
      dynamicClient.addClientMetadataValues(LAST_SOFTWARE_STATEMENT, Collections.singletonList(dynamicClient.getSoftwareStatement()));
    }
    // The same object is passed for both arguments; setDefaults only reads the first.
    setDefaults(dynamicClient, dynamicClient);
  }

  /**
   * Updates a registered client after checking the request host against the stored host.
   */
  @Override
  public void processPluginUpdate(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
      DynamicClient existingDynamicClient, Map<String, Object> inParameters) throws ClientRegistrationException {

    // Check that the request host matches the host the client was registered from.
    validateHostHeader(request, existingDynamicClient);

    // The host check above runs first, so a request from another host is refused before the helper
    // handles the update; the prefix-two header value is passed on for claim processing.
    dcrmHelper.doPut(request, response, inParameters, dynamicClient, existingDynamicClient,
        this.getPrefixTwo(request));
    // Applied after doPut, so these flags override whatever values the helper left on the client.
    setDefaults(dynamicClient, existingDynamicClient);
    // The stored statement is written only when the update request carries a software statement.
    if (dynamicClient.getSoftwareStatement() != null) {
      dynamicClient.addClientMetadataValues(LAST_SOFTWARE_STATEMENT, Collections.singletonList(dynamicClient.getSoftwareStatement()));
    }
  }

  /**
   * Deletes the registration if the request comes from the host the client was registered from.
   */
  @Override
  public void processPluginDelete(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
      Map<String, Object> inParameters) throws ClientRegistrationException {

    // Check that the request host matches the host the client was registered from.
    validateHostHeader(request, dynamicClient);

    // Reached only when the host check passes.
    dcrmHelper.doDelete(request, response, dynamicClient);
  }

  /**
   * Returns the registration if the request comes from the host the client was registered from.
   */
  @Override
  public void processPluginGet(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
      Map<String, Object> inParameters) throws ClientRegistrationException {
    // Check that the request host matches the host the client was registered from.
    validateHostHeader(request, dynamicClient);

    // The statement is restored only when exactly one value is stored; a missing list or multiple
    // values leave the client's statement untouched.
    List<String> lastSoftwareStatement = dynamicClient.getClientMetadataValues(LAST_SOFTWARE_STATEMENT);
    if (lastSoftwareStatement != null && lastSoftwareStatement.size() == 1) {
      ((DynamicOAuthClient) dynamicClient).setSoftwareStatement(lastSoftwareStatement.get(0));
    }
    // The statement is restored before this call so that doGet sees it on the client.
    dcrmHelper.doGet(request, response, dynamicClient);

    // Filter out the "validate_bearer" GrantType from the set
    Set<String> grantTypes = dynamicClient.getGrantTypes();
    if (grantTypes.contains("urn:teltatec.com:oauth2:grant_type:validate_bearer")) {
      grantTypes.remove("urn:teltatec.com:oauth2:grant_type:validate_bearer");
    }
  }

  /**
   * Sets the access token manager and PKCE defaults on the client.
   */
  private void setDefaults(DynamicClient dynamicClient, DynamicClient existingDynamicClient) {
    // Clients of any other type are returned unchanged.
    if (!(dynamicClient instanceof DynamicOAuthClient)) {
      return;
    }

    DynamicOAuthClient dynamicOAuthClient = (DynamicOAuthClient) dynamicClient;
    // Reset the "Validate Using All Eligible Access Token Managers" flag and
    // the "Restrict to Default Access Token Manager" flag
    dynamicOAuthClient.setValidateUsingAllEligibleAtms(false);
    // Together with the flag above, this limits token validation to the default access token
    // manager, and PKCE is required on every client this plugin creates or updates.
    dynamicOAuthClient.setRestrictToDefaultAccessTokenManager(true);
    dynamicOAuthClient.setRequireProofKeyForCodeExchange(true);
  }

  /**
   * Process the request JWT.
   */
  private void processJwt(DynamicClient dynamicClient, String pluginId, String requestJwt, String prefixTwo)
      throws ClientRegistrationException {
    LOG.debug("Obtain claims from input JWT.");
    // A null result is treated below as a missing software statement.
    JSONObject requestClaims = CDRAURequestUtilities.getProcessedRequestJWT(cdrConfig, requestJwt, false);
    LOG.debug("Successfully obtained claims from input JWT.");

    if (requestClaims != null) {
      LOG.debug("Processing claims from software_statement to create a client.");

      // The guard avoids serialising the claims to a JSON string when debug logging is off.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Request claims: " + requestClaims.toJSONString());
      }

      // The prefix-two value comes from the configured request header, or is empty when that
      // header is not configured or not sent.
      claimTranslator.processClaims(cdrConfig, dynamicClient, requestClaims, prefixTwo);
      LOG.debug(" Successfully processed claims from software_statement JWT.");
    } else {
      // Rejects with 400 and invalid_client_metadata, naming the software_statement field as
      // required.
      throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
          ClientRegistrationException.ErrorCode.invalid_client_metadata,
          "[" + DynamicClientFields.SOFTWARE_STATEMENT.getName() + "] is required.");
    }
  }

  /**
   * Return a JWS algorithm constraints based on the values of the GUI checkboxes.
   */
  private AlgorithmConstraints getSignatureConstraint(Configuration configuration) {
    // Starts empty and appends three JWS algorithm names for each checked box; for example, with
    // ECDSA and RSA checked the result is ES256, ES384, ES512, RS256, RS384, RS512.
    String[] algorithms = new String[0];
    if (configuration.getBooleanFieldValue("ECDSA")) {
      algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"ES256", "ES384", "ES512"});
    }
    if (configuration.getBooleanFieldValue("RSA-PSS")) {
      algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"PS256", "PS384", "PS512"});
    }
    if (configuration.getBooleanFieldValue("RSA")) {
      algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"RS256", "RS384", "RS512"});
    }

    // As a whitelist, any algorithm not in the array is rejected; the form validator keeps at
    // least one box checked, so the array is never empty after a validated save.
    return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
  }

  @Override
  public void configure(Configuration configuration) {
    // Stored so that processPlugin can read the instance id later.
    this.configuration = configuration;

    String issuer = configuration.getFieldValue("Issuer");
    String requestJwtAudience = configuration.getFieldValue("Audience");
    String jwksUrl = configuration.getFieldValue("JWKS URL");
    String pingfederateCorrelationIdHeader = configuration.getFieldValue("Correlation ID Request Header");
    String atm = configuration.getFieldValue("CDR Access Token Manager");
    List<String> atmList = Collections.singletonList(atm);

    // The same constraint object is given to the JWKS handler and passed twice to the
    // configuration below.
    final AlgorithmConstraints signatureConstraint = getSignatureConstraint(configuration);
    Map<String, String> headers = new HashMap<>();
    // A fixed header map carried in the shared configuration.
    headers.put("Content-Type", "application/json");

    JwksHandler jwksHandler = new JwksHandler(jwksUrl, signatureConstraint, true);

    String orgIdClaim = configuration.getFieldValue("Org ID Claim Name");

    // String.split keeps interior empty pieces and drops trailing ones: "openid,,profile" gives
    // openid, an empty string, profile, while "openid,profile," gives just openid and profile.
    String[] commonScopesString = configuration.getFieldValue("Common Scopes").split(",");
    String prefixTwoHeaderName = configuration.getFieldValue("Prefix Two Header Name");
    List<String> commonScopes = new ArrayList<>(commonScopesString.length);
    for (String currentScope : commonScopesString) {
      commonScopes.add(currentScope);
    }

    // The registration scope is fixed and is not read from the form.
    String registrationScope = "cdr:registration";

    // The translator and management helper below are both built from this one configuration
    // object.
    cdrConfig = CDRAUConfiguration.getInstance(orgIdClaim, commonScopes, registrationScope, issuer, requestJwtAudience, jwksHandler, headers,
        signatureConstraint, signatureConstraint, pingfederateCorrelationIdHeader, atmList, prefixTwoHeaderName);
    // Both helpers are rebuilt on every configure call, so they pick up changed settings.
    claimTranslator = new CDRAUClaimsTranslator(cdrConfig);
    dcrmHelper = new CDRDynamicClientRegistrationManagementHelper(cdrConfig);

  }

  /**
   * Verify that the request host matches the host stored when the client was registered. If not, throw a forbidden error.
   */
  private void validateHostHeader(HttpServletRequest request, DynamicClient existingDynamicClient) throws ClientRegistrationException {
    // With no stored host, or with more than one stored value, the check is skipped and the
    // request is allowed.
    List<String> clientExpectedHost = existingDynamicClient.getClientMetadataValues(METADATA_DHHOST);
    if (clientExpectedHost == null || clientExpectedHost.size() != 1) {
      // no host to validate
      return;
    }
    String currentHost = HttpRequestHelper.getOriginalHostHeader(request, null);
    // The comparison ignores case, so a stored "DH.local" matches a request host of "dh.local"; a
    // request with no resolvable host is refused with 403.
    if (currentHost == null || !currentHost.equalsIgnoreCase(clientExpectedHost.get(0))) {
      throw new ClientRegistrationException(Response.Status.FORBIDDEN, ClientRegistrationException.ErrorCode.unauthorized,
          "bad host");
    }
  }

  /**
   * Always returns a string: empty when no header name is configured or the request lacks that
   * header, otherwise the header value as sent.
   */
  private String getPrefixTwo(final HttpServletRequest request) {
    if (StringUtils.isEmpty(cdrConfig.getPrefixTwoHeaderName())) {
      return "";
    }
    if (request.getHeader(cdrConfig.getPrefixTwoHeaderName()) == null) {
      return "";
    }
    return request.getHeader(cdrConfig.getPrefixTwoHeaderName());
  }
}
