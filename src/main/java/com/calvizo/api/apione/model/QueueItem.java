/*
 * Carries a queue definition mapped to t_rpa_queues, together with the run details of one queue
 * item. The mapped columns cover the queue's id, name, robot number, retry count, item limit,
 * description, department, alias and timeout. The item details are all marked TableField(exist =
 * false), so MyBatis-Plus table operations ignore them: priority, deadline, item number, run
 * count, timestamp, status, start and end times, job number, failure text and deadlineNull.
 * JsonInclude NON_NULL leaves null fields out of JSON output, so a queue-only object serializes
 * without empty item fields. The class implements Serializable directly instead of extending a
 * shared base entity.
 */
package com.calvizo.api.apione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * <p>
 * 队列项信息
 * </p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "空间数据")
@TableName(value = "t_rpa_queues")
public class QueueItem implements Serializable {

    /**
     * Priority strings listed in the priority field's description. setPriority does not check
     * against them, so any string, or null, is stored.
     */
    public static final String PRIORITY_HIGN = "high";
    public static final String PRIORITY_NORMAL = "normal";
    public static final String PRIORITY_LOW = "low";

    /**
     * Primary key held as a String. With no TableId annotation, MyBatis-Plus picks it as the key
     * by its field name id.
     */
    @ApiModelProperty(value = "ID")
    private String id;
    /**
     * 队列名
     */
    @ApiModelProperty(value = "队列名")
    private String queueName;

    /**
     * 执行机器人编号
     */
    @ApiModelProperty(value = "执行机器人编号")
    @TableField(value = "ROBOTS_NO")
    private String robotNo;

    /**
     * 尝试失败次数
     */
    @ApiModelProperty(value = "尝试失败次数")
    private Integer failTryTimes;

    /**
     * 队列子项最大数
     */
    @ApiModelProperty(value = "队列子项最大数")
    private Integer queueMaxItems;

    /**
     * 队列描述
     */
    @ApiModelProperty(value = "队列描述")
    private String queueDesc;

    /**
     * 部门编号
     */
    @ApiModelProperty(value = "部门编号")
    private String orgCode;

    /**
     * 机器人别名
     */
    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;

    /**
     * 超时时间，单位分钟
     */
    @ApiModelProperty(value = "超时时间，单位分钟")
    private String timeOut;

    /**
     * 队列项级
     */
    @ApiModelProperty(value = "队列项级 high(高)、normal(中) 、low (低)")
    @TableField(exist = false)
    private String priority;

    /**
     * 过期时间
     */
    @ApiModelProperty(value = "过期时间")
    @TableField(exist = false)
    private String deadline;

    /**
     * 队列项编号
     */
    @ApiModelProperty(value = "队列项编号")
    @TableField(exist = false)
    private String itemNo;

    /**
     * 运行次数
     */
    @ApiModelProperty(value = "运行次数")
    @TableField(exist = false)
    private Integer runTimes;

    /**
     * 时间戳
     */
    @ApiModelProperty(value = "时间戳")
    @TableField(exist = false)
    private String timestamp;

    /**
     * 状态
     */
    @ApiModelProperty(value = "队列项状态")
    @TableField(exist = false)
    private String status;

    /**
     * 开始时间
     */
    @ApiModelProperty(value = "队列项执行开始时间")
    @TableField(exist = false)
    private String startTime;

    /**
     * 结束时间
     */
    @ApiModelProperty(value = "队列项执行结束时间")
    @TableField(exist = false)
    private String endTime;

    /**
     * 任务标号
     */
    @ApiModelProperty(value = "任务标号")
    @TableField(exist = false)
    private String jobNo;

    /**
     * 失败描述
     */
    @ApiModelProperty(value = "失败描述")
    @TableField(exist = false)
    private String failDesc;

    /**
     * Not a table column. This class gives it no meaning beyond storing it, and it is kept apart
     * from deadline rather than derived from it.
     */
    @TableField(exist = false)
    private String deadlineNull;

    public String getDeadlineNull() {
        return deadlineNull;
    }

    public void setDeadlineNull(String deadlineNull) {
        this.deadlineNull = deadlineNull;
    }

    /**
     * 队列子项ID
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 队列子项ID
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 队列名
     *
     * @return
     */
    public String getQueueName() {
        return queueName;
    }

    /**
     * 队列名
     *
     * @param queueName
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * 优先级
     *
     * @return
     */
    public String getPriority() {
        // Returned as set, so callers comparing against the PRIORITY_ constants must allow for
        // null or other strings.
        return priority;
    }

    /**
     * 优先级
     *
     * @param priority
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * 截止时间
     *
     * @return
     */
    public String getDeadline() {
        // Held as a String with no parsing or format check, so ordering or comparing deadlines
        // depends on the format the caller chose.
        return deadline;
    }

    /**
     * 截止时间
     *
     * @param deadline
     */
    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    /**
     * 执行机器人编号
     *
     * @return
     */
    public String getRobotNo() {
        // The explicit TableField maps this to ROBOTS_NO. By the field name alone, MyBatis-Plus
        // would map it to a different column.
        return robotNo;
    }

    /**
     * 执行机器人编号
     *
     * @param robotNo
     */
    public void setRobotNo(String robotNo) {
        this.robotNo = robotNo;
    }

    /**
     * 尝试失败次数
     *
     * @return
     */
    public Integer getFailTryTimes() {
        // Integer rather than int, so null means unset. Unboxing a null into an int throws
        // NullPointerException.
        return failTryTimes;
    }

    /**
     * 尝试失败次数
     *
     * @param failTryTimes
     */
    public void setFailTryTimes(Integer failTryTimes) {
        this.failTryTimes = failTryTimes;
    }

    /**
     * 队列子项最大数
     *
     * @return
     */
    public Integer getQueueMaxItems() {
        // Also nullable, so a null limit has to be handled before any numeric comparison with an
        // item count.
        return queueMaxItems;
    }

    /**
     * 队列子项最大数
     *
     * @param queueMaxItems
     */
    public void setQueueMaxItems(Integer queueMaxItems) {
        this.queueMaxItems = queueMaxItems;
    }

    /**
     * 队列描述
     *
     * @return
     */
    public String getQueueDesc() {
        return queueDesc;
    }

    /**
     * 队列描述
     *
     * @param queueDesc
     */
    public void setQueueDesc(String queueDesc) {
        this.queueDesc = queueDesc;
    }

    /**
     * 队列子项编号
     *
     * @return
     */
    public String getItemNo() {
        return itemNo;
    }

    /**
     * 队列子项编号
     *
     * @param itemNo
     */
    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    /**
     * 运行次数
     *
     * @return
     */
    public Integer getRunTimes() {
        // Nullable like the other counters, and not incremented anywhere in this class.
        return runTimes;
    }

    /**
     * 运行次数
     *
     * @param runTimes
     */
    public void setRunTimes(Integer runTimes) {
        this.runTimes = runTimes;
    }

    /**
     * 时间戳
     *
     * @return
     */
    public String getTimestamp() {
        // A free-form String. No clock is read and no format is enforced here.
        return timestamp;
    }

    /**
     * 时间戳
     *
     * @param timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 状态
     *
     * @return
     */
    public String getStatus() {
        // The set of valid statuses is not defined in this class, so any string is accepted.
        return status;
    }

    /**
     * 状态
     *
     * @param status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 开始时间
     *
     * @return
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * 开始时间
     *
     * @param startTime
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * 结束时间
     *
     * @return
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * 结束时间
     *
     * @param endTime
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * 标号
     *
     * @return
     */
    public String getJobNo() {
        // Not a column of the queue table, so a queue loaded from t_rpa_queues has null here until
        // code fills it.
        return jobNo;
    }

    /**
     * 标号
     *
     * @param jobNo
     */
    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    /**
     * 失败信息描述
     *
     * @return
     */
    public String getFailDesc() {
        return failDesc;
    }

    /**
     * 失败信息描述
     *
     * @param failDesc
     */
    public void setFailDesc(String failDesc) {
        this.failDesc = failDesc;
    }

    /**
     * 部门编码
     *
     * @return
     */
    public String getOrgCode() {
        return orgCode;
    }

    /**
     * 部门编码
     *
     * @param orgCode
     */
    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * 机器人别名
     *
     * @return
     */
    public String getAgentAlias() {
        return agentAlias;
    }

    /**
     * 机器人别名
     *
     * @param agentAlias
     */
    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    /**
     * 超时时间，单位分钟
     *
     * @return
     */
    public String getTimeOut() {
        // Minutes stored as a String, so callers parse it: "30" means 30 minutes. A non-numeric
        // value fails only at that parse.
        return timeOut;
    }

    /**
     * 超时时间，单位分钟
     *
     * @param timeOut
     */
    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
}
