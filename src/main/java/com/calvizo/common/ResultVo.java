/*
 * Builds the generic reply envelope through static factories. The ok variants default to
 * ResultStatus.SUCCESS and the error variants default to ResultStatus.FAIL. The IResultCode
 * variants copy that code's number and message. Every constructor delegates to the three-argument
 * one, and Lombok @Data adds accessors, equals, hashCode and toString.
 */
package com.calvizo.common;

import lombok.Data;

import java.io.Serializable;

/**
 * The JSON reply of every endpoint: code (0 is success), msg and result.
 */
@Data
public class ResultVo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;

    private String msg;

    private T result;

    /**
     * JSON libraries that build objects through a no-argument constructor need this one; code
     * starts at int's default 0 and msg and result stay null.
     */
    public ResultVo() {
    }

    public ResultVo(IResultCode resultCode) {
        this(resultCode.getCode(), resultCode.getMsg(), null);
    }

    public ResultVo(IResultCode resultCode, T result) {
        this(resultCode.getCode(), resultCode.getMsg(), result);
    }

    public ResultVo(int code, String msg) {
        this(code, msg, null);
    }

    /**
     * All the other constructors and factories end here, so this is the one place that fills the
     * fields.
     */
    public ResultVo(int code, String msg, T result) {
        this.code = code;
        this.msg = msg;
        this.result = result;
    }

    public static <T> ResultVo<T> ok() {
        return new ResultVo<>(ResultStatus.SUCCESS);
    }

    public static <T> ResultVo<T> ok(T result) {
        return new ResultVo<>(ResultStatus.SUCCESS, result);
    }

    public static <T> ResultVo<T> ok(IResultCode resultCode) {
        return new ResultVo<>(resultCode);
    }

    public static <T> ResultVo<T> ok(IResultCode resultCode, T result) {
        return new ResultVo<>(resultCode, result);
    }

    public static <T> ResultVo<T> error() {
        return new ResultVo<>(ResultStatus.FAIL);
    }

    /**
     * This builds the same object as ok(resultCode); only the code passed in decides whether the
     * reply reads as a failure.
     */
    public static <T> ResultVo<T> error(IResultCode resultCode) {
        return new ResultVo<>(resultCode);
    }

    public static <T> ResultVo<T> error(IResultCode resultCode, T result) {
        return new ResultVo<>(resultCode, result);
    }

    /**
     * Keeps FAIL's numeric code but replaces its message with msg.
     */
    public static <T> ResultVo<T> error(String msg) {
        return new ResultVo<>(ResultStatus.FAIL.getCode(), msg);
    }

    public static <T> ResultVo<T> error(int code, String msg) {
        return new ResultVo<>(code, msg);
    }
}
