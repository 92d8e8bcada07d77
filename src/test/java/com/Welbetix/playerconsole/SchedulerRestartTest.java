/*
 * Creates a task with interval 1, then stops and starts the server again in the same folder and
 * counts the runs. 3 to 7 runs in 5.5 seconds fits one schedule, while a task picked up twice
 * would run about twice as often.
 */
package com.Welbetix.playerconsole;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SchedulerRestartTest {

    @Test
    void savedTasksAreScheduledOnceAfterARestart() throws Exception {
        PanelHarness panel = new PanelHarness().start().signIn();
        panel.post("/api/scheduled-tasks/create", "name", "Tick", "command", "say tick", "interval", "1");
        panel.stop();

        panel.start();
        try {
            Thread.sleep(5500);
            int runs = panel.log().split(Pattern.quote("[Server] tick"), -1).length - 1;
            assertTrue(runs >= 3 && runs <= 7, runs + " runs in 5.5 seconds");
        } finally {
            panel.stop();
        }
    }
}
