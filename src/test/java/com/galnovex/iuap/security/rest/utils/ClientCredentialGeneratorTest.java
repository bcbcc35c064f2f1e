/*
 * Checks that loadCredential reads appId, key and expiredTs from a properties file and reports an
 * unreadable file as UAPSecurityException.
 */
package com.galnovex.iuap.security.rest.utils;

import static org.junit.Assert.assertEquals;

import com.galnovex.iuap.security.rest.common.Credential;
import com.galnovex.iuap.security.rest.exception.UAPSecurityException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ClientCredentialGeneratorTest {

    @Test
    public void loadsTheCredentialInTheFile() throws Exception {
        File file = File.createTempFile("credential", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), "appId=app\nkey=secret\nexpiredTs=42\n".getBytes("UTF-8"));
        Credential credential = ClientCredentialGenerator.loadCredential(file.getPath());
        // Joining the three fields checks them in one assertion; expiredTs stays the raw text 42.
        assertEquals("app secret 42", credential.getAppId() + " " + credential.getKey() + " " + credential.getExpiredTs());
    }

    @Test(expected = UAPSecurityException.class)
    public void missingFileIsRefused() throws Exception {
        // The file cannot exist, so the open failure must come back wrapped as the checked
        // exception.
        ClientCredentialGenerator.loadCredential("/no/such/credential.properties");
    }
}
