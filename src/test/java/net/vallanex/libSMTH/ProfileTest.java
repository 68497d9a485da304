/*
 * Checks alice's own profile calls: favourite boards, the timeline of threads on them, board
 * memberships, user lookup, friends and avatar upload.
 */
package net.vallanex.libSMTH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ProfileTest extends BoardTestCase {
    @Before
    public void signInAsAlice() {
        signIn("alice");
    }

    @Test
    public void favouritesAreAddedListedAndDeleted() {
        net.net_AddFav("Chess");
        net.net_AddFav("Test");
        // Favourites are listed in the order they were added, all at group 0.
        assertEquals(List.of("Chess", "Test"), values(net.net_LoadFavorites(0), "id"));
        net.net_DelFav("Chess");
        assertEquals(List.of("Test"), values(net.net_LoadFavorites(0), "id"));
    }

    @Test
    public void timelineLoadsNewerAndOlderThreads() {
        net.net_AddFav("Chess");
        net.net_AddFav("Test");
        // Threads on Chess and Test newer than thread 1, newest first, cut to two.
        assertEquals(List.of("4", "3"), values(net.net_LoadTimelineList(0, 0, 1, 2, 0), "id"));
        // Threads older than 4, up to ten of them: 3 and then 1.
        assertEquals(List.of("3", "1"), values(net.net_LoadTimelineList(0, 1, 4, 10, 0), "id"));
    }

    @Test
    public void joinsListsAndQuitsMemberships() {
        assertEquals(1, net.net_JoinMember("Go"));
        // The server answers with the board's approval value as the candidate flag, here 1 for Go
        // and 0 for Chess, so alice is only a candidate on Go.
        assertEquals(0, net.net_JoinMember("Chess"));
        assertEquals(List.of("Go", "Chess"), values(net.net_LoadMember("alice", 0, 10), "board_id"));
        assertEquals(0, net.net_QuitMember("Go"));
        // Quitting drops only that board's membership.
        assertEquals(List.of("Chess"), values(net.net_LoadMember("alice", 0, 10), "board_id"));
    }

    @Test
    public void queriesAUserWithoutTheirPassword() {
        JSONObject bob = net.net_QueryUser("bob");
        assertEquals("Bob", bob.optString("nick"));
        assertFalse(bob.has("password"));
    }

    @Test
    public void friendsMoveTheTimeStamp() {
        net.net_AddUserFriend("bob");
        net.net_AddUserFriend("carol");
        long added = net.net_LoadUserFriendsTS("alice");
        net.net_DelUserFriend("bob");
        assertEquals(List.of("carol"), values(net.net_LoadUserAllFriends("alice"), "id"));
        // Each change sets the stamp at least one past the last, so it grows even when both
        // changes fall in the same millisecond.
        assertTrue(net.net_LoadUserFriendsTS("alice") > added);
    }

    @Test
    public void uploadsAnAvatar() throws Exception {
        File face = File.createTempFile("face", ".png");
        face.deleteOnExit();
        Files.write(face.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff});
        // face_size is the byte count of the uploaded file, six here.
        assertEquals(6, net.net_modifyFace(face.getPath()).optInt("face_size"));
        assertEquals("face/alice", net.net_QueryUser("alice").optString("face_url"));
        assertNull(net.net_modifyFace(face.getPath() + ".missing"));
        // A path with no file behind it gives null, with net_error -1.
        assertEquals(-1, net.net_error);
    }
}
