/*
 * Builds a Quartz cron expression, with seconds first and an optional year field, from a mode, a
 * command and a time of day, and adds a Chinese description. It checks the expression with
 * CronExpression and returns mode, expression and description joined by "|". An unknown mode, or
 * an expression Quartz rejects, ends in ISearchException with PRECESSES_CRONEXPR_ERROR. Bad
 * numbers or missing time parts fail earlier with the JDK's parsing or index exceptions.
 */
package com.calvizo.common.quartz.utils;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;

import org.quartz.CronExpression;

/**
 * 由调度模式生成cron表达式，结果为 "模式|表达式|描述"
 * 模式：0 定时（命令 yyyy-MM-dd HH:mm）、1 每N分钟、2 每N小时、3 每天、4 每周（命令 1..7 = 周一..周日，逗号分隔）、
 * 5 每月（命令 日期，逗号分隔，L 为月末）、6 自定义（命令为cron表达式）；调度时间为 HH:mm[:ss]
 */
public class CronExpressionFactory {

    private static final String[] WEEK_CRON = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
    private static final String[] WEEK_DESC = {"一", "二", "三", "四", "五", "六", "日"};

    public static String getCronExpression(Integer mode, String command, String scheduleTime) {
        String cmd = command == null ? "" : command.trim();
        // A blank time becomes midnight. "9:30" splits into ["9","30"], while a time without ":"
        // throws at t[1].
        String[] t = (scheduleTime == null || scheduleTime.isBlank() ? "00:00" : scheduleTime.trim()).split(":");
        String time = t[0] + ":" + t[1];
        // Holds "seconds minutes hours" without leading zeros: "08:05:30" gives "30 5 8", and
        // "08:05" gives "0 5 8".
        String at = (t.length > 2 ? Integer.parseInt(t[2]) : 0) + " " + Integer.parseInt(t[1]) + " " + Integer.parseInt(t[0]);
        String expr;
        String desc;
        switch (mode) {
            case 0:
                // The command splits on "-", ":" and spaces into year, month, day, hour and
                // minute. The year goes into the seventh field, seconds are always 0, and
                // scheduleTime is ignored.
                String[] d = cmd.split("[-: ]+");
                expr = "0 " + Integer.parseInt(d[4]) + " " + Integer.parseInt(d[3]) + " " + Integer.parseInt(d[2]) + " "
                        + Integer.parseInt(d[1]) + " ? " + d[0];
                desc = "定时：" + cmd;
                break;
            case 1:
                // "0/N" fires at minute 0 and then every N minutes within each hour, so N=15 fires
                // at :00, :15, :30 and :45.
                expr = "0 0/" + Integer.parseInt(cmd) + " * * * ?";
                desc = "每" + cmd + "分钟执行一次";
                break;
            case 2:
                // Without a time it fires every N hours from midnight. With "08:30" and N=3 it
                // becomes "0 30 8/3 * * ?", firing at 8:30, 11:30 and so on through 23:30 each
                // day.
                expr = scheduleTime == null || scheduleTime.isBlank() ? "0 0 0/" + Integer.parseInt(cmd) + " * * ?"
                        : at + "/" + Integer.parseInt(cmd) + " * * ?";
                desc = "每" + cmd + "小时执行一次";
                break;
            case 3:
                expr = at + " * * ?";
                desc = "每天 " + time + " 执行";
                break;
            case 4:
                StringBuilder days = new StringBuilder();
                StringBuilder names = new StringBuilder();
                for (String day : cmd.split(",")) {
                    // Day 1 is Monday, so "1,7" gives "MON,SUN" and "一、日". A number outside 1..7
                    // throws ArrayIndexOutOfBoundsException.
                    int i = Integer.parseInt(day.trim()) - 1;
                    days.append(days.length() > 0 ? "," : "").append(WEEK_CRON[i]);
                    names.append(names.length() > 0 ? "、" : "").append(WEEK_DESC[i]);
                }
                expr = at + " ? * " + days;
                desc = "每周" + names + " " + time + " 执行";
                break;
            case 5:
                // Spaces are stripped, so "1, 15, L" becomes the day-of-month field "1,15,L". The
                // day-of-week field is "?", since Quartz requires that when day-of-month is set.
                expr = at + " " + cmd.replace(" ", "") + " * ?";
                desc = "每月" + cmd + "日 " + time + " 执行";
                break;
            case 6:
                expr = cmd;
                desc = "自定义表达式：" + cmd;
                break;
            default:
                throw new ISearchException(ResultStatus.PRECESSES_CRONEXPR_ERROR);
        }
        // Modes 0 to 5 are built by this code but still pass through the same validation as the
        // free-form mode 6.
        if (!CronExpression.isValidExpression(expr)) {
            throw new ISearchException(ResultStatus.PRECESSES_CRONEXPR_ERROR);
        }
        return mode + "|" + expr + "|" + desc;
    }
}
