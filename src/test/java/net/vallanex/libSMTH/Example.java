/*
 * Runs the library end to end as an app would: sign in, read the newest version, the sections and
 * the threads, start a thread and reply to it, then sign out. It prints each result and asserts
 * nothing, so it shows the order of the calls rather than checking them.
 */
package net.vallanex.libSMTH;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.BoardServer;

/** The library as an app uses it, against the stand-in server: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        BoardServer.start();
        SMTHURLConnection net = new SMTHURLConnection();
        net.init_smth(null);

        System.out.println("sign in as alice: " + net.net_LoginBBS("alice", "alice-pw"));
        JSONObject version = net.net_GetVersion();
        System.out.println("newest app version: " + version.getString("version_name"));
        System.out.println("sections: " + net.net_LoadSection());
        System.out.println("threads on Test: " + net.net_LoadThreadList("Test", 0, 20, 0));
        long id = net.net_PostArticle("Test", "Tonight", "Who is in for a game?");
        net.net_ReplyArticle("Test", id, "Re: Tonight", "Count me in.");
        System.out.println("the new thread: " + net.net_GetThread("Test", id, 0, 20, 0));
        net.net_LogoutBBS();
    }
}
