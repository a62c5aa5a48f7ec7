package com.calvizo.common.exception;

import com.calvizo.common.ResultStatus;
import lombok.Getter;

/**
 * The same form was submitted again while the first submission still holds its lock.
 */
@Getter
public class RepeatedSubmitFormException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Code and message are always those of ResultStatus.REPEAT_SUBMIT; none can be passed in.
     */
    private final int code = ResultStatus.REPEAT_SUBMIT.getCode();

    private final String msg = ResultStatus.REPEAT_SUBMIT.getMsg();

    public RepeatedSubmitFormException() {
        super(ResultStatus.REPEAT_SUBMIT.getMsg());
    }
}
