package com.calvizo.common;

/**
 * A reply code with its message.
 */
public interface IResultCode {

    /**
     * Copied into ResultVo.code, with getMsg() copied into msg.
     */
    int getCode();

    String getMsg();
}
