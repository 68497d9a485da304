package net.vallanex.libSMTH;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.BoardServer;

/** Starts the stand-in server with fresh state before each test and gives a connection. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardTestCase {
    protected SMTHURLConnection net;

    @Before
    public void startServer() throws Exception {
        BoardServer.start();
        net = new SMTHURLConnection();
        net.init_smth(null);
    }

    protected void signIn(String user) {
        assertEquals(1, net.net_LoginBBS(user, user + "-pw"));
    }

    /** The values of key in each item, as text. */
    protected static List<String> values(JSONArray items, String key) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) values.add(items.optJSONObject(i).optString(key));
        return values;
    }
}
