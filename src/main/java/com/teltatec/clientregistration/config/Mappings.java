package com.teltatec.clientregistration.config;

import com.teltatec.sdk.oauth20.registration.ClientRegistrationException.ErrorCode;

import java.util.List;

/**
 * How one DCR attribute is taken from a registration request and where it is kept on the client.
 */
public class Mappings {

  public enum VALUE_RETRIEVAL_METHOD {
    CONFIGURED_VALUES_REQUESTJWT, SOFTWARE_STATEMENT, REQUEST_SUBSET, REQUEST_SOFTWARE_STATEMENT_SUBSET
  }

  private final String dcrAttributeName;
  private final String dcrAttributeType;
  private final VALUE_RETRIEVAL_METHOD retrievalMethod;
  private final List<String> subsetValues;
  private final boolean required;
  private final boolean canUpdate;
  private final String clientMgtPath;
  private final ErrorCode errorCode;

  public Mappings(String dcrAttributeName, String dcrAttributeType, VALUE_RETRIEVAL_METHOD retrievalMethod, List<String> subsetValues,
      boolean required, boolean canUpdate, String clientMgtPath, ErrorCode errorCode) {
    this.dcrAttributeName = dcrAttributeName;
    this.dcrAttributeType = dcrAttributeType;
    this.retrievalMethod = retrievalMethod;
    this.subsetValues = subsetValues;
    this.required = required;
    this.canUpdate = canUpdate;
    this.clientMgtPath = clientMgtPath;
    this.errorCode = errorCode;
  }

  public String getDCRAttributeName() {
    return dcrAttributeName;
  }

  public String getDCRAttributeType() {
    return dcrAttributeType;
  }

  public VALUE_RETRIEVAL_METHOD getRetrievalMethod() {
    return retrievalMethod;
  }

  public List<String> getSubsetValues() {
    return subsetValues;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean isCanUpdate() {
    return canUpdate;
  }

  public String getClientMgtPath() {
    return clientMgtPath;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
