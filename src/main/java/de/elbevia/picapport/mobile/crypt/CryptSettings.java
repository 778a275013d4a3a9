/*
 * Describes a key algorithm and size as an immutable value, with three predefined RSA sizes
 * registered under string ids in a static map. Equality and hashing use only method and bits, so a
 * clone or a deserialized copy equals its constant even though it is a different object.
 */
package de.elbevia.picapport.mobile.crypt;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class CryptSettings implements Cloneable, Serializable {
    /**
     * Declared before the constants so the map already exists when their initializers call
     * createSingleton.
     */
    private static final ConcurrentHashMap<String, CryptSettings> cache = new ConcurrentHashMap<>(2);
    public static final CryptSettings RSA_2048 = createSingleton("rsa_2048", "RSA", 2048);
    public static final CryptSettings RSA_1024 = createSingleton("rsa_1024", "RSA", 1024);
    public static final CryptSettings RSA_512 = createSingleton("rsa_512", "RSA", 512);

    private final String method;
    private final int bits;

    private CryptSettings(String method, int bits) {
        this.method = method;
        this.bits = bits;
    }

    private static CryptSettings createSingleton(String id, String method, int bits) {
        CryptSettings ret = new CryptSettings(method, bits);
        cache.put(id, ret);
        return ret;
    }

    public String getMethod() {
        return method;
    }

    public int getBits() {
        return bits;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, which shares the immutable method String.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public int hashCode() {
        // For RSA 2048 this is 31 times the hash of "RSA", plus 2048.
        return 31 * method.hashCode() + bits;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CryptSettings)) {
            return false;
        }
        CryptSettings tdObj = (CryptSettings) obj;
        return this.method.equals(tdObj.method) && (this.bits == tdObj.bits);
    }

}
