/*
 * Keeps one process-wide path to a properties file. getPropertyByKey opens and parses that file on
 * every call, so a changed path or an edited file shows up on the next read.
 */
package com.galnovex.iuap.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 setConfFileUrl 指定的属性文件（客户端证书文件）
 */
public class PropertyUtil {

    /**
     * volatile, so a path set on one thread is seen by readers on other threads.
     */
    private static volatile String confFileUrl;

    public static void setConfFileUrl(String url) {
        confFileUrl = url;
    }

    public static String getConfFileUrl() {
        return confFileUrl;
    }

    public static String getPropertyByKey(String key) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(confFileUrl)) {
            properties.load(in);
        }
        return properties.getProperty(key);
    }
}
