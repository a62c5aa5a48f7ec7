/*
 * Unchecked exception keeping a numeric code, a message and an IResultCode together; constructors
 * given only a message or a plain code fall back to ResultStatus.FAIL as the result code.
 */
package com.calvizo.common.exception;

import com.calvizo.common.IResultCode;
import com.calvizo.common.ResultStatus;
import lombok.Getter;

/**
 * The program's business exception; ExceptionAdvice turns it into a ResultVo with its code and message.
 */
@Getter
public class ISearchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    private final String msg;

    private final IResultCode resultCode;

    public ISearchException(IResultCode resultCode) {
        this(resultCode, null);
    }

    /**
     * cause may be null, as the single-argument constructor passes; code and msg are both copied
     * from resultCode.
     */
    public ISearchException(IResultCode resultCode, Throwable cause) {
        super(resultCode.getMsg(), cause);
        this.code = resultCode.getCode();
        this.msg = resultCode.getMsg();
        this.resultCode = resultCode;
    }

    public ISearchException(String msg) {
        this(ResultStatus.FAIL.getCode(), msg);
    }

    /**
     * The given code may differ from resultCode, which stays FAIL, so getCode and getResultCode
     * can disagree.
     */
    public ISearchException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
        this.resultCode = ResultStatus.FAIL;
    }
}
