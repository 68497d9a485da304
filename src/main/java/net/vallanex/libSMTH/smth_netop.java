package net.vallanex.libSMTH;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * State shared by every SMTHURLConnection: the access token that login stores and every later
 * query sends, and the signature over a query's fields.
 */
public class smth_netop {
    private static final int LIB_VERSION = 1;
    private static final smth_netop instance = new smth_netop();

    // Empty until login, so a query before it still posts the token field that it signs.
    private String access_token = "";

    public static smth_netop getInstance()
    {
        return instance;
    }

    public static int api_get_version()
    {
        return LIB_VERSION;
    }

    public String apiGetAccessToken()
    {
        return access_token;
    }

    public void apiSetAccessToken(String token)
    {
        access_token = token;
    }

    /**
     * MD5, in hex, of the fields sorted by name as name=value joined with '&', followed by the
     * key, so the fields' order does not matter.
     */
    public static String apiGenerateSignature(List<NameValuePair> param, String key)
    {
        List<NameValuePair> fields = new ArrayList<NameValuePair>(param);
        fields.sort(Comparator.comparing(NameValuePair::getName));
        StringBuilder text = new StringBuilder();
        for (NameValuePair field : fields) {
            text.append(text.length() == 0 ? "" : "&").append(field.getName()).append('=').append(field.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((text + key).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
