package com.calvizo.signature;

import cn.hutool.crypto.SecureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口请求签名：请求参数（查询串与表单字段）、调用方的令牌与时间戳各为一个节点，按名称排序（SignatureComparator）后拼成
 * name1=value1&name2=value2...，其 MD5（32位小写十六进制）即签名。同名参数的多个值以逗号连接，值为空的参数不参与签名。
 */
public class Signature {

    /** 签名节点：参数名与参数值 */
    public static class SignatureNode {
        String name;
        String value;

        public SignatureNode(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final List<SignatureNode> nodes = new ArrayList<>();

    public Signature add(String name, String value) {
        // Null and empty values are dropped, so a parameter sent empty signs the same as one not
        // sent.
        if (StringUtils.isNotEmpty(value)) {
            nodes.add(new SignatureNode(name, value));
        }
        return this;
    }

    /**
     * 请求的签名节点：全部请求参数，加上令牌（请求头 tokenName 的值）与 timestamp
     */
    public static Signature of(HttpServletRequest request, String tokenName, String token, String timestamp) {
        Signature signature = new Signature();
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            // Several values of one name are joined in order, e.g. a=1&a=2 gives a=1,2.
            signature.add(param.getKey(), String.join(",", param.getValue()));
        }
        // The token is signed under the name tokenName, not under a fixed name.
        return signature.add(tokenName, token).add("timestamp", timestamp);
    }

    /** 待签名串 */
    public String plainText() {
        // Names and values are joined as they are, without URL encoding, in SignatureComparator
        // order.
        return nodes.stream().sorted(new SignatureComparator())
                .map(node -> node.name + "=" + node.value).collect(Collectors.joining("&"));
    }

    /** 签名值 */
    public String sign() {
        return SecureUtil.md5(plainText());
    }
}
