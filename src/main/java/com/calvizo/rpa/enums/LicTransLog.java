/*
 * Declares an annotation with three nested enums for license type, failure reason and result. Its
 * three members each default to UNKNOWN, so any member left out on a use site reads as UNKNOWN.
 */
package com.calvizo.rpa.enums;

/**
 * LICENSE翻译日志注解
 */
public @interface LicTransLog {

    /**
     * License类型
     */
    enum Type{

        /**
         * Each constant carries a lowercase string, read through getType.
         */
        ROBOT("robot"),
        ASSISTANT("assistant"),
        STUDIO("studio"),
        UNKNOWN("unknown");
        Type(String type) {
            this.type = type;
        }

        String type;

        public String getType() {
            return type;
        }
    }


    /**
     * license 翻译失败原因
     */
    enum Reason {

        /**License过期**/
        EXPIRED("expired"),
        /**无效License**/
        INVALID("invalid"),
        /**错误代码**/
        ERROR_CODE("errorCode"),
        /**未生效**/
        NOT_EFFECTIVE("notEffective"),
        /**手工翻译**/
        HAND_TRANSLATE("handTranslate"),
        /**非ERROR错误**/
        NOT_ERROR("notERROR"),
        /**未知**/
        UNKNOWN("unknown");

        /**
         * This field is package-private and not final, unlike the private fields of the other
         * enums in this package.
         */
        String reason;

        Reason(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * 翻译结果
     */
    enum Result{
        /**翻译成功**/
        TRANS_SUCCESS("transSuccess"),
        /**翻译失败**/
        TRANS_FAILURE("transFailure"),
        /**未知**/
        UNKNOWN("unknown");

        /**
         * The constructor appears before the field it sets, which is legal because declaration
         * order within the enum body does not matter.
         */
        Result(String result) {
            this.result = result;
        }

        /**
         * The string is camel-cased, for example "transSuccess", unlike the lowercase codes in
         * Type.
         */
        String result;

        public String getResult() {
            return result;
        }
    }


    /**
     * 翻译类型
     */
    Type type() default Type.UNKNOWN;

    /**
     * license 翻译失败原因
     */
    Reason reason() default Reason.UNKNOWN;

    /**
     * 翻译结果
     */
    Result result() default Result.UNKNOWN;
}
