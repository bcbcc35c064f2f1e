/*
 * Reads the Redis, credential and cluster settings from vertx-config.properties. It looks first
 * for config/vertx-config.properties beside the jar and otherwise loads the copy at the classpath
 * root. Every public getter calls getConfigProperties, which reloads the file into one shared
 * static Properties object, so a file edit is seen on the next call. Because Properties.load adds
 * or replaces keys without clearing the old ones, a key removed from the file keeps its previous
 * value.
 */
package com.galnovex.iuap.webpush.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redis 地址相关
 */
public class PropertiesUtil {

    private static Properties properties;

    private static final Logger logger = LoggerFactory
            .getLogger(PropertiesUtil.class);

    /**
     * The private constructor blocks instantiation; all access goes through the static methods.
     */
    private PropertiesUtil() {
    }

    /**
     * 获取属性配置文件源
     *
     * @return
     */
    private static java.util.Properties getConfigProperties() {
        String classPath = URLUtil.getJarClassPath(PropertiesUtil.class);
        // The prefix test is case-insensitive, and the cut starts just after the last "FILE:"
        // (five characters). For example, "file:/srv/push" becomes "/srv/push"; a path without the
        // prefix is used as it is.
        if (classPath.toUpperCase().contains("FILE:")) {
            int lindex = classPath.toUpperCase().lastIndexOf("FILE:");
            classPath = classPath.substring(lindex + 5);
        }

        File file = new File(classPath + File.separator + "config/vertx-config.properties");
        InputStream application = null;
        if (file.exists()) {// 读jar包同级目录下config文件夹中的redis配置文件

            try {
                application = new FileInputStream(file);
            } catch (FileNotFoundException e) {

                logger.error(e.getMessage(), e);
            }

        } else {// 读本地jar
            // 读redis配置文件
            application = PropertiesUtil.class
                    .getResourceAsStream("/vertx-config.properties");
        }
        // Reuses the shared instance, so this load merges into whatever earlier calls already
        // loaded.
        properties = getPropertyInstance();

        try {
            properties.load(application);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (application != null) {
                try {
                    application.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        return properties;
    }

    /**
     * Creates the shared object on first use and returns the same one afterwards; it never loads
     * the file itself.
     */
    public static Properties getPropertyInstance() {
        if (properties != null) {

            return properties;
        } else {

            properties = new Properties();
            return properties;
        }
    }

    /**
     * redis host address
     *
     * @return
     */
    public static String getHost() {
        return getConfigProperties().getProperty("host");
    }

    public static String getPort() {

        return getConfigProperties().getProperty("port");
    }

    public static String getEncoding() {
        return getConfigProperties().getProperty("encoding");
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so an absent key gives
     * false.
     */
    public static boolean getTcpKeepAlive() {

        return Boolean.parseBoolean(getConfigProperties().getProperty("tcpKeepAlive"));
    }

    public static boolean getTcpNoDelay() {

        return Boolean.parseBoolean(getConfigProperties().getProperty("tcpNoDelay"));
    }

    public static String getAuthFilePath() {

        return getConfigProperties().getProperty("vert.credential.path");
    }

    public static String getHzclusterPath() {

        return getConfigProperties().getProperty("hz.cluster.path");
    }

    /**
     * These int getters throw NumberFormatException if the key is missing or not an integer.
     */
    public static int getVertxThreadPoolSize() {

        return Integer.parseInt(getConfigProperties().getProperty("vertx.worker.pool"));
    }

    public static int getInterBlockingPoolSize() {

        return Integer.parseInt(getConfigProperties().getProperty("vertx.inblock.Pool"));
    }

    public static int getBlockedThreadCheckInterval() {

        return Integer.parseInt(getConfigProperties().getProperty("vertx.block.thread.check"));
    }

    public static String getClusterPublicHost() {

        return getConfigProperties().getProperty("vertx.clusterpublicHost");
    }

    public static int getClusterPubPort() {

        return Integer.parseInt(getConfigProperties().getProperty("vertx.clusterpublicport"));
    }

}
