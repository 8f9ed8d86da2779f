// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.oauth20.protocol;

public class Parameters {
    public static final String CLIENT_ID = "client_id";
}
