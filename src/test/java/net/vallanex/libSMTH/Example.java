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
        net.net_LogoutBBS();
    }
}
