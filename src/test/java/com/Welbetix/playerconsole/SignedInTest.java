package com.Welbetix.playerconsole;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Base of the test classes that share one stand-in server with the sample players, signed in. */
abstract class SignedInTest {
    static PanelHarness panel;

    @BeforeAll
    static void start() throws Exception { panel = new PanelHarness().start().signIn(); }

    @AfterAll
    static void stop() throws Exception { panel.stop(); }

    static String body(String path) throws Exception { return panel.get(path).body(); }

    static String post(String path, String... fields) throws Exception { return panel.post(path, fields).body(); }
}
