package com.calvizo.common.validator;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.exception.ValidateException;
import com.calvizo.common.util.SpringUtils;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;
import java.util.Set;

/**
 * Bean Validation of an object against groups. Uses the application's validator (messages "{key}" come from
 * the i18n message source) and a default one outside a Spring context.
 */
public class ValidatorUtils {

    /**
     * Built only when no Validator can be got from Spring, and then reused.
     */
    private static volatile Validator fallback;

    private static Validator validator() {
        try {
            // SpringUtils throws when there is no context or no Validator bean, and that is what
            // leads to the fallback.
            return SpringUtils.getBean(Validator.class);
        } catch (Exception e) {
            if (fallback == null) {
                // The default validator resolves "{key}" messages from Bean Validation's own
                // bundles, not from the application's message source.
                fallback = Validation.buildDefaultValidatorFactory().getValidator();
            }
            return fallback;
        }
    }

    /** Throws ValidateException (its errors map each property to its message) when the object breaks a constraint. */
    public static void validateEntity(Object object, Class<?>... groups) {
        // An empty groups array validates only the Default group.
        Set<ConstraintViolation<Object>> violations = validator().validate(object, groups);
        if (!violations.isEmpty()) {
            throw new ValidateException(new ConstraintViolationException(violations));
        }
    }

    /** ResultVo.ok() when the object is valid, else VALIDATION_FAIL's code with the first message and the errors. */
    public static ResultVo<?> validateEntityResult(Object object, Class<?>... groups) {
        try {
            validateEntity(object, groups);
            return ResultVo.ok();
        } catch (ValidateException e) {
            return new ResultVo<>(ResultStatus.VALIDATION_FAIL.getCode(), e.getMsg(), e.getErrors());
        }
    }
}
