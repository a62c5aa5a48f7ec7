/*
 * Maps one file forwarding rule to t_rule: a source process code, an owner user and organization,
 * and a status that defaults to the enable value. The fields marked exist = false are not table
 * columns. They carry the rule's receivers along with the entity: toUsers and toProcesses as maps,
 * one per receiver, and users and processes as plain ID lists. AsyncServiceImpl walks toUsers and
 * toProcesses to decide where a shared file is copied.
 */
package com.calvizo.owner.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.Map;

/**
 * 规则
 */
@ApiModel("规则表")
@TableName("t_rule")
public class Rule extends ISearchEntity {

    private static final long serialVersionUID = 1L;
    /**
     * These are the two values status holds. The field default repeats the ENABLE literal, so
     * changing one means changing the other.
     */
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    /**
     * 规则名称
     */
    private String ruleName;
    /**
     * 源流程
     */
    private String fromProcessCode;
    /**
     * 状态
     */
    private String status = "enable";
    /**
     * 所属员工
     */
    private Long userId;

    /**
     * 所属机构
     */
    private String orgCode;

    /**
     * 所属流程
     */
    @TableField(exist = false)
    private String procName;

    /**
     * Holds one map per receiving user. AsyncServiceImpl reads the keys userId, loginName and
     * status. It iterates this list directly, so it must be non-null, though it may be empty, when
     * forwarding runs.
     */
    @TableField(exist = false)
    private List<Map<String, Object>> toUsers;

    /**
     * Holds one map per receiving process. AsyncServiceImpl reads the keys procCode and status,
     * and iterates this list directly like toUsers.
     */
    @TableField(exist = false)
    private List<Map<String, Object>> toProcesses;

    /**
     * Receiver user IDs as a flat list, unlike the per-receiver maps in toUsers.
     */
    @TableField(exist = false)
    private List<Long> users;

    /**
     * Receiver process codes as a flat list of strings.
     */
    @TableField(exist = false)
    private List<String> processes;

    public List<Long> getUsers() {
        return users;
    }

    public void setUsers(List<Long> users) {
        this.users = users;
    }

    public List<String> getProcesses() {
        return processes;
    }

    public void setProcesses(List<String> processes) {
        this.processes = processes;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getFromProcessCode() {
        return fromProcessCode;
    }

    public void setFromProcessCode(String fromProcessCode) {
        this.fromProcessCode = fromProcessCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public List<Map<String, Object>> getToUsers() {
        return toUsers;
    }

    public void setToUsers(List<Map<String, Object>> toUsers) {
        this.toUsers = toUsers;
    }

    public List<Map<String, Object>> getToProcesses() {
        return toProcesses;
    }

    public void setToProcesses(List<Map<String, Object>> toProcesses) {
        this.toProcesses = toProcesses;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
