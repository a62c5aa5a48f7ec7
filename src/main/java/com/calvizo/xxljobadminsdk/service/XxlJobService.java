/*
 * Calls the xxl-job admin with form posts: each public method builds a form, post sends it with
 * the session cookie, and call also checks the ReturnT reply and returns its content. The cookie
 * in loginCookie is shared by all threads; post signs in on first use, and once more when the
 * admin answers 302. Only the first entry of xxl.job.admin.addresses is contacted, and every
 * failure raises ISearchException.
 */
package com.calvizo.xxljobadminsdk.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.calvizo.xxljobadminsdk.vo.JobInfoPageResult;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Client of the xxl-job admin HTTP API (2.4): signs in with the admin's user and calls /jobinfo and /jobgroup.
 */
@Service
public class XxlJobService {

    private static final String LOGIN_COOKIE = "XXL_JOB_LOGIN_IDENTITY";

    @Value("${xxl.job.admin.addresses}")
    private String addresses;

    @Value("${xxl.job.admin.username:admin}")
    private String username;

    @Value("${xxl.job.admin.password:123456}")
    private String password;

    /**
     * Null until the first sign-in; volatile so that a cookie set by login in one thread is seen
     * by post in the others.
     */
    private volatile String loginCookie;

    /**
     * The page reply is not a ReturnT, so it goes through post straight into JobInfoPageResult,
     * without call's code check.
     */
    public JobInfoPageResult pageList(int start, int length, int jobGroup, int triggerStatus, String jobDesc,
                                      String executorHandler, String author) {
        Map<String, Object> form = new HashMap<>();
        form.put("start", start);
        form.put("length", length);
        form.put("jobGroup", jobGroup);
        form.put("triggerStatus", triggerStatus);
        form.put("jobDesc", jobDesc);
        form.put("executorHandler", executorHandler);
        form.put("author", author);
        return JSON.parseObject(post("/jobinfo/pageList", form), JobInfoPageResult.class);
    }

    /** adds the job and returns its id */
    public Integer add(XxlJobInfo jobInfo) {
        // Null fields are left out of the form; the content is the new id as text, and a
        // non-numeric content makes Integer.valueOf throw.
        return Integer.valueOf(call("/jobinfo/add", BeanUtil.beanToMap(jobInfo, false, true)));
    }

    public void update(XxlJobInfo jobInfo) {
        call("/jobinfo/update", BeanUtil.beanToMap(jobInfo, false, true));
    }

    public void remove(int id) {
        call("/jobinfo/remove", Map.of("id", id));
    }

    public void start(int id) {
        call("/jobinfo/start", Map.of("id", id));
    }

    public void stop(int id) {
        call("/jobinfo/stop", Map.of("id", id));
    }

    /** runs the job once now, on the executors of its group */
    public void trigger(int id, String executorParam) {
        // A HashMap, because executorParam may be null and Map.of rejects null values.
        Map<String, Object> form = new HashMap<>();
        form.put("id", id);
        form.put("executorParam", executorParam); // null: the job's own parameter
        form.put("addressList", "");
        call("/jobinfo/trigger", form);
    }

    /** the id of the executor group of appname; the group is added (automatic registry) when missing */
    public int findOrAddGroup(String appname) {
        // Two listings at most: a group missing from the first is saved, and the second listing
        // supplies its id. Example: app-a is missing, gets saved, is relisted as id 7, and the
        // method returns 7.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> form = new HashMap<>();
            form.put("start", 0);
            form.put("length", 100);
            form.put("appname", appname);
            for (Object group : JSON.parseObject(post("/jobgroup/pageList", form)).getJSONArray("data")) {
                // Exact equals keeps only the group named appname from the filtered page, of which
                // only the first 100 rows are scanned.
                if (appname.equals(((JSONObject) group).getString("appname"))) {
                    return ((JSONObject) group).getIntValue("id");
                }
            }
            if (i == 0) {
                call("/jobgroup/save", Map.of("appname", appname, "title", appname, "addressType", 0));
            }
        }
        throw new ISearchException("xxl-job admin: no executor group " + appname);
    }

    /** posts and checks the admin's ReturnT; returns its content */
    private String call(String path, Map<String, Object> form) {
        // An empty body parses to null and throws in the same way as any code other than 200.
        JSONObject reply = JSON.parseObject(post(path, form));
        if (reply == null || reply.getIntValue("code") != 200) {
            throw new ISearchException("xxl-job admin " + path + ": " + (reply == null ? null : reply.getString("msg")));
        }
        return reply.getString("content");
    }

    private String post(String path, Map<String, Object> form) {
        if (loginCookie == null) {
            login();
        }
        HttpResponse response = HttpRequest.post(baseUrl() + path).form(form).cookie(LOGIN_COOKIE + "=" + loginCookie).timeout(10000).execute();
        // The request is resent once with a fresh cookie; a second 302 reaches the status check
        // and throws.
        if (response.getStatus() == 302) {
            login();
            response = HttpRequest.post(baseUrl() + path).form(form).cookie(LOGIN_COOKIE + "=" + loginCookie).timeout(10000).execute();
        }
        if (!response.isOk()) {
            throw new ISearchException("xxl-job admin " + path + ": HTTP " + response.getStatus());
        }
        return response.body();
    }

    private synchronized void login() {
        HttpResponse response = HttpRequest.post(baseUrl() + "/login")
                .form(Map.of("userName", username, "password", password, "ifRemember", "on")).timeout(10000).execute();
        String cookie = response.getCookieValue(LOGIN_COOKIE);
        if (cookie == null) {
            throw new ISearchException("xxl-job admin: sign-in refused");
        }
        loginCookie = cookie;
    }

    private String baseUrl() {
        // Example: addresses "x/,y" gives "x", the first entry trimmed and without its trailing
        // slash.
        String address = addresses.split(",")[0].trim();
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }
}
