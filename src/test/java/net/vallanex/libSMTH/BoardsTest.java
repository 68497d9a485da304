/*
 * Checks browsing, reading, searching and posting on boards as alice, against data seeded afresh
 * before each test, so posts made in one test are gone in the next. The expected lists fix order
 * as well as content: threads come newest first, and a thread's articles come oldest first unless
 * asked otherwise.
 */
package net.vallanex.libSMTH;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class BoardsTest extends BoardTestCase {
    @Before
    public void signInAsAlice() {
        signIn("alice");
    }

    @Test
    public void browsesSectionsAndBoards() {
        assertEquals(List.of("Site", "Games"), values(net.net_LoadSection(), "name"));
        assertEquals(List.of("Chess", "Table"), values(net.net_ReadSection(1, 0), "id"));
        assertEquals(List.of("Go", "Cards"), values(net.net_LoadBoards(1), "id"));
        assertEquals(List.of("Table", "Cards"), values(net.net_QueryBoard("games"), "id"));
    }

    @Test
    public void listsThreadsNewestFirstAndCounts() {
        assertEquals(2, net.net_GetThreadCnt("Test"));
        assertEquals(3, net.net_GetArticleCnt("Test"));
        assertEquals(List.of("3", "1"), values(net.net_LoadThreadList("Test", 0, 10, 0), "id"));
        // Starting from 1 skips the newest thread, 3, which leaves only 1.
        assertEquals(List.of("1"), values(net.net_LoadThreadList("Test", 1, 10, 0), "id"));
    }

    @Test
    public void readsAThreadInEitherOrderAndAnArticle() {
        assertEquals(List.of("4", "5"), values(net.net_GetThread("Chess", 4, 0, 2, 0), "id"));
        // The thread has three articles although the page before held only two, so the count is
        // the thread's and not the page's.
        assertEquals(3, net.net_GetLastThreadCnt());
        assertEquals(List.of("6", "5", "4"), values(net.net_GetThread("Chess", 4, 0, 10, 1), "id"));
        assertEquals("alice", net.net_GetArticle("Chess", 5).optString("author"));
    }

    @Test
    public void searchesByTitleAndByAuthor() {
        assertEquals(List.of("6", "5", "4"), values(net.net_SearchArticle("Chess", "Openings", "bob", 0, 10), "id"));
        // Article 5 is alice's, so the search above went by the title, not by bob; with an empty
        // title the search goes by author instead.
        assertEquals(List.of("3", "2"), values(net.net_SearchArticle("Test", "", "carol", 0, 10), "id"));
    }

    @Test
    public void postsAndReplies() {
        long id = net.net_PostArticle("Test", "Plans", "Who plays tonight?");
        long reply = net.net_ReplyArticle("Test", id, "Re: Plans", "Me");
        JSONArray thread = net.net_GetThread("Test", id, 0, 10, 0);
        assertEquals(List.of(String.valueOf(id), String.valueOf(reply)), values(thread, "id"));
        assertEquals(List.of("alice", "alice"), values(thread, "author"));
    }

    @Test
    public void crossPostsAsANewThread() {
        net.net_CrossArticle("Test", 3, "Chess");
        JSONArray threads = net.net_LoadThreadList("Chess", 0, 10, 0);
        assertEquals(List.of("Rules", "Openings"), values(threads, "subject"));
        // The copy is a new thread by whoever crosses it rather than by the original author, and
        // as the newest thread it is listed first.
        assertEquals("alice", threads.optJSONObject(0).optString("author"));
    }

    @Test
    public void hotThreadsHaveMostRepliesFirst() {
        // Thread 4 has two replies, 5 and 6. Threads rank by replies, and ties keep newest first,
        // so 7 has fewer.
        assertEquals(List.of("4", "7"), values(net.net_LoadSectionHot(1), "id"));
    }
}
