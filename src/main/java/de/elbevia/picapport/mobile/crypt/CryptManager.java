/*
 * Generates or rebuilds RSA keys and uses them to encrypt and decrypt strings. encrypt puts one
 * marker before the plain text, encrypts with RSA/ECB/PKCS1Padding, Base64-encodes the result and
 * puts a second marker in front. decrypt undoes these steps in reverse with the pair's private key
 * and keeps the result only if the inner marker comes back. Keys use the RSA 2048 setting unless
 * another is passed.
 */
package de.elbevia.picapport.mobile.crypt;

import android.util.Base64;
import android.util.Log;

import com.google.common.io.BaseEncoding;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptManager {

    /**
     * Added in front of the ciphertext; decrypt removes these four characters, when present,
     * before Base64 decoding.
     */
    private static final String IS_ENCRYPTED_PREFIX ="\t$wQ";
    /**
     * decrypt checks for this after decrypting; if it is absent, the decrypted text is discarded.
     */
    private static final String WAS_ENCRYPTED_PREFIX ="\t$xQ";
    private static final CryptSettings DEFAULT_CRYPT_SETTING = CryptSettings.RSA_2048;

    private String TAG = getClass().getCanonicalName();
    private CryptSettings crypt_setting_std;

    public CryptManager() {
        this.crypt_setting_std = DEFAULT_CRYPT_SETTING;
    }

    /**
     * Expects DER X.509 SubjectPublicKeyInfo bytes, the form PublicKey.getEncoded returns for RSA
     * keys.
     */
    public PublicKey createPublicKey(byte[] encoded) throws InvalidKeySpecException, NoSuchAlgorithmException {
        //creating the key specs
        X509EncodedKeySpec keySpecPublic = new X509EncodedKeySpec(encoded);
        //creating the key factory for the RSA algorithm to generate the public key
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpecPublic);
    }

    /**
     * Both strings are read as base 16, the format CryptKeyPair stores, so exponent "10001" means
     * 65537. The pair holds no private key and gets the default setting whatever the modulus size.
     */
    public CryptKeyPair createPublicKey(String modulus, String exponent) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        //creating the Big Integer object from string objects
        BigInteger mod = new BigInteger(modulus, 16);
        BigInteger exp = new BigInteger(exponent, 16);

        //creating the public key specs, and key factory, for generating public key
        RSAPublicKeySpec keySpecPublic = new RSAPublicKeySpec(mod, exp);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpecPublic);
        return new CryptKeyPair(publicKey, modulus, exponent, this.crypt_setting_std);
    }

    public CryptKeyPair generateKeyPair() {
        return generateKeyPair(this.crypt_setting_std);
    }

    public CryptKeyPair generateKeyPair(CryptSettings setting) {
        KeyPairGenerator keyGen = null;
        KeyPair pair = null;
        try {
            // Any failure, such as an unknown algorithm or an unsupported size, is logged and
            // rethrown as an unchecked exception.
            keyGen = KeyPairGenerator.getInstance(setting.getMethod());
            keyGen.initialize(setting.getBits());
            pair = keyGen.generateKeyPair();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            throw new RuntimeException("Can't start crypt module, please report this bug");
        }
        return new CryptKeyPair(pair, setting);
    }

    public String encrypt(String msg, PublicKey key) {
        // PKCS#1 padding takes 11 bytes, so with a 2048-bit key the marked UTF-8 text may be at
        // most 245 bytes; longer input fails and null is returned.
        msg = WAS_ENCRYPTED_PREFIX+msg;
        String encryptedBase64 = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedBytes;
            encryptedBytes = cipher.doFinal(msg.getBytes("UTF-8"));
            encryptedBase64 = BaseEncoding.base64().encode(encryptedBytes);
            encryptedBase64 = IS_ENCRYPTED_PREFIX + encryptedBase64;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedBase64;
    }

    public String decrypt(String msg, CryptKeyPair pair) {
        // Null and strings of 100 characters or fewer come back unchanged.
        if ((msg != null) && (msg.length() > 100)) {
            try {
                String encrypted = msg.startsWith(IS_ENCRYPTED_PREFIX) ? msg.substring(4) : msg;
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
                String decrypted = new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));
                // On any exception or a missing marker, the input is returned as given.
                if (decrypted.startsWith(WAS_ENCRYPTED_PREFIX)) {
                    msg = decrypted.substring(4);
                } else {
                    Log.e(TAG, "Encryption error");
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        return msg;
    }

}
