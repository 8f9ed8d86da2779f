package com.teltatec.clientregistration.config;

import static com.teltatec.clientregistration.config.Mappings.VALUE_RETRIEVAL_METHOD.REQUEST_SOFTWARE_STATEMENT_SUBSET;
import static com.teltatec.clientregistration.config.Mappings.VALUE_RETRIEVAL_METHOD.REQUEST_SUBSET;
import static com.teltatec.clientregistration.config.Mappings.VALUE_RETRIEVAL_METHOD.SOFTWARE_STATEMENT;

import com.teltatec.clientregistration.utilities.JwksHandler;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException.ErrorCode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jose4j.jwa.AlgorithmConstraints;

/**
 * The settings of one CDRAUPlugin instance, and the mappings of the DCR attributes onto the client.
 */
public class CDRAUConfiguration {
  /** Start of every client id made from a software_id. */
  private static final String CLIENT_PREFIX = "cdr-";

  private final List<String> commonScopes;
  private final String registrationScope;
  private final String issuer;
  private final String audience;
  private final JwksHandler jwksHandler;
  private final AlgorithmConstraints softwareStatementSignatureConstraint;
  private final AlgorithmConstraints requestSignatureConstraint;
  private final String correlationIdHeader;
  private final List<String> atmList;
  private final String prefixTwoHeaderName;
  private final List<Mappings> mappings;

  private CDRAUConfiguration(String orgIdClaim, List<String> commonScopes, String registrationScope, String issuer, String audience,
      JwksHandler jwksHandler, AlgorithmConstraints softwareStatementSignatureConstraint, AlgorithmConstraints requestSignatureConstraint,
      String correlationIdHeader, List<String> atmList, String prefixTwoHeaderName) {
    this.commonScopes = commonScopes;
    this.registrationScope = registrationScope;
    this.issuer = issuer;
    this.audience = audience;
    this.jwksHandler = jwksHandler;
    this.softwareStatementSignatureConstraint = softwareStatementSignatureConstraint;
    this.requestSignatureConstraint = requestSignatureConstraint;
    this.correlationIdHeader = correlationIdHeader;
    this.atmList = atmList;
    this.prefixTwoHeaderName = prefixTwoHeaderName;

    ErrorCode metadata = ErrorCode.invalid_client_metadata;
    List<String> signingAlgorithms = Arrays.asList("PS256", "ES256");
    this.mappings = Arrays.asList(
        new Mappings("software_id", "string", SOFTWARE_STATEMENT, null, true, true, "extendedParams.software_id", metadata),
        new Mappings(orgIdClaim, "string", SOFTWARE_STATEMENT, null, true, false, "extendedParams.org_id", metadata),
        new Mappings("client_name", "string", SOFTWARE_STATEMENT, null, false, true, "name", metadata),
        new Mappings("jwks_uri", "string", SOFTWARE_STATEMENT, null, true, true, "jwksUrl", metadata),
        new Mappings("scope", "string", SOFTWARE_STATEMENT, null, true, true, "restrictedScopes", metadata),
        new Mappings("redirect_uris", "array", REQUEST_SOFTWARE_STATEMENT_SUBSET, null, true, true, "redirectUris",
            ErrorCode.invalid_redirect_uri),
        new Mappings("grant_types", "array", REQUEST_SUBSET, Arrays.asList("client_credentials", "authorization_code", "refresh_token"),
            true, true, "grantTypes", metadata),
        new Mappings("response_types", "array", REQUEST_SUBSET, Arrays.asList("code id_token"), false, true, "restrictedResponseTypes",
            metadata),
        new Mappings("token_endpoint_auth_method", "string", REQUEST_SUBSET, Arrays.asList("private_key_jwt"), true, true,
            "clientAuthnType", metadata),
        new Mappings("token_endpoint_auth_signing_alg", "string", REQUEST_SUBSET, signingAlgorithms, true, true,
            "tokenEndpointAuthSigningAlgorithm", metadata),
        new Mappings("id_token_signed_response_alg", "string", REQUEST_SUBSET, signingAlgorithms, true, true, "idTokenSigningAlgorithm",
            metadata),
        new Mappings("request_object_signing_alg", "string", REQUEST_SUBSET, signingAlgorithms, false, true,
            "requestObjectSigningAlgorithm", metadata),
        new Mappings("id_token_encrypted_response_alg", "string", REQUEST_SUBSET, Arrays.asList("RSA-OAEP", "RSA-OAEP-256"), false, true,
            "idTokenEncryptionAlgorithm", metadata),
        new Mappings("id_token_encrypted_response_enc", "string", REQUEST_SUBSET, Arrays.asList("A256GCM", "A128CBC-HS256"), false, true,
            "idTokenContentEncryptionAlgorithm", metadata));
  }

  /**
   * Answers a new configuration each call. The request headers are not kept: no request is sent
   * with them.
   */
  public static CDRAUConfiguration getInstance(String orgIdClaim, List<String> commonScopes, String registrationScope, String issuer,
      String audience, JwksHandler jwksHandler, Map<String, String> headers, AlgorithmConstraints softwareStatementSignatureConstraint,
      AlgorithmConstraints requestSignatureConstraint, String correlationIdHeader, List<String> atmList, String prefixTwoHeaderName) {
    return new CDRAUConfiguration(orgIdClaim, commonScopes, registrationScope, issuer, audience, jwksHandler,
        softwareStatementSignatureConstraint, requestSignatureConstraint, correlationIdHeader, atmList, prefixTwoHeaderName);
  }

  public String getClientPrefix() {
    return CLIENT_PREFIX;
  }

  public List<String> getCommonScopes() {
    return commonScopes;
  }

  public String getRegistrationScope() {
    return registrationScope;
  }

  public String getIssuer() {
    return issuer;
  }

  public String getAudience() {
    return audience;
  }

  public JwksHandler getJwksHandler() {
    return jwksHandler;
  }

  public AlgorithmConstraints getSoftwareStatementSignatureConstraint() {
    return softwareStatementSignatureConstraint;
  }

  public AlgorithmConstraints getRequestSignatureConstraint() {
    return requestSignatureConstraint;
  }

  public String getCorrelationIdHeader() {
    return correlationIdHeader;
  }

  public List<String> getAtmList() {
    return atmList;
  }

  public String getPrefixTwoHeaderName() {
    return prefixTwoHeaderName;
  }

  public List<Mappings> getMappings() {
    return mappings;
  }
}
