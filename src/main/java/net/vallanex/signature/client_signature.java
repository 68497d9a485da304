package net.vallanex.signature;

/**
 * The credentials that the board issues to an app: client secret, client id and the key that
 * signs every query. They are settings (system properties), never written into the code.
 */
public class client_signature {
    public static String get_secret()
    {
        return System.getProperty("smth.client_secret");
    }

    public static String get_userid()
    {
        return System.getProperty("smth.client_id");
    }

    public static String get_signature()
    {
        return System.getProperty("smth.client_signature");
    }
}
