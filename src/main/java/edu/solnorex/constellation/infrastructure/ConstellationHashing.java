/*
 * Builds a request hash from the client id, the body and a hash of the client id, a hyphen and the
 * shared key, all lowercased.
 */
package edu.solnorex.constellation.infrastructure;

public class ConstellationHashing {

    public static String getRequestHash(String sharedKey, String clientId, String body) {
        return HashingUtils.sha256HashToHex((clientId + body + HashingUtils.sha256HashToHex(clientId + "-" + sharedKey)).toLowerCase());
    }
}
