/*
 * Unchecked validation failure whose code is always ResultStatus.VALIDATION_FAIL; built from a
 * ConstraintViolationException it records each violation's property path and message in insertion
 * order.
 */
package com.calvizo.common.exception;

import com.calvizo.common.ResultStatus;
import lombok.Getter;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Validation of a request failed; errors maps each property path to its message.
 */
@Getter
public class ValidateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code = ResultStatus.VALIDATION_FAIL.getCode();

    private final String msg;

    private final Map<String, String> errors = new LinkedHashMap<>();

    public ValidateException() {
        super(ResultStatus.VALIDATION_FAIL.getMsg());
        this.msg = ResultStatus.VALIDATION_FAIL.getMsg();
    }

    public ValidateException(ConstraintViolationException ex) {
        super(ex.getMessage(), ex);
        for (ConstraintViolation<?> violation : ex.getConstraintViolations()) {
            // A repeated property path keeps its first position in the map but takes the last
            // message.
            errors.put(String.valueOf(violation.getPropertyPath()), violation.getMessage());
        }
        // msg is the first recorded message, or the generic validation message when there were no
        // violations.
        this.msg = errors.isEmpty() ? ResultStatus.VALIDATION_FAIL.getMsg() : errors.values().iterator().next();
    }
}
