/*
 * Checks mail and refers, the notices of mentions (mode 1) and replies (mode 2). Before each test
 * alice mails bob twice, "Lunch" then "Game", so bob's inbox and alice's sent box each begin with
 * those two in that order, and positions count from 0 in that order.
 */
package net.vallanex.libSMTH;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MailTest extends BoardTestCase {
    @Before
    public void aliceMailsBob() {
        signIn("alice");
        net.net_PostMail("bob", "Lunch", "At noon?");
        net.net_PostMail("bob", "Game", "Chess tonight?");
    }

    @Test
    public void sentMailIsReadAndCounted() throws Exception {
        signIn("bob");
        assertEquals(List.of("Lunch", "Game"), values(net.net_LoadMailList(0, 10), "subject"));
        // Reading position 1 marks that mail read, which leaves one of the two new.
        assertEquals("Chess tonight?", net.net_GetMail(1).getString("content"));
        JSONObject count = net.net_GetMailCount();
        assertEquals(2, count.getInt("total_count"));
        assertEquals(1, count.getInt("new_count"));
    }

    @Test
    public void sentBoxKeepsWhatWasSent() throws Exception {
        // Still signed in as alice, so these are her sent mails.
        assertEquals(2, net.net_GetMailCountSent());
        assertEquals(List.of("Game"), values(net.net_LoadMailSentList(1, 10), "subject"));
        assertEquals("bob", net.net_GetMailSent(0).getString("recipient"));
    }

    @Test
    public void replyGoesToTheSender() throws Exception {
        signIn("bob");
        // Replies to position 1, "Game", whose author is alice, so the reply reaches alice and
        // position 0 of her inbox holds it.
        net.net_ReplyMail(1, "Re: Game", "Yes");
        signIn("alice");
        JSONObject reply = net.net_GetMail(0);
        assertEquals("bob", reply.getString("author"));
        assertEquals("Re: Game", reply.getString("subject"));
    }

    @Test
    public void forwardsAMailAndAnArticle() {
        signIn("bob");
        net.net_ForwardMail(0, "carol");
        net.net_ForwardArticle("Chess", 4, "carol");
        signIn("carol");
        assertEquals(List.of("Lunch", "Openings"), values(net.net_LoadMailList(0, 10), "subject"));
        // Both copies name bob, who forwarded them, as author, not the original writers.
        assertEquals(List.of("bob", "bob"), values(net.net_LoadMailList(0, 10), "author"));
    }

    @Test
    public void mentionsAndRepliesMakeRefers() throws Exception {
        net.net_PostArticle("Test", "Hi", "Welcome, @carol and @bob");
        // The author of Test article 1 gets a reply refer, and the post above gave carol and bob a
        // mention refer each.
        net.net_ReplyArticle("Test", 1, "Re: Hello", "Hello bob");
        signIn("bob");
        assertEquals(List.of("Hi"), values(net.net_LoadRefer(1, 0, 10), "subject"));
        assertEquals(List.of("alice"), values(net.net_LoadRefer(2, 0, 10), "user"));
        net.net_SetReferRead(2, 0);
        assertEquals(1, net.net_GetReferCount(2).getInt("total_count"));
        assertEquals(0, net.net_GetReferCount(2).getInt("new_count"));
        // Marking bob's reply refer read leaves his mention refer new.
        assertEquals(1, net.net_GetReferCount(1).getInt("new_count"));
    }
}
