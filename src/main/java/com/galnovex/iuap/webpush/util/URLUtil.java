package com.galnovex.iuap.webpush.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * 类所在 jar 包（或 classes 目录）的上级目录，其下 config/ 中的配置优先于 classpath 中的配置
 */
public class URLUtil {

	public static String getJarClassPath(Class<?> clazz) {
		try {
			return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
