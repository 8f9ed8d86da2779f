/*
 * Adds per-token revocation to the JWT access token manager instance named in configuration.
 * Issuing and validation go to the platform's bearer token manager, which is passed a one-element
 * list holding that configured instance. Revoking a token records its identifier with the session
 * revocation service. validateAccessToken then returns null for any token whose identifier is
 * recorded there. configure must run before any token method, because atmList stays null until
 * then. Tokens without an identifier still validate, but they can never be revoked.
 */
package com.teltatec.bearertoken;

import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.AccessTokenRevocable;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.domain.mgmt.BearerAccessTokenMgmtPluginManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.saml20.service.RevokedSriInfo;
import org.sourceid.saml20.service.SessionRevocationService;
import org.sourceid.saml20.state.StateMgmtFactory;

public class RevocableJwtBearerAccessTokenManagementPlugin implements BearerAccessTokenManagementPlugin, AccessTokenRevocable {

    private static final String CONFIG_ACCESS_TOKEN_MANAGER = "JWT Access Token Manager";

    private static final Log LOG = LogFactory.getLog(RevocableJwtBearerAccessTokenManagementPlugin.class);
    /**
     * Fetched once in the constructor and shared by the revoke and validate paths.
     * revokeAccessToken writes identifiers into it and validateAccessToken reads them back.
     */
    private final SessionRevocationService sessionRevocationService;
    private PluginDescriptor pluginDescriptor;
    /**
     * Stays null until configure runs. After that it holds exactly one manager id.
     * issueAccessToken reads element 0, so a token call made before configure throws
     * NullPointerException.
     */
    private List<String> atmList = null;

    /**
     * Builds the descriptor eagerly, so getPluginDescriptor can answer before configure has
     * supplied any settings.
     */
    public RevocableJwtBearerAccessTokenManagementPlugin() {
        this.sessionRevocationService = StateMgmtFactory.getSessionRevocationService();
        initDescriptors();
    }

    @Override
    public AccessToken getAccessToken(String rawAccessToken) {
        AccessTokenWrapper accessTokenWrapper = getTokenManager().validateAccessToken(atmList, rawAccessToken);
        if (accessTokenWrapper == null || accessTokenWrapper.getAccessToken() == null) {
            LOG.debug("Token not valid.");
            return null;
        }
        return accessTokenWrapper.getAccessToken();
    }

    @Override
    public boolean revokeAccessToken(String rawAccessToken) {
        AccessTokenWrapper accessTokenWrapper = getTokenManager().validateAccessToken(atmList, rawAccessToken);
        if (accessTokenWrapper == null || accessTokenWrapper.getAccessToken() == null) {
            LOG.debug("Token not valid.");
            return false;
        }
        AccessToken accessToken = accessTokenWrapper.getAccessToken();
        String tokenIdentifier = accessToken.getTokenIdentifier();
        // A token without an identifier cannot be recorded, so it cannot be revoked.
        if (tokenIdentifier == null || tokenIdentifier.trim().equals("")) {
            LOG.debug("Token does not contain identifier. It cannot be revoked.");
            return false;
        }
        // Stores the identifier under the same key that validateAccessToken later passes to
        // getRevokedSriInfo.
        this.sessionRevocationService.addRevokedSri(tokenIdentifier);
        return true;
    }

    @Override
    public void revokeAllAccessTokens(String accessGrantGuid) {
    }

    @Override
    public void revokeAllAccessTokensByClient(String clientId) {
    }

    @Override
    public IssuedAccessToken issueAccessToken(Map<String, AttributeValue> attributes, Scope scope, String clientId, String grantGuid) {
        Client client = MgmtFactory.getClientManager().getClient(clientId);
        AccessGrant accessGrant = MgmtFactory.getAccessGrantManager().getByGuid(grantGuid);

        return getTokenManager().issueAccessToken(atmList.get(0), attributes, scope, client, accessGrant);
    }

    @Override
    public AccessToken validateAccessToken(String rawAccessToken) {
        AccessTokenWrapper accessTokenWrapper = getTokenManager().validateAccessToken(atmList, rawAccessToken);

        if (accessTokenWrapper == null || accessTokenWrapper.getAccessToken() == null) {
            LOG.debug("Token not valid.");
            return null;
        }

        AccessToken accessToken = accessTokenWrapper.getAccessToken();
        String tokenIdentifier = accessToken.getTokenIdentifier();
        // A blank identifier, for example "   " after trimming, skips the revocation lookup, and
        // the token is returned as valid.
        if (tokenIdentifier == null || tokenIdentifier.trim().equals("")) {
            LOG.debug("Token does not contain identifier. Not validating revocation status.");
            return accessToken;
        }
        RevokedSriInfo revokedIdentifier = this.sessionRevocationService.getRevokedSriInfo(tokenIdentifier);
        // A non-null info record means the identifier was revoked. Any record found causes
        // rejection.
        if (revokedIdentifier != null) {
            LOG.debug("Token is revoked.");
            return null;
        }
        return accessToken;
    }

    private void initDescriptors() {
        // Declares one required text field; configure reads its value back by the same label.
        GuiConfigDescriptor guiDescriptor = new GuiConfigDescriptor("Revocable JWT Bearer Plugin.");

        TextFieldDescriptor accessTokenManagerField = new TextFieldDescriptor(CONFIG_ACCESS_TOKEN_MANAGER,
                "JWT Access Token Manager instance to add revocation to.");
        accessTokenManagerField.addValidator(new RequiredFieldValidator());
        guiDescriptor.addField(accessTokenManagerField);

        this.pluginDescriptor = new PluginDescriptor("Revocable JSON Web Tokens", this, guiDescriptor, "1.0");
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("EarlyCreateAndConfigure", false);
        this.pluginDescriptor.setMetadata(metadata);
    }

    @Override
    public void configure(Configuration configuration) {
        // Each call replaces the previous list with a new single-element list, so reconfiguring
        // switches to the new manager instance.
        this.atmList = Collections.singletonList(configuration.getFieldValue(CONFIG_ACCESS_TOKEN_MANAGER));
    }

    @Override
    public PluginDescriptor getPluginDescriptor() {
        return pluginDescriptor;
    }

    /**
     * Looked up from the factory on every call rather than cached in a field.
     */
    private BearerAccessTokenMgmtPluginManager getTokenManager() {
        return MgmtFactory.getBearerAccessTokenMgmtPluginMgr();
    }
}
