/*
 * Holds one saved server entry in memory: its id, address, login settings, token and key pair.
 * Setting a URL splits it, keeping scheme, host and port in url while any path moves to url_path,
 * so callers can pass whatever was typed. The key pair travels as Java-serialized bytes through
 * getKeyPairAsByteArray and setKeyPair(byte[]), which turn a null key pair into an empty array and
 * back. Equality and hashing use the id only, while sorting uses the name.
 */
package de.elbevia.picapport.mobile.data.db;

import android.util.Log;

import de.elbevia.picapport.mobile.crypt.CryptKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * A value object describing a server.
 */
public class ServerObj implements Comparable{

    private static final String TAG = "ServerObj";

    private long id;
    private String device;
    private String name;
    private String url;                 // normalized url (scheme, host and port)
    /**
     * Starts as /picapport, the same default as the url_path column in DatabaseHelper;
     * normalizeURL overwrites it with any non-empty path found in a URL.
     */
    private String url_path = "/picapport";
    private String userid;
    private boolean stayloggedin = false;
    private String token;        // random token of this server entry
    private CryptKeyPair keyPair = null;
    private PublicKey publicKey;
    private int server_version = 0;
    private SecureRandom random = new SecureRandom();

    /**
     * Leaves every field at its default, so id stays 0 until setId is called.
     */
    ServerObj() {    }

    public ServerObj(long id, String url, String name) {
        this.setUrl( url );
        this.name = name;
        this.id = id;
    }

    /**
     * The id stays 0 here, so until setId runs, equals treats all objects built this way as the
     * same entry.
     */
    public ServerObj(String url, String name){
        this.setUrl(url);
        this.name = name;
    }

    public int getServerVersion() {
        return server_version;
    }

    public void setServerVersion(int server_version) {
        this.server_version = server_version;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String value){
        this.token = value;
    }

    public String generateToken() {
        // 130 random bits written in base 32 give at most 26 digits, and a random UUID string is
        // appended; the result replaces the stored token.
        this.token = new BigInteger(130, random).toString(32 ) + UUID.randomUUID();
        return token;
    }


    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserid() { return this.userid; }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUrlPath( String value) {
        url_path = value;
    }

    public String getUrlPath() {
        return url_path;
    }

    public String getUrl() {
           // Normalizes again and stores the result; an already normalized value has an empty
           // path, so url_path is left alone. A null url comes back as null.
           return this.url = normalizeURL( this.url );
    }

    public void setStayloggedin(boolean value) {
        this.stayloggedin = value;
    }
    public boolean getStayloggedin() {
        return this.stayloggedin;
    }
    public void setUrl(String value) {

        if (value != null) {
            if (!value.matches("^(https?|ftp)://.*$")) value = "http://"+value;
            this.url = normalizeURL(value);
        }
        else this.url = value;
    }

    // Reduces the url to scheme, host and port; a given path is kept in url_path
    private String normalizeURL( String url ) {
        if (url != null) {

            // URI.create throws IllegalArgumentException on text that is not a valid URI, and it
            // is not caught here.
            URI uri = URI.create(url);
            String scheme;
            int port;

            String host = uri.getHost();
            if ( uri.getScheme() != null)
                scheme = uri.getScheme();
            else
                scheme = "http";

            if ( uri.getPort() > 0)
                port = uri.getPort();
            else {
                // With no explicit port, https gets 443 and every other scheme, ftp included, gets
                // 80, so a rebuilt URL always carries a port.
                port = scheme.equals("https") ? 443 : 80;
            }
            String str_new_path = uri.getPath();

            Log.d(TAG, "path:"+str_new_path);
            // Only a non-empty path replaces url_path, so a bare host keeps the previous or
            // default path.
            if ((str_new_path != null) && str_new_path.isEmpty() == false)
                url_path = str_new_path;

            try {
                // Query and fragment are dropped along with the path, leaving scheme, host and
                // port.
                return new URI(scheme, null, host, port, null, null, null ).toString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // Reached for null input or when the URI cannot be rebuilt; the value then comes back
        // unchanged, path included.
        return url;

    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public void setKeyPair(CryptKeyPair keypair) { this.keyPair = keypair; }
    public void setKeyPair(byte[] buf) {
        // Null or empty bytes, as stored for a missing key pair, give a null key pair.
        this.keyPair = createObjectFromByteArray(buf);
    }
    public byte[] getKeyPairAsByteArray() {

        return createByteArrayFromObject(this.keyPair);
    }

    public CryptKeyPair getKeyPair() { return this.keyPair;  }

    @Override
    public String toString() {
        return url;
    }

    private synchronized byte[] createByteArrayFromObject(CryptKeyPair keypair) {
        byte[] keypair_bytes = null;
        if (keypair == null) {
            // A null key pair becomes an empty array rather than null, which
            // createObjectFromByteArray reads back as null.
            return new byte[0];
        }
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        ObjectOutputStream objectstream = null;
        try {
            objectstream = new ObjectOutputStream(bytestream);
            objectstream.writeObject(keyPair);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The bytes are taken in finally, so after an IOException whatever was written so far
            // is returned.
            keypair_bytes = bytestream.toByteArray();
            if (objectstream != null) {
                try {
                    objectstream.close();
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
            try {
                bytestream.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return keypair_bytes;
    }

    private CryptKeyPair createObjectFromByteArray(byte[] buf) {
        CryptKeyPair rev_obj = null;

        if (buf != null && buf.length > 0) {
            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
            ObjectInput in = null;
            try {
                in = new ObjectInputStream(bis);
                // An IOException or ClassNotFoundException is printed and the method returns null.
                rev_obj = (CryptKeyPair) in.readObject();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    bis.close();
                } catch (IOException ex) {
                    // ignore close exception
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
        }
        return rev_obj;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServerObj other = (ServerObj) obj;
        // Only ids are compared; name, url and token play no part.
        if (this.getId() != other.getId())
            return false;
        return true;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Built from the id alone, as equals compares it.
        result = prime * result + (int) (this.getId() ^ (this.getId() >>> 32));
        return result;
    }


    @Override
    public int compareTo(Object o ) {
        if (o instanceof ServerObj) {
            ServerObj p = (ServerObj)o;
            // Orders by name with String.compareTo, so case matters and a null name on either side
            // throws NullPointerException; any other type compares as 0.
            return getName().compareTo(p.getName());
        }
        return 0;
    }
}
