// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.service;

/** The record that a session reference identifier was revoked. */
public class RevokedSriInfo {
}
