package com.melrevel;

import org.junit.rules.ExternalResource;

/**
 * Runs the backend stand-in (stubs/server/Backend.java, the app's backend that can't be had here) around a
 * test class:  {@code @ClassRule public static BackendRule backend = new BackendRule();}
 * Each class starts it afresh from its seed data and stops it after.
 */
public class BackendRule extends ExternalResource {

    @Override
    protected void before() {
        server.Backend.start();
    }

    @Override
    protected void after() {
        server.Backend.stop();
    }
}
