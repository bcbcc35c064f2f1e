/*
 * Exercises request signing end to end. A client signs path, query and a canonical POST string
 * with the key from the credential file, and WebPushVerifyFactory's verifier must accept that
 * signature and reject any change to the request. PropertyUtil's path is process-wide, so the
 * class hook sets it to the packaged file, and a test that swaps the path restores it in finally.
 * prop builds a SignProp the same way for both sides.
 */
package com.galnovex.iuap.security.rest;

import static com.galnovex.iuap.Fakes.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galnovex.iuap.security.rest.common.Credential;
import com.galnovex.iuap.security.rest.common.SignProp;
import com.galnovex.iuap.security.rest.factory.ClientSignFactory;
import com.galnovex.iuap.security.rest.factory.ServerVerifyFactory;
import com.galnovex.iuap.security.rest.utils.PostParamsHelper;
import com.galnovex.iuap.security.rest.utils.SignPropGenerator;
import com.galnovex.iuap.utils.PropertyUtil;
import com.galnovex.iuap.webpush.util.JsonConvertUtil;
import com.galnovex.iuap.webpush.util.PropertiesUtil;
import com.galnovex.iuap.webpush.util.WebPushVerifyFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class SigningTest {

    private static final String URL = "http://localhost:8081/vi/message.send?ts=1";

    @BeforeClass
    public static void credentialFile() {
        // as RealtimeServer.start names it
        PropertyUtil.setConfFileUrl(SigningTest.class.getResource(PropertiesUtil.getAuthFilePath()).getPath());
    }

    private static SignProp prop(String url, Map<String, ?> params) throws Exception {
        SignProp prop = SignPropGenerator.genSignProp(url);
        // Both sides derive the POST string from the parameter map with genParamsStrByMap, which
        // sorts keys, so map order does not change the signature.
        prop.setPostParamsStr(PostParamsHelper.genParamsStrByMap(params));
        return prop;
    }

    @Test
    public void clientSignatureVerifiesOnServerUntilRequestChanges() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("identity", "server1001");
        params.put("message", "hi");
        String sign = ClientSignFactory.getSigner("vert").sign(prop(URL, params));
        ServerVerifyFactory.Verifier verifier = new WebPushVerifyFactory().getVerifier("server1001");

        // Only scheme, host and port differ, and SignPropGenerator drops them, so the signature
        // still matches.
        assertTrue(verifier.verify(sign, prop("https://proxy:9443/vi/message.send?ts=1", params)));
        // Changing ts changes the signed query string, so the same signature must fail.
        assertFalse(verifier.verify(sign, prop(URL.replace("ts=1", "ts=2"), params)));
        assertFalse(verifier.verify(null, prop(URL, params)));
        // A verifier built on a different key must reject the signature even for the identical
        // request.
        ServerVerifyFactory otherKey = new ServerVerifyFactory() {
            @Override
            protected Credential genCredential(String appId) {
                return new Credential(appId, "another key", null);
            }
        };
        assertFalse(otherKey.getVerifier("server1001").verify(sign, prop(URL, params)));
        // Changing a parameter after signing changes the POST string and breaks verification.
        params.put("message", "changed");
        assertFalse(verifier.verify(sign, prop(URL, params)));
    }

    @Test
    public void serverVerifiesWithTheKeyOfTheCredentialFile() throws Exception {
        File file = File.createTempFile("credential", ".properties");
        file.deleteOnExit();
        // Both sides run off this temporary file, so the verifier accepting shows it takes its key
        // from the same file as the signer.
        Files.write(file.toPath(), "appId=vert\nkey=this site's key\n".getBytes("UTF-8"));
        Map<String, Object> params = Collections.singletonMap("message", "hi");
        PropertyUtil.setConfFileUrl(file.getPath());
        try {
            String sign = ClientSignFactory.getSigner("vert").sign(prop(URL, params));
            assertTrue(new WebPushVerifyFactory().getVerifier("server1001").verify(sign, prop(URL, params)));
        } finally {
            // Restores the packaged credential path so later tests in this JVM sign with it again.
            credentialFile();
        }
    }

    @Test
    public void sampleClientSignIsAcceptedForItsOwnRequest() throws Exception {
        WebPushVerifyFactory factory = new WebPushVerifyFactory();
        Map<String, Object> params = JsonConvertUtil.parseJSON2Map(
                "{\"identity\":\"server1001\",\"userkeys\":[],\"message\":\"测试数据\"}");
        // clientSign must match this exact URL, ts and parameter set, including the empty userkeys
        // array and the non-ASCII message.
        assertTrue(factory.getVerifier("server1001").verify(factory.clientSign(),
                prop("http://localhost:8080/vi/message.send?ts=1465700634865", params)));
    }

    @Test
    public void paramsStringLeavesOutAppIdSignAndNullAndKeepsEachPairApart() {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "vert");
        params.put("sign", "x");
        params.put("b", "2");
        params.put("a", 1);
        params.put("flag", true);
        params.put("arr", new String[] {"c", "a"});
        params.put("list", Arrays.asList("l"));
        params.put("none", null);
        // Expected form: keys sorted, appId, sign and null-valued keys dropped, arrays sorted and
        // comma-joined (c,a becomes a%2Cc), lists written as JSON (["l"] becomes %5B%22l%22%5D),
        // and every value URL-encoded.
        assertEquals("a=1&arr=a%2Cc&b=2&flag=true&list=%5B%22l%22%5D", PostParamsHelper.genParamsStrByMap(params));
        // ab=c and a=bc must give different strings, so the separator between name and value stays
        // in the signed text.
        assertNotEquals(PostParamsHelper.genParamsStrByMap(Collections.singletonMap("ab", "c")),
                PostParamsHelper.genParamsStrByMap(Collections.singletonMap("a", "bc")));
    }

    @Test
    public void requestParamsStringLeavesOutEveryQueryName() {
        Map<String, String[]> form = new HashMap<>();
        for (String name : new String[] {"q", "e", "x", "name", "appId"}) {
            form.put(name, new String[] {"v"});
        }
        form.put("body", new String[] {"post"});
        form.put("multi", new String[] {"z", "y"});
        Map<String, Object> answers = new HashMap<>();
        answers.put("getMethod", "POST");
        answers.put("getContentType", "application/x-www-form-urlencoded");
        // Every query name is expected to be excluded from the form part, including n%61me once
        // decoded and x whose value holds a second =; appId, present only in the form, is dropped
        // as well.
        answers.put("getQueryString", "q=1&e=&x=b=c&n%61me=v");
        answers.put("getParameterMap", form);
        answers.put("getParameterValues", (Function<Object[], Object>) args -> form.get(args[0]));
        // What remains is body and multi, with multi's values z,y sorted to y,z.
        assertEquals("body=post&multi=y%2Cz", PostParamsHelper.genParamsStrByReqeust(fake(HttpServletRequest.class, answers)));

        // With a multipart content type, nothing from the body enters the signed string.
        answers.put("getContentType", "multipart/form-data; boundary=b");
        assertEquals("", PostParamsHelper.genParamsStrByReqeust(fake(HttpServletRequest.class, answers)));
    }
}
