// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.oauth20.domain;

import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A client made by dynamic registration: a bean with a property for each value a plug-in may set. */
public class DynamicOAuthClient extends Client implements DynamicClient {
    private String name;
    private String jwksUrl;
    private String clientAuthnType;
    private String tokenEndpointAuthSigningAlgorithm;
    private String idTokenSigningAlgorithm;
    private String requestObjectSigningAlgorithm;
    private String idTokenEncryptionAlgorithm;
    private String idTokenContentEncryptionAlgorithm;
    private String softwareStatement;
    private Set<String> grantTypes = new LinkedHashSet<>();
    private Set<String> restrictedResponseTypes = new LinkedHashSet<>();
    private Set<String> restrictedScopes = new LinkedHashSet<>();
    private List<String> scopes = new ArrayList<>();
    private Map<String, List<String>> clientMetadata = new HashMap<>();
    private boolean validateUsingAllEligibleAtms;
    private boolean restrictToDefaultAccessTokenManager;
    private boolean requireProofKeyForCodeExchange;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJwksUrl() {
        return jwksUrl;
    }

    public void setJwksUrl(String jwksUrl) {
        this.jwksUrl = jwksUrl;
    }

    public String getClientAuthnType() {
        return clientAuthnType;
    }

    public void setClientAuthnType(String clientAuthnType) {
        this.clientAuthnType = clientAuthnType;
    }

    public String getTokenEndpointAuthSigningAlgorithm() {
        return tokenEndpointAuthSigningAlgorithm;
    }

    public void setTokenEndpointAuthSigningAlgorithm(String tokenEndpointAuthSigningAlgorithm) {
        this.tokenEndpointAuthSigningAlgorithm = tokenEndpointAuthSigningAlgorithm;
    }

    public String getIdTokenSigningAlgorithm() {
        return idTokenSigningAlgorithm;
    }

    public void setIdTokenSigningAlgorithm(String idTokenSigningAlgorithm) {
        this.idTokenSigningAlgorithm = idTokenSigningAlgorithm;
    }

    public String getRequestObjectSigningAlgorithm() {
        return requestObjectSigningAlgorithm;
    }

    public void setRequestObjectSigningAlgorithm(String requestObjectSigningAlgorithm) {
        this.requestObjectSigningAlgorithm = requestObjectSigningAlgorithm;
    }

    public String getIdTokenEncryptionAlgorithm() {
        return idTokenEncryptionAlgorithm;
    }

    public void setIdTokenEncryptionAlgorithm(String idTokenEncryptionAlgorithm) {
        this.idTokenEncryptionAlgorithm = idTokenEncryptionAlgorithm;
    }

    public String getIdTokenContentEncryptionAlgorithm() {
        return idTokenContentEncryptionAlgorithm;
    }

    public void setIdTokenContentEncryptionAlgorithm(String idTokenContentEncryptionAlgorithm) {
        this.idTokenContentEncryptionAlgorithm = idTokenContentEncryptionAlgorithm;
    }

    public String getSoftwareStatement() {
        return softwareStatement;
    }

    public void setSoftwareStatement(String softwareStatement) {
        this.softwareStatement = softwareStatement;
    }

    public Set<String> getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(Set<String> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public Set<String> getRestrictedResponseTypes() {
        return restrictedResponseTypes;
    }

    public void setRestrictedResponseTypes(Set<String> restrictedResponseTypes) {
        this.restrictedResponseTypes = restrictedResponseTypes;
    }

    public Set<String> getRestrictedScopes() {
        return restrictedScopes;
    }

    public void setRestrictedScopes(Set<String> restrictedScopes) {
        this.restrictedScopes = restrictedScopes;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    public Map<String, List<String>> getClientMetadata() {
        return clientMetadata;
    }

    public void setClientMetadata(Map<String, List<String>> clientMetadata) {
        this.clientMetadata = clientMetadata;
    }

    public boolean isValidateUsingAllEligibleAtms() {
        return validateUsingAllEligibleAtms;
    }

    public void setValidateUsingAllEligibleAtms(boolean validateUsingAllEligibleAtms) {
        this.validateUsingAllEligibleAtms = validateUsingAllEligibleAtms;
    }

    public boolean isRestrictToDefaultAccessTokenManager() {
        return restrictToDefaultAccessTokenManager;
    }

    public void setRestrictToDefaultAccessTokenManager(boolean restrictToDefaultAccessTokenManager) {
        this.restrictToDefaultAccessTokenManager = restrictToDefaultAccessTokenManager;
    }

    public boolean isRequireProofKeyForCodeExchange() {
        return requireProofKeyForCodeExchange;
    }

    public void setRequireProofKeyForCodeExchange(boolean requireProofKeyForCodeExchange) {
        this.requireProofKeyForCodeExchange = requireProofKeyForCodeExchange;
    }

    @Override
    public void addClientMetadataValues(String name, List<String> values) {
        clientMetadata.put(name, values);
    }

    @Override
    public List<String> getClientMetadataValues(String name) {
        return clientMetadata.get(name);
    }
}
