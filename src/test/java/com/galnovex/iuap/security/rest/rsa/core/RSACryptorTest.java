/*
 * Checks RSACryptor key generation and loading. generateAndLoad makes a pair, decodes both Base64
 * strings, rebuilds the public and private keys and returns each modulus length. The key length is
 * expected to come from UAP.DigitalSignatureKeyLength in PropertyUtil's file, defaulting to 1024
 * when that file cannot be read.
 */
package com.galnovex.iuap.security.rest.rsa.core;

import static org.junit.Assert.assertEquals;

import com.galnovex.iuap.security.rest.exception.UAPSecurityException;
import com.galnovex.iuap.utils.PropertyUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class RSACryptorTest {

    private static int[] generateAndLoad() throws Exception {
        RSAKeyPair pair = RSACryptor.generateKey();
        RSACryptor pub = new RSACryptor(RSACryptor.KeyType.PUBLIC, Base64.decodeBase64(pair.getPublicKey()));
        RSACryptor priv = new RSACryptor(RSACryptor.KeyType.PRIVATE, Base64.decodeBase64(pair.getPrivateKey()));
        // Index 0 is the public modulus length and index 1 the private one; both come from the
        // same generated pair, so they must be equal.
        return new int[] {((RSAPublicKey) pub.getKey()).getModulus().bitLength(),
            ((RSAPrivateKey) priv.getKey()).getModulus().bitLength()};
    }

    @Test
    public void keyLengthComesFromTheConfFileElse1024() throws Exception {
        File conf = File.createTempFile("uap", ".properties");
        conf.deleteOnExit();
        Files.write(conf.toPath(), "UAP.DigitalSignatureKeyLength=2048\n".getBytes("UTF-8"));
        PropertyUtil.setConfFileUrl(conf.getPath());
        assertEquals(2048, generateAndLoad()[0]);
        assertEquals(2048, generateAndLoad()[1]);

        // This path does not exist, so the property cannot be read and the 1024 default must
        // apply.
        PropertyUtil.setConfFileUrl(conf.getPath() + ".missing");
        assertEquals(1024, generateAndLoad()[0]);
    }

    @Test(expected = UAPSecurityException.class)
    public void badKeyBytesAreRefused() throws Exception {
        // Three bytes are no valid encoded key; construction must fail with the checked exception
        // rather than an unchecked one.
        new RSACryptor(RSACryptor.KeyType.PUBLIC, new byte[] {1, 2, 3});
    }
}
