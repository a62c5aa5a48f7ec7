package com.calvizo.api.apione.constants;

/**
 * Constant names are lowercase, so name() and valueOf() work with high, normal and low exactly.
 */
public enum  PriorityEnum {

	/**
	 * 优先
	 */
	high,
	/**
	 * 正常
	 */
	normal,
	/**
	 * 不优先
	 */
	low;
}
