/*
 * Converts priorities between enum names and stored digit codes by scanning the three constants;
 * the two directions treat unknown input differently.
 */
package com.calvizo.common.enums;

/**
 * 优先级名称与存储码：0 紧急（high）、1 普通（normal）、2 低级（low）
 */
public enum PriorityEnum {

    high("0"),
    normal("1"),
    low("2");

    private final String code;

    PriorityEnum(String code) {
        this.code = code;
    }

    /**
     * 名称转存储码，名称无效时返回 null
     */
    public static String code(String name) {
        for (PriorityEnum p : values()) {
            if (p.name().equals(name)) {
                return p.code;
            }
        }
        // An unknown or null name yields null.
        return null;
    }

    /**
     * 存储码转名称，码无效时原样返回
     */
    public static String val(String code) {
        for (PriorityEnum p : values()) {
            if (p.code.equals(code)) {
                return p.name();
            }
        }
        // An unknown code comes back unchanged, so val("9") returns "9".
        return code;
    }
}
