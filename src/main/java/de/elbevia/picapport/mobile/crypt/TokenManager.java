/*
 * Builds session tokens by writing 130 bits from a shared SecureRandom in base 32 and appending a
 * random UUID.
 */
package de.elbevia.picapport.mobile.crypt;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

public class TokenManager {

    private static SecureRandom random = new SecureRandom();

    /**
     * Creates a random session token.
     *
     * @return sessionToken
     */
    public static String createToken() {
        return new BigInteger(130, random).toString(32) + UUID.randomUUID();
    }

}
