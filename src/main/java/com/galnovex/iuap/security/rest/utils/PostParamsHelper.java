/*
 * Produces the canonical string a signature is taken over, either from a map a client builds or
 * from an incoming servlet request. Both paths drop appId and sign and turn several values into
 * one sorted, comma-joined value. Both then pass a name-to-value map to assembleParamsString,
 * which encodes, sorts and joins the pairs. For a request, a name that appears in the query string
 * is left out, and a multipart request yields an empty map, so only the fields of a urlencoded
 * body are signed.
 */
package com.galnovex.iuap.security.rest.utils;

import io.vertx.core.json.Json;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Builds the string a signature is computed over. appId and sign are left out, and each remaining
 * parameter becomes its URL-encoded name, '=' and its URL-encoded value. These pieces are sorted and
 * joined with '&', so {b=2, a=1, sign=x} gives "a=1&b=2".
 */
public class PostParamsHelper {

    private static final Set<String> EXCLUDE_PARAM_KEY = new HashSet<String>() {
        {
            add("appId");
            add("sign");
        }
    };

    /**
     * 根据Map参数，用于客户端生成签名的时候，拼接【App】
     */
    public static String genParamsStrByMap(Map<String, ?> paramsMap) {

        Map<String, String> filteredParamsMap = filterFormParamsMap(paramsMap);
        return assembleParamsString(filteredParamsMap);
    }

    /**
     * 根据请求中的参数，生成待签名字符串
     */
    public static String genParamsStrByReqeust(HttpServletRequest request) {
        // 除了FORM表单外，POST参数在GET中也能提交。在做签名时要将其去除
        Map<String, String> paramsMap = genParamsMap(request);
        return assembleParamsString(paramsMap);

    }

    /**
     * 生成POST参数表（排除URL查询串中的参数），多值参数按字典排序后以逗号拼接
     */
    private static Map<String, String> genParamsMap(HttpServletRequest request) {

        Map<String, String> postParamsMap = new HashMap<String, String>();

        // Multipart requests skip everything below and give an empty map, which assembles to "".
        if (!(ServletFileUpload.isMultipartContent(request))) {

            List<String> queryParamsList = new ArrayList<String>();
            String queryString = request.getQueryString();
            if (queryString != null) {
                // The name is what stands before the first '=', URL-decoded, so "a=" and "a=b=c"
                // are left out too.
                String[] queryParamsArray = queryString.split("&");
                for (String queryParam : queryParamsArray) {
                    String[] queryEntry = queryParam.split("=", 2);
                    try {
                        queryParamsList.add(URLDecoder.decode(queryEntry[0], "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            for (String requestParam : request.getParameterMap().keySet()) {
                // getParameterMap merges query and body, so a name sent in both is dropped with
                // all its values: ?x=1 plus body x=2 leaves x out.
                if (queryParamsList.contains(requestParam))
                    continue;

                String[] paramValue = request.getParameterValues(requestParam);

                if (!EXCLUDE_PARAM_KEY.contains(requestParam)) {
                    if (paramValue.length == 1) {
                        postParamsMap.put(requestParam, paramValue[0]);
                    } else {
                        // Sorting makes the result independent of send order: values {"b","a"}
                        // become "a,b".
                        Arrays.sort(paramValue);
                        StringBuffer valuesConcat = new StringBuffer();

                        for (int i = 0; i < paramValue.length; i++) {
                            valuesConcat.append(paramValue[i] + ",");
                        }

                        // Cuts the trailing comma that the loop leaves after the last value.
                        postParamsMap.put(requestParam,
                                valuesConcat.substring(0, valuesConcat.length() - 1 ));
                    }
                }
            }
        }

        return postParamsMap;
    }

    /**
     * 过滤只保留Post表单中的数据
     */
    private static Map<String, String> filterFormParamsMap(
            Map<String, ?> paramsMap) {
        Map<String, String> filteredParamsMap = new HashMap<String, String>();

        for (String paramName : paramsMap.keySet()) {
            Object paramValue = paramsMap.get(paramName);

            if (!EXCLUDE_PARAM_KEY.contains(paramName)) {
                // Null values are skipped and not signed.
                if (paramValue instanceof String
                        || paramValue instanceof Number
                        || paramValue instanceof Boolean) {
                    // toString fixes the text that is signed: Integer 1 gives "1", Double 1.0
                    // gives "1.0", and true gives "true".
                    filteredParamsMap.put(paramName, paramValue.toString());
                }
                // The caller's array is sorted in place. An empty array makes substring(0, -1)
                // throw.
                if (paramValue instanceof String[]) {
                    String[] values = (String[]) paramValue;
                    Arrays.sort(values);
                    StringBuffer valuesConcat = new StringBuffer();
                    for (int i = 0; i < values.length; i++) {
                        valuesConcat.append(values[i] + ",");
                    }
                    filteredParamsMap.put(paramName,
                            valuesConcat.substring(0, valuesConcat.length() - 1));
                }
                // Lists and objects of a JSON body, such as userkeys, are signed in their JSON form.
                if (paramValue instanceof Collection || paramValue instanceof Map) {
                    filteredParamsMap.put(paramName, Json.encode(paramValue));
                }
            }
        }

        return filteredParamsMap;
    }

    private static String assembleParamsString(Map<String, String> paramsMap) {
        List<String> queryList = new ArrayList<String>();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            // Encoding keeps '=' and '&' inside a name or value apart from the separators; sorting
            // below is on this joined text, not on the name alone.
            try {
                // URLEncoder writes a space as '+', so both sides must encode the same way for
                // signatures to match.
                queryList.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                        + URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        String[] queryTable = queryList.toArray(new String[0]);
        // Because the sort is on "name=value" text, "a-b=1" comes before "a=2": '-' (0x2D) is
        // lower than '=' (0x3D).
        Arrays.sort(queryTable);
        // 拼接paramsStr
        StringBuffer buffer = new StringBuffer();
        for (String queryElement : queryTable) {
            // The first piece gets no leading '&', and an empty map gives "".
            buffer.append(buffer.length() == 0 ? "" : "&").append(queryElement);
        }
        return buffer.toString();
    }

}
