/*
 * Reads JDBC settings from vertx-jdbc-mysql.properties, preferring a config folder beside the jar
 * and falling back to the copy at the classpath root. Each getter reloads the file into one shared
 * static Properties object, so edits are picked up on the next call. Because load only adds or
 * replaces keys, a key deleted from the file keeps its old value.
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
 * mysql 地址相关
 */
public class MysqlPropertiesUtil {

	private static Properties properties;

	private static final Logger logger = LoggerFactory
			.getLogger(MysqlPropertiesUtil.class);

	/**
	 * 获取属性配置文件源
	 */
	private static java.util.Properties getMysqlProperties() {
		String classPath = URLUtil.getJarClassPath(MysqlPropertiesUtil.class);
		// The prefix test is case-insensitive, and adding 5, the length of "FILE:", drops
		// everything through the last prefix. For example, "file:/opt/app" becomes "/opt/app".
		if (classPath.toUpperCase().contains("FILE:")) {
			int lindex = classPath.toUpperCase().lastIndexOf("FILE:");
			classPath = classPath.substring(lindex + 5);
		}

		File file = new File(classPath + File.separator
				+ "config/vertx-jdbc-mysql.properties");
		InputStream application = null;
		if (file.exists()) {// 读jar包同级目录下config文件夹中的mysql配置文件

			try {
				application = new FileInputStream(file);
			} catch (FileNotFoundException e) {

				logger.error(e.getMessage(), e);
			}

		} else {// 读本地jar
			// 读mysql配置文件
			application = MysqlPropertiesUtil.class
					.getResourceAsStream("/vertx-jdbc-mysql.properties");
		}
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

	public static Properties getPropertyInstance() {
		if (properties != null) {
			return properties;
		}
		properties = new Properties();

		return properties;
	}

	public static String getURL() {
		return getMysqlProperties().getProperty("jdbc.url");
	}

	public static String getDriver() {
		return getMysqlProperties().getProperty("jdbc.driver");
	}

	public static String getUser() {
		return getMysqlProperties().getProperty("jdbc.user");
	}

	public static String getPWord() {
		return getMysqlProperties().getProperty("jdbc.password");
	}

	/**
	 * A missing or non-integer value makes parseInt throw NumberFormatException.
	 */
	public static int getPoolMaxlive() {
		return Integer.parseInt(getMysqlProperties().getProperty(
				"jdbc.pool.maxActive"));
	}

}
