/*
 * Checks that LiveMissionStreamService polls the stub server for a mission's photos and stops when
 * destroyed. service() builds a created service with the mission id and a listener that asserts
 * each reply and counts it. The first run waits up to 400 × 50 ms for an answer. The second run
 * starts twice, is destroyed at once, and must get no answer within 4 s.
 */
package galdeto.asign.client.service;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveMissionStreamServiceTest {

    @Rule public ServerRule server = new ServerRule();

    private ServiceController<LiveMissionStreamService> service(long mission, AtomicInteger answers) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveMissionStreamService.class);
        ServiceController<LiveMissionStreamService> controller = Robolectric.buildService(LiveMissionStreamService.class, intent).create();
        controller.get().setMissionID(String.valueOf(mission));
        // The new mission has no photos, so every reply must succeed with the empty JSON array.
        controller.get().setListener((success, result, code) -> {
            assertTrue(success);
            assertEquals("[]", result);
            answers.incrementAndGet();
        });
        return controller;
    }

    @Test
    public void pollsTheMissionsPhotosAndStopsPollingWhenDestroyedAfterTwoStarts() throws Exception {
        server.logIn();
        long mission = server.server().addMission("Flood", "", null, null, 0, null);
        AtomicInteger answers = new AtomicInteger();
        ServiceController<LiveMissionStreamService> controller = service(mission, answers);
        controller.startCommand(0, 1);
        // Waits on real time only. The main looper is not pumped here, yet answers must still
        // reach the listener.
        for (int i = 0; i < 400 && answers.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(answers.get() > 0);
        controller.destroy();

        // The activity starts the service again each time it resumes; stopping it stops every poll.
        AtomicInteger late = new AtomicInteger();
        ServiceController<LiveMissionStreamService> again = service(mission, late);
        again.startCommand(0, 1);
        // Two starts, as after two resumes. The destroy right after must end the polls from both.
        again.startCommand(0, 2);
        again.destroy();
        // Four seconds of real time pass, and late must stay at zero.
        Thread.sleep(4000);
        assertEquals(0, late.get());
    }
}
