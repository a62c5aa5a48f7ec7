/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.calvizo.common.log;

public class JobStatusLog {

}
