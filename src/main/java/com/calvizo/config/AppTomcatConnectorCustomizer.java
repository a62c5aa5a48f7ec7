/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.calvizo.config;

class AppTomcatConnectorCustomizer {
}
