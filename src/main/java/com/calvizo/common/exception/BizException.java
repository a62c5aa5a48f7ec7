/*
 * Unchecked exception carrying a numeric result code and message; the IResultCode constructor
 * copies both, and the message also becomes the exception message.
 */
package com.calvizo.common.exception;

import com.calvizo.common.IResultCode;
import lombok.Getter;

/**
 * A business rule refused the call.
 */
@Getter
public class BizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    private final String msg;

    public BizException(IResultCode resultCode) {
        this(resultCode.getCode(), resultCode.getMsg());
    }

    public BizException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }
}
