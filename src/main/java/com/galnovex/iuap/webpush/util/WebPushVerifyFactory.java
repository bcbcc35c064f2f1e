/*
 * Supplies credentials to the inherited server-side verification. genCredential overrides the base
 * factory's credential lookup and returns a Credential with the caller's app id, a fixed expiry
 * value and a key loaded from the credential file. clientSign builds a sample signature for a
 * fixed POST to message.send, using the same SignPropGenerator and PostParamsHelper steps that
 * ServerSignVerigy uses to check requests.
 */
package com.galnovex.iuap.webpush.util;

import com.galnovex.iuap.security.rest.common.Credential;
import com.galnovex.iuap.security.rest.common.SignProp;
import com.galnovex.iuap.security.rest.exception.UAPSecurityException;
import com.galnovex.iuap.security.rest.factory.ClientSignFactory;
import com.galnovex.iuap.security.rest.factory.ServerVerifyFactory;
import com.galnovex.iuap.security.rest.utils.ClientCredentialGenerator;
import com.galnovex.iuap.security.rest.utils.PostParamsHelper;
import com.galnovex.iuap.security.rest.utils.SignPropGenerator;
import com.galnovex.iuap.utils.PropertyUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebPushVerifyFactory extends ServerVerifyFactory {
	private final static Logger logger = LoggerFactory.getLogger(WebPushVerifyFactory.class);

	@Override
	protected Credential genCredential(String appId) throws UAPSecurityException {
		return getCredential(appId);
	}

	// 签名密钥取自证书文件（vert.credential.path）
	private Credential getCredential(String appId) throws UAPSecurityException {
		// The key does not depend on appId, so every app id verifies against the same key.
		// loadCredential is called again for every credential built.
		Credential credential = new Credential();
		credential.setAppId(appId);
		credential.setExpiredTs("1471776321654");
		credential.setKey(ClientCredentialGenerator.loadCredential(PropertyUtil.getConfFileUrl()).getKey());
		return credential;
	}
	public static void main(String[] args) {
	}
	/**
	 * Produces the sign header value a client would send. It signs the URL, including its ts,
	 * together with the parameter string built from the JSON map, using the signer named "vert".
	 * If signing throws a security exception, the empty string is returned.
	 */
	public String clientSign() throws UnsupportedEncodingException{

        String url = "http://localhost:8080/vi/message.send?ts=1465700634865";
        HttpPost httpPost = new HttpPost(url);
        SignProp signProp = null;
        try {
            String params = "{\"identity\":\"server1001\",\"userkeys\":[],\"message\":\"测试数据\"}";
            Map<String, Object> paramsMap = JsonConvertUtil.parseJSON2Map(params
            		);
            // Each map entry becomes a string name/value pair for a URL-encoded form entity
            // encoded as UTF-8.
            List<NameValuePair> list = new ArrayList<>();
            Iterator<Map.Entry<String, Object>> iterator = paramsMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Object> elem = iterator.next();
                if(elem.getKey().equals("userkeys")) {
                	Object v = elem.getValue();
                	list.add(new BasicNameValuePair(elem.getKey(), v.toString()));
                }else{
                	list.add(new BasicNameValuePair(elem.getKey(), elem.getValue().toString()));
                }
            }
            if (list.size() > 0){
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list,"UTF-8");
                httpPost.setEntity(entity);
            }
            // The signature covers the URL and the parameter string from the map, not the form
            // entity built above.
            signProp = SignPropGenerator.genSignProp(url);
            signProp.setPostParamsStr(PostParamsHelper.genParamsStrByMap(paramsMap));
        } catch (MalformedURLException e) {
        	logger.error(e.getMessage(), e);
        }
        String sign = "";
        try {
            sign = ClientSignFactory.getSigner("vert") .sign(signProp);
        } catch (UAPSecurityException e) {
        	logger.error(e.getMessage(), e);
        }
		return sign;
	}
}
