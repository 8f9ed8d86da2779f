package com.teltatec.clientregistration;

import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import org.json.simple.JSONObject;

/**
 * Turns the processed claims of a registration request into a new client.
 */
public class CDRAUClaimsTranslator {

  public CDRAUClaimsTranslator(CDRAUConfiguration configuration) {
  }

  /**
   * Gives the client its id, made from the software_id, then its software statement and every
   * mapped claim by the rules an update applies.
   */
  public void processClaims(CDRAUConfiguration configuration, DynamicClient dynamicClient, JSONObject claims, String prefixTwo)
      throws ClientRegistrationException {
    Object softwareId = claims.get("software_id");
    // Without a software_id the client keeps no id, and getModifyRequest refuses the request.
    if (softwareId != null) {
      dynamicClient.setClientId(CDRAURequestUtilities.getDCRClientId(configuration.getClientPrefix(), prefixTwo, softwareId.toString()));
    }
    CDRAURequestUtilities.getModifyRequest(configuration, dynamicClient, claims, prefixTwo, false);
  }
}
