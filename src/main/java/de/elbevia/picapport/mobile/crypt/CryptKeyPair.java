/*
 * Keeps an RSA key pair together with its public modulus and exponent as lowercase hexadecimal
 * strings and the CryptSettings it belongs to. Serialization keeps only the strings and settings,
 * because the key pair is transient. A deserialized copy therefore cannot return keys, but
 * CryptManager.createPublicKey can build a new pair from the stored strings.
 */
package de.elbevia.picapport.mobile.crypt;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class CryptKeyPair implements Serializable {
    private transient KeyPair keypair;
    private String modulus;
    private String exponent;
    private CryptSettings setting;
    private static final long serialVersionUID = 302179537034560126L;

    public CryptKeyPair() {
    }

    protected CryptKeyPair(KeyPair keypair, CryptSettings setting) {
        this.keypair = keypair;
        // The cast requires an RSA public key; an exponent of 65537 is stored as "10001".
        modulus = ((RSAPublicKey) keypair.getPublic()).getModulus().toString(16);
        exponent = ((RSAPublicKey) keypair.getPublic()).getPublicExponent().toString(16);
        this.setting = setting;
    }

    protected CryptKeyPair(PublicKey publicKey, String modulus, String exponent, CryptSettings setting) {
        // Only the public half is known, so getPrivate returns null for pairs built this way.
        this.keypair = new KeyPair(publicKey, null);
        this.modulus = modulus;
        this.exponent = exponent;
        this.setting = setting;
    }

    public PublicKey getPublic() {
        return keypair.getPublic();
    }

    protected PrivateKey getPrivate() {
        return keypair.getPrivate();
    }

    public String getPublicExponent() {
        return exponent;
    }

    public String getPublicModulus() {
        return modulus;
    }

    public CryptSettings getSetting() {
        return setting;
    }
}
