package com.teltatec.clientregistration.mgmt;

import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Dynamic client registration management (read, update, delete) for a client holding a bearer
 * token with the registration scope.
 */
public class CDRDynamicClientRegistrationManagementHelper {
  private static final String REQUEST_BODY = "com.teltatec.oauth.client.registration.request.body";
  private static final String BEARER = "bearer ";

  private final CDRAUConfiguration configuration;

  public CDRDynamicClientRegistrationManagementHelper(CDRAUConfiguration configuration) {
    this.configuration = configuration;
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient)
      throws ClientRegistrationException {
    authorize(request, dynamicClient);
  }

  /**
   * Applies the request JWT of the body to the client.
   */
  public void doPut(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters, DynamicClient dynamicClient,
      DynamicClient existingDynamicClient, String prefixTwo) throws ClientRegistrationException {
    authorize(request, existingDynamicClient);
    CDRAURequestUtilities.processModify(configuration, dynamicClient, (String) inParameters.get(REQUEST_BODY),
        request.getHeader(configuration.getCorrelationIdHeader()), prefixTwo);
  }

  public void doDelete(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient)
      throws ClientRegistrationException {
    authorize(request, dynamicClient);
  }

  /**
   * Requires a bearer token that the configured access token managers accept, that was issued to
   * this client and that holds the registration scope.
   */
  private void authorize(HttpServletRequest request, DynamicClient dynamicClient) throws ClientRegistrationException {
    String authorization = request.getHeader("Authorization");
    AccessTokenWrapper tokenWrapper = null;
    if (authorization != null && authorization.toLowerCase().startsWith(BEARER)) {
      tokenWrapper = MgmtFactory.getBearerAccessTokenMgmtPluginMgr().validateAccessToken(configuration.getAtmList(),
          authorization.substring(BEARER.length()).trim());
    }
    AccessToken accessToken = tokenWrapper == null ? null : tokenWrapper.getAccessToken();
    if (accessToken == null || !dynamicClient.getClientId().equals(accessToken.getClientId())
        || !accessToken.getScope().getValues().contains(configuration.getRegistrationScope())) {
      throw new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.unauthorized,
          "A valid access token issued to this client with the registration scope is required.");
    }
  }
}
