/*
 * Reads a properties file once per path, caches the loaded Properties in a static concurrent map
 * keyed by that path, and builds a Credential from its appId, key and expiredTs entries.
 * loadCredential checks the cache and calls loadFiles on a miss. loadFiles checks again under a
 * class-wide lock, so threads racing on the same path read the file once. A read failure is logged
 * and rethrown as UAPSecurityException, and nothing is cached for that path, so the next call
 * tries the file again.
 */
package com.galnovex.iuap.security.rest.utils;

import com.galnovex.iuap.security.rest.common.Credential;
import com.galnovex.iuap.security.rest.exception.UAPSecurityException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCredentialGenerator {

    private static final Logger logger = LoggerFactory
            .getLogger(ClientCredentialGenerator.class);

    /**
     * Nothing in this class removes an entry, so a file is read once and later edits to it are not
     * seen.
     */
    private static Map<String, Properties> propertiesMap = new ConcurrentHashMap<String, Properties>();

    /**
     * 加载文件中的证书
     */
    public static Credential loadCredential(String path)
            throws UAPSecurityException {
        try {
            if (!propertiesMap.containsKey(path)) {
                loadFiles(path);
            }
            Properties properties = propertiesMap.get(path);
            // A key absent from the file gives a null field, since getProperty returns null for
            // it.
            return new Credential(properties.getProperty("appId"),
                    properties.getProperty("key"),
                    properties.getProperty("expiredTs"));
        }
        catch (IOException e) {
            logger.error("客户端证书路径" + path + "不正确!", e);
            // Only the message is passed on; the IOException itself reaches the log alone.
            throw new UAPSecurityException("客户端证书路径" + path + "不正确!");
        }
    }

    private static void loadFiles(String path) throws IOException {
        if (!propertiesMap.containsKey(path)) {
            synchronized (ClientCredentialGenerator.class) {
                // Second check under the lock: a thread that waited here finds the entry its rival
                // stored and skips the read.
                if (!propertiesMap.containsKey(path)) {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(path);
                        Properties properties = new Properties();
                        properties.load(in);
                        // The map gets the Properties only after load finishes, so other threads
                        // never see a half-filled set.
                        propertiesMap.put(path, properties);
                    }
                    finally {
                        if (in != null)
                            in.close();
                    }

                }
            }
        }
    }

}
