/*
 * Sends plain-text notifications to DingTalk or WeChat group webhooks by posting JSON through
 * WebUtil.executeRequest. sendMsg chooses the sender from the webhook's hook type code. The two
 * test methods send a fixed enable message and turn the response into a success flag. The DingTalk
 * sender signs the URL with HMAC-SHA256 when a secret key is set, and both senders catch every
 * exception, log it and return null.
 */
package com.calvizo.common.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;
import com.calvizo.common.enums.HookTypeEnum;
import com.calvizo.sauth.model.Webhook;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebhookUtil {

    static Log log = LogFactory.get(WebhookUtil.class);

    public static JSONObject sendMsg(Webhook webhook, String msg) {
        JSONObject json = new JSONObject();
        // A null webhook or hook type, or a type matching neither code, yields an empty JSONObject
        // rather than null.
        if(null == webhook || null == webhook.getHookType()){
            return json;
        }
        String hookType = webhook.getHookType();
        if(HookTypeEnum.DING_TALK.getCode().equals(hookType)){ //钉钉
            json = dingMsg(webhook, msg);
        } else if(HookTypeEnum.WE_CHAT.getCode().equals(hookType)){ //微信
            json = wxMsg(webhook, msg);
        }
        return json;
    }

    /**
     * 钉钉发送测试消息
     */
    public static boolean sendToDingTest(Webhook webhook) {
        JSONObject jsonObject = dingMsg(webhook, String.format("webhook [%s] enabled successfully!", webhook.getHookName()));
        if (jsonObject == null) return false;
        JSONObject result = JSONObject.parseObject(jsonObject.get("result").toString());
        // Success needs both the wrapper code 200 and an errcode of 0 inside result, which arrives
        // as JSON text and is parsed again.
        return 200 == Integer.parseInt(jsonObject.get("code").toString())
                && 0 == Integer.parseInt(result.get("errcode").toString());
    }

    /**
     * 微信发送测试消息
     */
    public static boolean sendToWxTest(Webhook webhook) {
        JSONObject jsonObject = wxMsg(webhook, String.format("webhook [%s] enabled successfully!", webhook.getHookName()));
        if (jsonObject == null) return false;
        JSONObject result = JSONObject.parseObject(jsonObject.get("result").toString());
        return 200 == Integer.parseInt(jsonObject.get("code").toString())
                && 0 == Integer.parseInt(result.get("errcode").toString());
    }

    /**
     * 钉钉发送消息
     */
    private static JSONObject dingMsg(Webhook webhook, String msg) {
        JSONObject jsonObject = null;
        try {
            Long timestamp = System.currentTimeMillis();
            String secret = webhook.getSecretKey();
            String url = webhook.getHookUrl();
            //加签
            if( StringUtil.isNotBlank(secret)){
                // The string to sign is the millisecond timestamp, a newline and the secret, with
                // the same secret as the HMAC key. The same timestamp is then put into the URL.
                String stringToSign = timestamp + "\n" + secret;
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
                byte[] signData = mac.doFinal(stringToSign.getBytes("UTF-8"));
                String sign = URLEncoder.encode(new String(Base64.encodeBase64(signData)),"UTF-8");
                // Parameters are appended with &, so the stored hook URL must already carry a
                // query string.
                url = url+"&timestamp="+timestamp+"&sign="+sign;
            }

            Map<String, String> headers = new HashMap();
            headers.put("Content-type", "application/json;charset=UTF-8");
            JSONObject json = new JSONObject();
            JSONObject content = new JSONObject();
            content.put("content", msg);
            json.put("msgtype", "text");
            json.put("text", content);
            // Posts the body {"msgtype":"text","text":{"content":msg}}. A null response makes the
            // next line throw; the catch logs it and null is returned.
            jsonObject = WebUtil.executeRequest(url, "post", headers, null, json.toString(), 1000);
            log.info(jsonObject.toString());
        } catch (Exception e) {
            log.error("发送通知失败:", e);
        }
        return jsonObject;
    }

    /**
     * 微信发送消息
     */
    private static JSONObject wxMsg(Webhook webhook, String msg) {
        JSONObject jsonObject = null;
        try {
            String url = webhook.getHookUrl();
            Map<String, String> headers = new HashMap();
            headers.put("Content-type", "application/json;charset=UTF-8");
            JSONObject json = new JSONObject();
            JSONObject content = new JSONObject();
            content.put("content", msg);
            List<String> list = new ArrayList<>();
            list.add("@all");
            // Adds @all to mentioned_list, and unlike dingMsg, the URL is used without signing.
            content.put("mentioned_list", list);
            json.put("msgtype", "text");
            json.put("text", content);
            jsonObject = WebUtil.executeRequest(url, "post", headers, null, json.toString(), 1000);
        } catch (Exception e) {
            // Only the exception message is logged here, without the stack trace that dingMsg's
            // log call keeps.
            log.error(e.getMessage());
        }
        return jsonObject;
    }
}
