package com.teltatec.clientregistration.constants;

/**
 * Software statement claims that locate the keys of the software product.
 */
public enum DynamicClientSoftwareFields {
  SOFTWARE_JWKS_ENDPOINT("jwks_uri"),
  SOFTWARE_JWKS_REVOKED_ENDPOINT("revocation_uri");

  private final String name;

  DynamicClientSoftwareFields(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
