/*
 * Parses JSON lists of rooms and members with Gson, sorts them by their natural order and checks
 * where named and unnamed entries end up.
 */
package in.appear.client.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The orders that the room list and the room settings drawer sort the server's entries by: an
 * entry without a name goes last.
 */
public class SortOrderTest {
    @Test
    public void roomsAndMembersWithoutANameSortLast() {
        Gson gson = new Gson();
        // The middle object has no roomName, so its name stays null after parsing.
        List<ListableRoom> rooms = gson.fromJson("[{\"roomName\":\"/b\"},{},{\"roomName\":\"/A\"}]",
                new TypeToken<List<ListableRoom>>() {}.getType());
        Collections.sort(rooms);
        List<String> roomNames = new ArrayList<>();
        for (ListableRoom room : rooms) {
            // String.valueOf turns a null name into "null", so the whole list can be compared as
            // one string.
            roomNames.add(String.valueOf(room.getRoomName()));
        }
        // The input "/A" is expected back as "/a", so names read back lower-cased, and "/a" sorts
        // before "/b".
        assertEquals("[/a, /b, null]", roomNames.toString());

        // Two entries have no display name: one has an empty user and one has no user at all.
        List<UserWithRole> members = gson.fromJson("[{\"user\":{\"displayName\":\"Zoe\"}},{\"user\":{}},{},"
                + "{\"user\":{\"displayName\":\"Abe\"}}]", new TypeToken<List<UserWithRole>>() {}.getType());
        Collections.sort(members);
        // Only the first two places are checked, because the order between the two unnamed entries
        // is not asserted.
        assertEquals("Abe", members.get(0).getUser().getDisplayName());
        assertEquals("Zoe", members.get(1).getUser().getDisplayName());
    }
}
