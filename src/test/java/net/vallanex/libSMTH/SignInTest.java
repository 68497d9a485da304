/*
 * Checks sign-in and how a connection reports failures: wrong passwords, revoked tokens, replies
 * that carry an error or no JSON, an unknown path, cancel and reset, queries waiting at once, and
 * progress messages to a Handler. Some tests add their own contexts to the running server to
 * control the exact reply bodies.
 */
package net.vallanex.libSMTH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stub.BoardServer;

public class SignInTest extends BoardTestCase {
    @Test
    public void signInNeedsTheRightPassword() {
        assertEquals(0, net.net_LoginBBS("alice", "wrong"));
        signIn("alice");
        // With a valid token, a query with no fields of its own still gets a reply.
        assertNotNull(net.net_query("session/revoke_token.json", null));
    }

    @Test
    public void signedOutTokenIsRefused() {
        signIn("alice");
        net.net_LogoutBBS();
        assertNull(net.net_query("session/revoke_token.json", null));
        // The server's error_description is passed through to net_error_desc.
        assertEquals("invalid access_token", net.net_error_desc);
    }

    @Test
    public void versionCheckAnswersTheNewestVersion() throws Exception {
        JSONObject version = net.net_GetVersion();
        assertEquals(3, version.getInt("version_code"));
    }

    @Test
    public void repliesThatAreNoGoodReplyGiveNull() throws Exception {
        HttpServer server = BoardServer.start();
        // Each pair holds a reply body and the net_error expected for it: the error field's own
        // value, -4 for an object without one, and -1 for text that isn't JSON.
        String[][] cases = {{"{\"error\":5}", "5"}, {"{\"result\":1}", "-4"}, {"not json", "-1"}};
        for (String[] c : cases) {
            byte[] body = c[0].getBytes(StandardCharsets.UTF_8);
            // The /raw context is a longer match than the server's own / context, so it answers
            // this path instead.
            server.createContext("/raw", x -> {
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
            });
            assertNull(net.net_query("raw", null));
            assertEquals(Integer.parseInt(c[1]), net.net_error);
            assertNull(net.net_error_desc);
            // The context is removed each round because the JDK server refuses a second context on
            // the same path.
            server.removeContext("/raw");
        }
        assertNull(net.net_query("no/such/endpoint.json", null));
        // A path with no endpoint is answered with 404, which shows as -1.
        assertEquals(-1, net.net_error);
    }

    @Test
    public void twoConnectionsWaitingAtOnceBothGetTheirReplies() throws Exception {
        HttpServer server = BoardServer.start();
        // The first query is answered last, after the second one's reply has woken a waiter.
        long[] delays = {1000, 300};
        JSONObject[] replies = new JSONObject[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            // The reply is written on a thread of its own, so the server's dispatch thread stays
            // free to take the second query meanwhile.
            server.createContext("/slow" + n, x -> new Thread(() -> {
                try {
                    Thread.sleep(delays[n]);
                    byte[] body = "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
                    x.sendResponseHeaders(200, body.length);
                    x.getResponseBody().write(body);
                    x.close();
                } catch (Exception e) {
                }
            }).start());
            SMTHURLConnection connection = new SMTHURLConnection();
            connection.init_smth(null);
            threads[n] = new Thread(() -> replies[n] = connection.net_query("slow" + n, null));
            // Daemon threads and the bounded join keep a query that never returns from hanging the
            // run; the test then fails on a null reply.
            threads[n].setDaemon(true);
            threads[n].start();
            Thread.sleep(200);
        }
        for (Thread thread : threads) thread.join(5000);
        server.removeContext("/slow0");
        server.removeContext("/slow1");
        assertNotNull(replies[0]);
        assertNotNull(replies[1]);
    }

    @Test
    public void cancelRefusesQueriesUntilReset() {
        signIn("alice");
        net.cancel();
        assertNull(net.net_query("session/revoke_token.json", null));
        assertEquals(-1, net.net_error);
        // Only reset_status lets queries through again.
        net.reset_status();
        assertNotNull(net.net_query("session/revoke_token.json", null));
    }

    @Test
    public void handlerHearsProgress() {
        List<Integer> seen = new ArrayList<Integer>();
        net.init_smth(new Handler(Looper.getMainLooper(), m -> seen.add(m.what)));
        net.net_GetVersion();
        assertEquals(80, net.net_progress);
        // The messages wait on the main looper and reach the handler only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SMTHURLConnection.MESSAGE_UI_PROGRESS, SMTHURLConnection.MESSAGE_UI_PROGRESS), seen);
    }
}
