/*
 * Bean exposing the required migra boolean through a getter and setter; startup fails if the key
 * is missing or not boolean.
 */
package com.calvizo.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MigraConfig {
    @Value("${migra}")
    private boolean migra;

    public boolean getMigra() {
        return migra;
    }

    public void setMigra(boolean migra) {
        this.migra = migra;
    }
}
