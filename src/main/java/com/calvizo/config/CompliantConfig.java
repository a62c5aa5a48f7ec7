package com.calvizo.config;

/**
 * How a process picks robots by client series: compliant (this series and later ones) or strict (this series only).
 */
public class CompliantConfig {

    /**
     * These are Integer objects, so compare modes with equals, not ==.
     */
    public static final Integer COMPLIANT_MODE = 0;

    public static final Integer STRICT_MODE = 1;
}
