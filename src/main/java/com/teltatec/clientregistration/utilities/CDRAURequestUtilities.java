package com.teltatec.clientregistration.utilities;

import com.teltatec.cdr.par.InvalidPARException;
import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.config.Mappings;
import com.teltatec.clientregistration.config.Mappings.VALUE_RETRIEVAL_METHOD;
import com.teltatec.clientregistration.constants.DynamicClientSoftwareFields;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.util.log.AttributeMap;
import org.springframework.beans.BeanWrapperImpl;

public class CDRAURequestUtilities 
{
	
	private static final String CLAIM_SOFTWARE_STATEMENT = "software_statement";
	private static final Log LOG = LogFactory.getLog(CDRAURequestUtilities.class);
	private static final String CLAIM_EXTENDED_PARAMS = "extendedParams";

	// This method will verify the signature of the input JWT and extract its claims and it organizes the claims according to the configured mappings
	@SuppressWarnings("unchecked")
	public static JSONObject getProcessedRequestJWT(final CDRAUConfiguration configuration, String requestJwt) throws ClientRegistrationException {
		return getProcessedRequestJWT(configuration, requestJwt, true);
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public static JSONObject getProcessedRequestJWT(final CDRAUConfiguration configuration, String requestJwt, boolean isUpdate) throws ClientRegistrationException {

		// obtain claims from request JWT - we need the software_statement out of this
		LOG.debug("Obtain claims from input JWT.");
		// Signature is not checked here; these claims are only used to locate the
		// software_statement, and the request JWT is verified again further down before any of its
		// values are used.
		JwtClaims requestClaimsUnverified = CDRAURequestUtilities.getClaimsWithoutSignatureVerification(requestJwt, false);
		LOG.debug("Successfully obtained claims from input JWT.");

		// if the provided request does not have a software statement
		if (requestClaimsUnverified == null || !requestClaimsUnverified.hasClaim(CLAIM_SOFTWARE_STATEMENT)) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_client_metadata, CLAIM_SOFTWARE_STATEMENT + " is required.");
		}

		//get value of "software_statement" claim
		String softwareStatement = (String) requestClaimsUnverified.getClaimValue(CLAIM_SOFTWARE_STATEMENT);

		// obtain claims of software statement
		LOG.debug("Obtain claims from software_statement JWT.");
		// With no revoked JWKS URI for the register's keys, the handler checks no key revocation
		// here; a failure may return null claims if the handler does not throw.
		JwtClaims softwareStatementClaims = getVerifiedJwtClaims(configuration.getIssuer(), configuration.getAudience(), softwareStatement, true, true, configuration.getJwksHandler(), null, configuration.getSoftwareStatementSignatureConstraint());
		LOG.debug("Successfully obtained claims from software_statement JWT.");

		// obtain the claims of the original request JWT sent by the client
		LOG.debug("Obtain claims from input JWT.");
		// The request JWT is verified with the software statement's software_id as its expected
		// issuer, and against keys fetched from the software statement's JWKS endpoint; the
		// software statement must therefore be verified first, because its claims decide how the
		// request is checked.
		JwtClaims requestJwtVerifiedClaims = getVerifiedRequestJwtClaims(requestJwt, softwareStatementClaims.getClaimValueAsString("software_id"), configuration.getAudience(), softwareStatementClaims, configuration.getRequestSignatureConstraint());
		LOG.debug("Successfully obtained claims input JWT.");

		// Required and subset checks run on the verified request claims before mapping, so a
		// missing required value fails the whole request rather than being silently dropped below.
		validateRequestValues(requestJwtVerifiedClaims, configuration.getMappings());

		// new claims object holding the processed values
		JSONObject returnClaims = new JSONObject();
		returnClaims.put(CLAIM_SOFTWARE_STATEMENT, softwareStatement);

		//Iterate through the fields that have been configured for this dynamic client registration service
		for (Mappings mapping : configuration.getMappings()) {
			// Skip update if can_update is not set
			if (isUpdate && !mapping.isCanUpdate()) {
				//not allowed to update value, ignore
			} else {
				if (mapping.getRetrievalMethod() == null) {
					//silently ignore fields with out retrieval method
				}
				else if (mapping.getRetrievalMethod() == VALUE_RETRIEVAL_METHOD.CONFIGURED_VALUES_REQUESTJWT) {
					// For "text" the configured value lives in the client management path field,
					// not in the subset list.
					if (mapping.getDCRAttributeType().equals("text")) {
						returnClaims.put(mapping.getDCRAttributeName(), mapping.getClientMgtPath());
					} else if (mapping.getDCRAttributeType().equals("string")) {
						// For "string" only the first subset value is used; an empty subset list
						// throws IndexOutOfBoundsException.
						returnClaims.put(mapping.getDCRAttributeName(), mapping.getSubsetValues().get(0));
					} else {
						returnClaims.put(mapping.getDCRAttributeName(), mapping.getSubsetValues());
					}
				} else if (mapping.getRetrievalMethod() == VALUE_RETRIEVAL_METHOD.SOFTWARE_STATEMENT) {
					//only add the value if it is found - if it is not found we rely on validation to fail registration if it is required
					if (softwareStatementClaims.hasClaim(mapping.getDCRAttributeName())) {
						returnClaims.put(mapping.getDCRAttributeName(), softwareStatementClaims.getClaimValue(mapping.getDCRAttributeName()));
					}
				}  else if (mapping.getRetrievalMethod() == VALUE_RETRIEVAL_METHOD.REQUEST_SUBSET) {
					//only add the value if it is found - if it is not found we rely on validation to fail registration if it is required
					if (requestJwtVerifiedClaims.hasClaim(mapping.getDCRAttributeName())) {
						Object claimValueObj = requestJwtVerifiedClaims.getClaimValue(mapping.getDCRAttributeName());

						// List items are compared as they are, while a single value is compared by
						// its toString; a numeric list item therefore never matches a string
						// subset entry.
						if (claimValueObj instanceof List) {
							for (Object claimValue : (List<Object>) claimValueObj) {
								if (!mapping.getSubsetValues().contains(claimValue)) {
									throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), String.format("Provided value(s) for %s was incorrect", mapping.getDCRAttributeName()));
								}
							}
						} else {
							// A claim present with a JSON null value makes toString throw
							// NullPointerException here.
							if (!mapping.getSubsetValues().contains(claimValueObj.toString())) {
								throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), String.format("Provided value for %s was incorrect", mapping.getDCRAttributeName()));
							}
						}
						returnClaims.put(mapping.getDCRAttributeName(), claimValueObj);
					}
				} else if (mapping.getRetrievalMethod() == VALUE_RETRIEVAL_METHOD.REQUEST_SOFTWARE_STATEMENT_SUBSET) {
					//only add the value if it is found - if it is not found we rely on validation to fail registration if it is required
					if (softwareStatementClaims.hasClaim(mapping.getDCRAttributeName()) && requestJwtVerifiedClaims.hasClaim(mapping.getDCRAttributeName()) ) {
						Object claimValueObj = requestJwtVerifiedClaims.getClaimValue(mapping.getDCRAttributeName());

						List<String> claimValueObjSoftwareStatement = null;

						try {
							// The software statement's values restrict the request; a single string
							// is taken as a list of one.
							claimValueObjSoftwareStatement = softwareStatementClaims.getStringListClaimValue(mapping.getDCRAttributeName());
						} catch (MalformedClaimException e) {
							//value was probably not an array
							claimValueObjSoftwareStatement = Collections.singletonList(softwareStatementClaims.getClaimValueAsString(mapping.getDCRAttributeName()));
						}

						if (claimValueObjSoftwareStatement != null) {
							if (claimValueObj instanceof List) {
								for (Object claimValue : (List<Object>) claimValueObj) {
									if (!claimValueObjSoftwareStatement.contains(claimValue)) {
										throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), String.format("Provided value(s) for %s was incorrect", mapping.getDCRAttributeName()));
									}
									
								}
							} else {
								if (!claimValueObjSoftwareStatement.contains(claimValueObj.toString())) {
									throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), String.format("Provided value for %s was incorrect", mapping.getDCRAttributeName()));
								}
							}
						}
						// Reached whether or not the software statement list restricted the value.
						returnClaims.put(mapping.getDCRAttributeName(), claimValueObj);

					} else if (softwareStatementClaims.hasClaim(mapping.getDCRAttributeName()) ) {
						//only has claim on software statement so add it

						returnClaims.put(mapping.getDCRAttributeName(), softwareStatementClaims.getClaimValue(mapping.getDCRAttributeName()));
					}
				}
			}
		}
		return returnClaims;
	}
	
	/**
	 * Only CONFIGURED_VALUES_REQUESTJWT and REQUEST_SUBSET mappings are checked here; an empty or
	 * null subset list disables the membership check, and a missing optional value passes.
	 */
	private static void validateRequestValues(final JwtClaims jwtClaims, List<Mappings> mappings) throws ClientRegistrationException {

		for (Mappings mapping : mappings) {
			if (mapping.getRetrievalMethod() == VALUE_RETRIEVAL_METHOD.CONFIGURED_VALUES_REQUESTJWT || mapping.getRetrievalMethod() == VALUE_RETRIEVAL_METHOD.REQUEST_SUBSET) {
				if (mapping.getDCRAttributeType().equals("array")) {

					Object value = jwtClaims.getClaimValue(mapping.getDCRAttributeName());
					// A non-list value for an "array" mapping passes this check unless it is null
					// and required.
					List valueList = (value != null && value instanceof List) ? (List) value: null;

					if (value == null && mapping.isRequired()) {
						throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), "Bad value for " + mapping.getDCRAttributeName());
					} else if (valueList != null
							&& mapping.getSubsetValues() != null
							&& mapping.getSubsetValues().size() > 0) {
						for (Object valueItem : valueList) {
							if (!mapping.getSubsetValues().contains(valueItem)) {
								throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), String.format("Bad value '%s' for %s", valueItem, mapping.getDCRAttributeName()));
							}
						}
					}

				} else {

					Object value = jwtClaims.getClaimValue(mapping.getDCRAttributeName());

					// Whitespace-only strings count as missing for required fields; for arrays
					// only null counts.
					if ((value == null || value.toString().trim().isEmpty()) && mapping.isRequired()) {
						throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), "Bad value for " + mapping.getDCRAttributeName());
					} else if (value != null
							&& mapping.getSubsetValues() != null
							&& mapping.getSubsetValues().size() > 0
							&& !mapping.getSubsetValues().contains(value)) {
						throw new ClientRegistrationException(Response.Status.BAD_REQUEST, mapping.getErrorCode(), String.format("Bad value '%s' for %s", value, mapping.getDCRAttributeName()));
					}
				}
			}
		}

	}
	
	// Obtains the Claims for a token without verifying the signature of the token (we need these claims however to determine how to verify the signature)
	public static JwtClaims getClaimsWithoutSignatureVerification(String jwt, boolean isSoftwareStatement) throws ClientRegistrationException
	{
		// Audience checks are also skipped, so any parseable JWT yields claims; parse failures are
		// reported as bad request with internal_error.
		JwtConsumer validateSubJwtConsumer = new JwtConsumerBuilder()
				.setSkipSignatureVerification()
				.setSkipDefaultAudienceValidation()
				.build();
		
		JwtContext jwtContext;
		
		try {
			jwtContext = validateSubJwtConsumer.process(jwt);
		} catch (InvalidJwtException e) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.internal_error, e.getMessage());
		}

		return jwtContext.getJwtClaims();
	}
	
	private static JwtClaims getVerifiedJwtClaims(String issuer, String audience, String jwt, boolean isSoftwareStatement, boolean enableRevokedJwksValidation, JwksHandler keyHandler, String softwareStatementRevokedJwksUri, final AlgorithmConstraints signatureConstraint) throws ClientRegistrationException
	{
		JwtClaims jwtClaims = null;

		try
		{

			JwtConsumer jwtConsumer;

			// The handler may reject keys listed at the revoked JWKS URI when revoked-key
			// validation is enabled.
			VerificationKeyResolver resolver = keyHandler.createVerificationKeyResolver(jwt, softwareStatementRevokedJwksUri, enableRevokedJwksValidation);

			// A missing issuer means the request cannot be checked against the software_id, so it
			// is reported as a server configuration error rather than a client error.
			if(resolver == null || issuer == null || issuer.isEmpty())
			{
				String description = "Plugin is not configured correctly. Please revisit the configuration.";
				LOG.error(description);
				throw new ClientRegistrationException(Response.Status.INTERNAL_SERVER_ERROR, ClientRegistrationException.ErrorCode.internal_error, "Invalid configuration");
			}

			if(isSoftwareStatement)
			{
				LOG.debug("Validating software_statement.");
				// Build a JWT consumer to validate software statement.
				jwtConsumer = validateSoftwareStatement(resolver, issuer, signatureConstraint);
			}
			else
			{
				LOG.debug("Validating input JWT.");
				// Build a JWT consumer to validate Request JWTs. requestJwt is signed by keypair used in software statement.
				jwtConsumer = validateRequestJwt(resolver, issuer, audience, signatureConstraint);
			}

			JwtContext jwtContext = jwtConsumer.process(jwt);
			LOG.debug("Validating successful.");

			jwtClaims = jwtContext.getJwtClaims();
		}
		catch (InvalidJwtException e) {
			LOG.debug("Issue - Invalid JWT Exception", e);
			// Returns null if the handler does not throw; callers then see null claims.
			keyHandler.handleInvalidJwtException(e);
		}
		return jwtClaims;
	}

	// Build a JWT consumer to validate Request JWTs. requestJwt is signed by key pair used in the software statement.
	private static JwtConsumer validateRequestJwt(VerificationKeyResolver resolver, String issuer, String requestJwtAudience, final AlgorithmConstraints signatureConstraint) {

		// Expiry, issued-at and jti are mandatory for request JWTs. The audience is checked only
		// when configured, and accepts any of a comma-separated list; for example "a,b" accepts
		// either "a" or "b".
		return new JwtConsumerBuilder()
				.setRequireExpirationTime()
				.setRequireIssuedAt()
				.setRequireJwtId()
				.setExpectedAudience(requestJwtAudience != null && !requestJwtAudience.isEmpty(), requestJwtAudience != null ? requestJwtAudience.split(",") : new String[0])
				.setVerificationKeyResolver(resolver)
				.setJwsAlgorithmConstraints(signatureConstraint)
				.setExpectedIssuer(issuer)
				.build();
	}
	
	// Build a JWT consumer to validate software statement. Software statements are signed by the issuer/software registration service provider.
	private static JwtConsumer validateSoftwareStatement(VerificationKeyResolver resolver, String issuer, final AlgorithmConstraints signatureConstraint) {
		// Software statements require only a matching issuer and an allowed signature algorithm;
		// expiry is not required here.
		return new JwtConsumerBuilder()
				.setExpectedIssuer(true, issuer)
				.setVerificationKeyResolver(resolver)
				.setJwsAlgorithmConstraints(signatureConstraint)
				.build();
	}

	// verifies the signature of the request_jwt claims
	private static JwtClaims getVerifiedRequestJwtClaims(String requestJwt, String issuer, String audience, JwtClaims softwareStatementClaims, final AlgorithmConstraints signatureConstraint) throws ClientRegistrationException {
		// obtain the claims of the original request JWT  sent by the client
		String softwareStatementJwksUri,  revokedJwksUri;
		try {
			// A missing claim yields null and is caught by the isEmpty check below; only a
			// non-string value throws here.
			softwareStatementJwksUri = softwareStatementClaims.getStringClaimValue(DynamicClientSoftwareFields.SOFTWARE_JWKS_ENDPOINT.getName());
			revokedJwksUri = null;
		} catch (MalformedClaimException e1) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_software_statement, "Unable to obtain " + DynamicClientSoftwareFields.SOFTWARE_JWKS_ENDPOINT.getName() +" from software_statement to verify the request JWT signature.");
		}

		try {
			revokedJwksUri = softwareStatementClaims.getStringClaimValue(DynamicClientSoftwareFields.SOFTWARE_JWKS_REVOKED_ENDPOINT.getName());
		} catch (MalformedClaimException e) {
			//revoke jwks endpoint is optional
		}

		if(StringUtils.isEmpty(softwareStatementJwksUri)) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_software_statement, "Unable to obtain JWKS URI from software_statement to verify the request JWT signature.");
		}
		
		// Request keys come from the client's own JWKS endpoint, not from the configured handler; a
		// key that the statement's revoked JWKS endpoint also lists is refused.
		JwksHandler requestJwksHandler = new JwksHandler(softwareStatementJwksUri, signatureConstraint, false);
		
		return getVerifiedJwtClaims(issuer, audience, requestJwt, false, true, requestJwksHandler, revokedJwksUri, signatureConstraint);
	}

	public static void processModify(CDRAUConfiguration configuration, DynamicClient existingDynamicClient, String requestBody, String correlationIdHeaderValue, final String prefixTwo) throws ClientRegistrationException {
		// isUpdate is true, so only can_update mappings are applied to the existing client.
		JSONObject jwtRequest = getProcessedRequestJWT(configuration, requestBody, true);
		getModifyRequest(configuration, existingDynamicClient, jwtRequest, prefixTwo, true);
	}

	public static String getDCRClientId(String prefix, final String prefixTwo, String softwareId) {
		// Name-based (version 3, MD5) UUID from the platform-default bytes of software_id, so the
		// same software_id always yields the same client id; a null softwareId throws
		// NullPointerException.
		return prefix + prefixTwo +  UUID.nameUUIDFromBytes(softwareId.getBytes());
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public static void getModifyRequest(CDRAUConfiguration configuration, DynamicClient dynamicClient, JSONObject jwtRequest, final String prefixTwo, boolean isUpdate) throws ClientRegistrationException {
		//check software_id against the client they are trying to update
		String requestSoftwareId = jwtRequest.containsKey("software_id") ? jwtRequest.get("software_id").toString() : null;
		String clientRecordPFClientId = dynamicClient.getClientId();

		//if jwtRequest has no software_id return an error message about that
		if (requestSoftwareId == null) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_software_statement, "Software statement missing software_id");
		} else {

			//generate the dcr client id from the software_id
			final String compareClientId = getDCRClientId(configuration.getClientPrefix(), prefixTwo, requestSoftwareId);

			//verify that client id generated from software id matches the client id of the client record
			if (!compareClientId.equals(clientRecordPFClientId)) {
				throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_software_statement, "The software_id value in this request does not match the value of the client record.");
			}
		}
		
		// this could be used if the client is trying to update their software statement
		if (jwtRequest.containsKey("software_statement") ) {
			String valueSS = (jwtRequest.get("software_statement") != null) ? jwtRequest.get("software_statement").toString() : null;
			if(null != valueSS && !valueSS.isEmpty() && dynamicClient instanceof DynamicOAuthClient) {
				((DynamicOAuthClient) dynamicClient).setSoftwareStatement(valueSS);
			}
		}
		
		//loop through the mappings present in the request (on update, the updatable ones) and update the client record accordingly
		for (Mappings mapping : configuration.getMappings()) {
			if (jwtRequest.containsKey(mapping.getDCRAttributeName()) && (!isUpdate || mapping.isCanUpdate())) {
				
				if(mapping.getClientMgtPath().startsWith("extendedParams.")) {
					Object jwtRequestValue = jwtRequest.get(mapping.getDCRAttributeName());
					updateExtendedParameter(dynamicClient, mapping, jwtRequestValue);
				} else if (mapping.getClientMgtPath().equals("clientAuthnType")) {
					// The request value is upper-cased before it is written to clientAuthnType.
					updateClientRecord(dynamicClient, mapping.getClientMgtPath(), jwtRequest.get(mapping.getDCRAttributeName()).toString().toUpperCase());
				} else if (mapping.getDCRAttributeName().equals("scope")) {
					// Common scopes are always restored, and only the other requested
					// space-separated scopes are written through the management path, so common
					// scopes cannot be removed by an update.
					dynamicClient.setScopes(configuration.getCommonScopes());
					String scopeStr = jwtRequest.get(mapping.getDCRAttributeName()).toString();
					String[] scopeArr = scopeStr.split(" ");
					List<String> newScopes = new ArrayList<String>();
					for(String scopeObj: scopeArr) {
						if(!configuration.getCommonScopes().contains(scopeObj)) {
							newScopes.add(scopeObj);	
						}	
					}
					updateClientRecord(dynamicClient, mapping.getClientMgtPath(), newScopes);
				} else if(mapping.getDCRAttributeName().equals("grant_types")) {
					Set<String> grantTypeSet = new HashSet<>();
					// "implicit" is always added to the requested grant types, replacing the
					// previous set; a non-list grant_types value throws ClassCastException.
					grantTypeSet.add("implicit");
					List<Object> grantTypes = (List<Object>) jwtRequest.get(mapping.getDCRAttributeName());
					for(Object grantType: grantTypes) {
						grantTypeSet.add(String.valueOf(grantType));
					}
					dynamicClient.setGrantTypes(grantTypeSet);
				} else if (jwtRequest.get(mapping.getDCRAttributeName()) != null) {
					updateClientRecord(dynamicClient, mapping.getClientMgtPath(), jwtRequest.get(mapping.getDCRAttributeName()));					
				}			
			}
		}
		
	}

	// This method uses client mgt path to determine which value within the existing client record should be changed.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void updateClientRecord(DynamicClient dynamicClient, String clientMgtPath,
			Object value) {

		if(LOG.isDebugEnabled()) {
			LOG.debug(String.format("Updating %s=%s for client %s", clientMgtPath, value, dynamicClient.getClientId()));	
		}

		// Assumes the client is a DynamicOAuthClient; another DynamicClient type throws
		// ClassCastException.
		DynamicOAuthClient existingDynamicClient = ((DynamicOAuthClient) dynamicClient);

		BeanWrapperImpl wrapperObj = new BeanWrapperImpl(existingDynamicClient);

		// The property type decides conversion; a null value throws NullPointerException in the
		// debug logging of the collection branches, and an unknown path fails in BeanWrapperImpl.
		Class classType = wrapperObj.getPropertyType(clientMgtPath);

		if(Set.class.isAssignableFrom(classType)) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("assignable by Set for value type: " + value.getClass().getName());	
			}
			Set<String> listValue = null;
			if (value instanceof List) {
				listValue = new HashSet<String>();
				for(Object valueItem: (List) value) {
					listValue.add(String.valueOf(valueItem));
				}
			} else {
				// Singleton collections are immutable; setters that later modify the value would
				// fail.
				listValue = Collections.singleton(String.valueOf(value));
			}
			wrapperObj.setPropertyValue(clientMgtPath, listValue);
		} else if(List.class.isAssignableFrom(classType)) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("assignable by List for value type: " + value.getClass().getName());	
			}
			List<String> listValue = null;
			if (value instanceof List) {
				listValue = new ArrayList<String>();
				for(Object valueItem: (List) value) {
					listValue.add(String.valueOf(valueItem));
				}				
			} else {
				listValue = Collections.singletonList(String.valueOf(value));
			}	
			wrapperObj.setPropertyValue(clientMgtPath, listValue);			
		} else {
			if(LOG.isDebugEnabled()) {
				LOG.debug("defaulting to string");	
			}
			wrapperObj.setPropertyValue(clientMgtPath, value);
		}		
	}


	@SuppressWarnings("unchecked")
	private static void updateExtendedParameter(DynamicClient existingDynamicClient, Mappings mapping,
			Object jwtRequestValue) {
		
		if(jwtRequestValue == null) {
			return;
		}

		// For example "extendedParams.foo" becomes the metadata key "foo".
		String key = mapping.getClientMgtPath().replace(CLAIM_EXTENDED_PARAMS + ".", "");
		
		List<String> values = new ArrayList<String>();
		
		if (jwtRequestValue instanceof List) {	
			for(Object listValueObj: (List<Object>) jwtRequestValue) {
				values.add(String.valueOf(listValueObj));
			}
		} else {
			values = Collections.singletonList(String.valueOf(jwtRequestValue));
		}

		existingDynamicClient.addClientMetadataValues(key, values);
		
	}

	public static AlgorithmConstraints populateSignatureConstraint(List<String> algorithmList) {

		// The algorithm families are appended independently; an empty or unmatched list yields an
		// allow-list with no algorithms, which rejects every signature.
		String[] algorithms = new String[]{};
		if (algorithmList.contains("ECDSA")) {
			algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"ES256","ES384","ES512"});
		}
		if (algorithmList.contains("RSA_PSS")) {
			algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"PS256","PS384","PS512"});
		}
		if (algorithmList.contains("RSA")) {
			algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"RS256","RS384","RS512"});
		}

		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
				algorithms);
	}
	
	public static AccessGrant getValidatedArrangementId(Object clientIdObj, String arrangementId, String userId) throws InvalidPARException {
		if(clientIdObj == null) {
    		throw new InvalidPARException("invalid_request_object", "could not determine client_id");
    	}
		
		AccessGrant validAccessGrant = MgmtFactory.getAccessGrantManager().getByGuid(arrangementId);
		if( validAccessGrant == null) {
			throw new InvalidPARException("invalid_request_object", "specified arrangement_id does not exist");
		}
		
		// The client id object is compared with equals, so it must be a String equal to the
		// grant's client id.
		if( !validAccessGrant.getClientId().equals(clientIdObj) ) {
			throw new InvalidPARException("invalid_request_object", "specified arrangement_id is not accessible");
		}
    	
		// The user check runs only when a user id is given; a grant without a CUSTOMER_REF
		// attribute throws NullPointerException.
		if ( !StringUtils.isEmpty(arrangementId) && !StringUtils.isEmpty(userId) ) {
    		AccessGrantAttributesHolder grantAttributes = MgmtFactory.getAccessGrantManager().getGrantAttributes( validAccessGrant.getGuid());
    		
    		AttributeMap extendedAttributes = grantAttributes.getExtendedGrantAttrs();
    		String actualUserId = ((AttributeValue)extendedAttributes.get("CUSTOMER_REF")).getValue();
    		
    		if ( actualUserId == null || ! userId.equals(actualUserId) ) {
    			throw new InvalidPARException("invalid_request_object", "specified arrangement_id is invalid");
    		}
    	}
		
		return validAccessGrant;
		
	}

}
