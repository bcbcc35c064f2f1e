/*
 * Checks the signature of an incoming REST request and answers with an error when a check fails.
 * The checks run in order: a numeric ts query parameter, then a five-minute freshness window, then
 * a signature over the URL. For POST requests the signature also covers the JSON parameters, and
 * the verifier is chosen by the identity field. On success nothing is written to the response,
 * which is left to the caller.
 */
package com.galnovex.iuap.webpush.util;

import com.galnovex.iuap.security.rest.common.SignProp;
import com.galnovex.iuap.security.rest.exception.UAPSecurityException;
import com.galnovex.iuap.security.rest.utils.PostParamsHelper;
import com.galnovex.iuap.security.rest.utils.SignPropGenerator;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端验签处理
 */
public class ServerSignVerigy {
	private final static Logger logger = LoggerFactory.getLogger(ServerSignVerigy.class);

	/**
	 * 服务端校验客户端请求的签名，校验不通过时返回错误响应
	 *
	 * @param context
	 */
	public void signRestfulInterface(RoutingContext context) {
		HttpServerRequest request = context.request();
		String url = request.absoluteURI();
		String appid = "";
		String ts = request.getParam("ts");// 获取url中ts参数
		String sign = request.getHeader("sign");// 获取请求头中sign参数
		if (!StringUtils.isNumeric(ts)) {
			logger.info("ts="+ts);
			sendError(403, context.response(), "参数可能被恶意修改，服务被拒绝!");
			return;
		}
		long sendTs = Long.parseLong(ts);

		// 5 × 60 × 1000 = 300000 ms, and only age is limited. With now at 1000000, a ts of 600000
		// is 400000 ms old and rejected with 500. A ts ahead of the clock gives a negative
		// difference and passes.
		long DEFAULT_EXPIRED = 5 * 60 * 1000;
		if (System.currentTimeMillis() - sendTs > DEFAULT_EXPIRED) {
			sendError(500, context.response(), "请求超时！不允许，应返回错误信息!");
			return;
		}

		SignProp prop = null;
		try {
			prop = SignPropGenerator.genSignProp(url);// 按规则生成字符串
			logger.info("prop="+prop);
		} catch (MalformedURLException e1) {
			logger.error(e1.getMessage(), e1);
		}
		if ("POST".equalsIgnoreCase(request.method().name())) {// 获取POST参数
			// Parameters come from the paramjson request parameter first and from the raw body
			// when that is empty; if both are empty the request gets 403.
			String param = request.getParam("paramjson");
			logger.info("param1="+param);
			if(StringUtils.isEmpty(param)){
				param = context.getBodyAsString();
			}
			if(StringUtils.isEmpty(param)){
				logger.info("param2="+param);
				sendError(403, context.response(), "参数可能被恶意修改，服务被拒绝!");
				return;
			}
			Map<String, Object> paramsMap = JsonConvertUtil.parseJSON2Map(param);
			if (!paramsMap.isEmpty()) {
				appid = (String) paramsMap.get("identity");
				logger.info("appid="+appid);
			}
			if (prop != null) {
				logger.info("PostParamsHelper="+PostParamsHelper.genParamsStrByMap(paramsMap));
				prop.setPostParamsStr(PostParamsHelper.genParamsStrByMap(paramsMap));
			}
		}
		WebPushVerifyFactory factory = new WebPushVerifyFactory();
		// result stays false if verify throws, so a security exception also ends in 403. For
		// non-POST requests appid remains the empty string when the verifier is chosen.
		Boolean result = false;
		try {
			logger.info("sign="+sign+" && prop="+prop);
			result = factory.getVerifier(appid).verify(sign, prop);
		} catch (UAPSecurityException e) {
			logger.error(e.getMessage(),e);
		}
		if (!result) {
			logger.info("param3="+result);
			sendError(403, context.response(), "参数可能被恶意修改，服务被拒绝!");
			return;
		}
	}

	private void sendError(int statusCode, HttpServerResponse response, String message) {

		response.setStatusCode(statusCode).write(message).end();
	}

}
