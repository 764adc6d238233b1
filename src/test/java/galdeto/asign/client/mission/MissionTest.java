/*
 * Checks JSON parsing for Mission and Photo. The text "null" and malformed text both give null.
 * List entries keep their fields, and userLimit comes back as a string. isEnded follows whether an
 * endTime is present. Photo timestamps are read as UTC, and the priority text maps to a Priority.
 */
package galdeto.asign.client.mission;

import galdeto.asign.client.task.Priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {

    @Test
    public void noCurrentMissionAndBadInputParseToNull() {
        // MissionAPIManager hands on the text "null" when the reply has no mission.
        assertNull(Mission.parseJSONMission("null"));
        // Malformed JSON must also give null, not an exception or an empty list.
        assertNull(Mission.parseJSONMissionList("null"));
        assertNull(Mission.parseJSONMissionList("{not json"));
    }

    @Test
    public void parsesMissionsOfTheList() {
        List<Mission> missions = Mission.parseJSONMissionList("[{\"id\":\"m1\",\"name\":\"Flood\",\"userLimit\":5,"
                + "\"area\":\"59.9 10.7,59.8 10.8\",\"startTime\":\"2026-01-01\"},"
                + "{\"id\":\"m2\",\"name\":\"Fire\",\"endTime\":\"2026-02-01\"}]");

        assertEquals(2, missions.size());
        assertEquals("Flood", missions.get(0).name);
        // The number 5 in the JSON is kept as the string "5".
        assertEquals("5", missions.get(0).userLimit);
        // The first mission has only a startTime and must not count as ended. The second has an
        // endTime and must count as ended.
        assertFalse(missions.get(0).isEnded());
        assertTrue(missions.get(1).isEnded());
        assertEquals("m1", Mission.parseJSONMission("{\"id\":\"m1\",\"name\":\"Flood\"}").id);
    }

    @Test
    public void photoDatesAreUtcAsTheServerSendsThem() {
        List<Photo> photos = Photo.parseJSONPhotoList("[{\"id\":7,\"userName\":\"anna\",\"priority\":\"1\","
                + "\"created\":\"1970-01-01 00:00:01.000\",\"updated\":\"1970-01-01 00:00:02.500\"}]");

        assertEquals(7, photos.get(0).id);
        // "00:00:01.000" read as UTC is 1000 ms after the epoch. Read in any other zone, it would
        // shift by that zone's offset.
        assertEquals(1000, photos.get(0).created.getTime());
        assertEquals(2500, photos.get(0).updated.getTime());
        // The priority text "1" maps to CRITICAL.
        assertEquals(Priority.CRITICAL, photos.get(0).priority);
        assertNull(Photo.parseJSONPhotoList("null"));
    }
}
