/*
 * Wraps a forum's HTTP JSON API as blocking calls: each public net_ method builds a list of form
 * fields, hands it to net_query or net_query_with_file, and unpacks one key of the reply.
 * net_query_with_file adds the stored access token from smth_netop and a signature over the
 * fields. It posts on a new thread through one static AsyncHttpClient and waits on that client
 * object until a response callback sets net_done. Results come back as return values, while
 * failure detail stays in the public net_error and net_error_desc, and net_progress is announced
 * to the Handler given to init_smth. init_smth must run before any query, and reset_status clears
 * a cancel and the one-shot flags between operations.
 */
package net.vallanex.libSMTH;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.vallanex.signature.client_signature;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMTHURLConnection {
    private static final boolean DEBUG_EN = false;

    /**
     * Read once when the class loads. CLIENT_SECRET and CLIENT_USERID go out as fields of the
     * login and version-check requests, and CLIENT_SIGNATURE is the key passed to
     * apiGenerateSignature for every signed request.
     */
    private static final String CLIENT_SECRET = client_signature.get_secret();
    private static final String CLIENT_USERID = client_signature.get_userid();
    private static final String CLIENT_SIGNATURE = client_signature.get_signature();

    /**
     * Last stage set by update_progress: 10 once the request thread starts and 80 after the reply
     * arrives; reset_status puts it back to 0. The posted Message carries no value, so receivers
     * read this field.
     */
    public int      net_progress;

    /**
     * 0 after success or an unchecked query, -1 for cancel or no usable reply, -4 when the
     * reply has no integer "error" field, and the server's own nonzero "error" code otherwise.
     * The callers below set -10 when an expected key is missing.
     */
    public int      net_error;
    /**
     * Cleared at the start of each query and set only from a reply's error_description when its
     * error code is nonzero.
     */
    public String   net_error_desc;
    /**
     * Set by cancel and cleared only by reset_status; while it is set, every query returns null
     * with net_error -1, checked both before sending and after the reply.
     */
    private boolean net_usercancel;

    /**
     * One-shot: when true, the next query sends no access_token or signature of its own and then
     * clears the flag; net_LoginBBS sets it because it signs its own fields.
     */
    private boolean  net_notoken_nosig;
    /**
     * Nonzero makes the next reply that arrives be returned without its error field being checked.
     * It is cleared only on that path or by reset_status, so a query that gets no usable reply
     * leaves it set for the following one.
     */
    private int        net_nocheckerror;
    /**
     * Written by the HTTP callback and read by the waiting caller once net_done is true; null
     * means HTTP failure, a body that is not a JSON object, or no answer yet.
     */
    private JSONObject net_responseData;

    /**
     * Count taken from the last net_GetThread reply, kept between calls and returned by
     * net_GetLastThreadCnt.
     */
    private long last_thread_cnt;

    /**
     * Shared by every instance: all requests go through this one client, and it is also the
     * monitor callers wait on, so a notifyAll from one request wakes waiters of other instances,
     * which then recheck their own net_done.
     */
    private static AsyncHttpClient    net_connection = new AsyncHttpClient();

    /**
     * Set to false before each request and to true by either callback; the wait loop runs until it
     * is true.
     */
    private boolean     net_done;
    /**
     * Held in fields rather than locals so the anonymous Runnable can read them; a second query
     * started on the same instance would replace them.
     */
    private String      a_strURL;
    private RequestParams a_dicPara;

    /**
     * Value of Message.what posted by update_progress.
     */
    public static final int MESSAGE_UI_PROGRESS = 5001;
    private Handler         m_handler;
    private smth_netop smthapi;

    /**
     * Must run before any query, because smthapi, which supplies the access token, is only set
     * here. It clears the no-token flag but leaves the other flags to reset_status.
     */
    public void init_smth(Handler _handler)
    {
        net_notoken_nosig = false;
        m_handler = _handler;
        smthapi = smth_netop.getInstance();
    }

    /**
     * Call before a new operation to undo a cancel; it leaves net_error_desc and last_thread_cnt
     * untouched.
     */
    public void reset_status()
    {
        net_usercancel    = false;
        net_progress      = 0;
        net_notoken_nosig = false;
        net_nocheckerror  = 0;
        net_error         = 0;
    }

    /**
     * Stores the value first and then posts an empty message of type MESSAGE_UI_PROGRESS, so the
     * receiver reads the stage from net_progress; with no Handler it only stores it.
     */
    private void update_progress(int progress)
    {
        net_progress = progress;
        if(m_handler != null) {
            Message m = new Message();
            m.what = MESSAGE_UI_PROGRESS;

            m_handler.sendMessage(m);
        }
    }

    /**
     * May be called from another thread. It sets the flag and wakes one thread waiting on the
     * shared client, but that waiter keeps looping until its own net_done is set. The cancel
     * therefore takes effect when the reply or failure arrives, turning the result into null with
     * net_error -1.
     */
    public void cancel()
    {
        net_usercancel = true;
        synchronized (net_connection)
        {
            net_connection.notify();
        }
    }

    /**
     * Posts url under smth.urlbase and blocks the calling thread until the HTTP callback fires.
     * Returns the parsed reply only when its "error" field is 0, or unconditionally in unchecked
     * mode; otherwise it returns null. The request state lives in instance fields, so one instance
     * must not run two queries at once.
     */
    private JSONObject net_query_with_file(String url, List<NameValuePair> param, String upload_file, String upload_file_key) {
        // Reset first, since the wait loop below relies on it staying false until this request's
        // callback runs.
        net_done = false;

        //error common define
        // -1  用户取消/无响应, -4 json parser error

        net_error_desc    = null;

        // A pending cancel stops the query before anything is built or sent.
        if(net_usercancel) {
            Log.d("SMTH", "user cancel");
            net_error    = -1;
            return null;
        }

        // The base comes from the smth.urlbase system property or the default and is joined by
        // plain concatenation. It must therefore end in a slash and url must not start with one;
        // board/get_thread.json, for example, is appended directly after the base.
        String urlbase = System.getProperty("smth.urlbase", "https://open.bbs-api.example/");
        a_strURL = urlbase + url;
        a_dicPara  = new RequestParams();

        // Every field goes into the form body, and the list itself is kept for signing below.
        if(param != null) {
            for (NameValuePair nameValuePair : param) {
                a_dicPara.add(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
        else {
            // A null list becomes an empty one so the token can still be added and signed, which
            // net_modifyFace relies on.
            param = new ArrayList<NameValuePair>();
        }

        // Consumes the one-shot flag: this request goes out unsigned and the next one is signed
        // again.
        if(net_notoken_nosig) {
            net_notoken_nosig = false;
        }
        else {
            // The token is appended to the caller's own list before signing, so the signature
            // covers it together with every field, and the list passed in holds one more entry
            // after this call.
            String token = smthapi.apiGetAccessToken();
            //增加 token
            param.add(new BasicNameValuePair("access_token", token));
            // 增加 signature
            String strSignature = smth_netop.apiGenerateSignature(param, CLIENT_SIGNATURE);
            // Both values go into the form body; the signature is never added to param, so it is
            // not part of what it signs.
            a_dicPara.add("access_token", token);
            a_dicPara.add("signature", strSignature);
        }

        // The file makes it a multipart post; the signature above covers the form fields only.
        if(upload_file != null) {
            // Putting a File makes the client send it as a file part under upload_file_key; a path
            // that does not exist fails here with -1 before any network call.
            try {
                a_dicPara.put(upload_file_key, new File(upload_file));
            } catch (FileNotFoundException e) {
                net_error    = -1;
                return null;
            }
        }

        // Cleared before the thread starts, so a failure callback, which never writes it, leaves
        // it null and the result becomes -1.
        net_responseData  = null;
        // The post is started from a new thread while the calling thread blocks below.
        Thread net_thread = new Thread(new Runnable() {
            public void run() {
                // Progress 10 is posted from the new thread before the request is issued.
                update_progress(10);
                net_connection.post(a_strURL, a_dicPara, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                        // Any HTTP failure only ends the wait; net_responseData stays null.
                        Log.d("SMTH", "on failure:" + statusCode + responseBody);

                        // net_done is written before notifyAll inside the lock, so a waiter that
                        // takes the lock afterwards sees true.
                        net_done = true;
                        synchronized (net_connection) {
                            net_connection.notifyAll();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        try {
                            // A body that is not a JSON object is treated as no reply, giving -1
                            // rather than -4.
                            net_responseData = new JSONObject(responseBody);
                        } catch (JSONException e) {
                            net_responseData = null;
                        }

                        net_done = true;
                        synchronized (net_connection) {
                            net_connection.notifyAll();
                        }
                    }
                });
            }
        });

        net_thread.start();


        // block until the async request has finished
        synchronized ( net_connection )
        {
            // The flag and loop cover a callback that fires before this thread reaches wait, as
            // well as stray wakeups, including notifyAll from other instances' requests on the
            // shared client.
            while(!net_done)
            {
                try {
                    // An interrupt is swallowed and the loop waits again, so the caller stays
                    // blocked until a callback runs.
                    net_connection.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        //not for netop progress = 80, just prepare the data for object
        update_progress(80);
        // A cancel that arrived during the wait discards even a good reply.
        if(net_responseData !=null && !net_usercancel) {
             // Unchecked mode consumes its flag and returns the whole reply, whatever its error
             // field holds.
             if(net_nocheckerror != 0) {
                 net_nocheckerror   = 0;
                 net_error          = 0;
                 return net_responseData;
             }
             else {
                 // 0 就是好的
                 int ret;
                 try {
                     // A missing or non-numeric error field means the reply cannot be judged,
                     // giving -4 and null. For example {"error":0,"count":5} passes and is
                     // returned whole.
                     ret = net_responseData.getInt("error");
                 } catch (JSONException e1) {
                     net_error = -4; //json parser error
                     return null;
                 }
                 // For a nonzero server code the reply is dropped and the code kept in net_error.
                 // error_description is kept when present, and net_error_desc stays null otherwise.
                 if(ret != 0) {
                    // Example: {"error":7,"error_description":"x"} returns null with net_error 7
                    // and net_error_desc x; the same reply without the description leaves
                    // net_error_desc null.
                    net_error = ret;
                    try {
                        net_error_desc  = net_responseData.getString("error_description");
                    }catch (JSONException e1) {
                    }
                     return null;
                 }
                 else {
                     net_error = 0;
                     return net_responseData;
                 }
             }
        }
        else {
            // Covers cancel, HTTP failure and an unparsable body alike; none of these sets
            // net_error_desc, which stays null from the start of the query.
            net_error = -1;
            return null;
        }
    }

    /**
     * Plain form post with no file; every request method below except net_modifyFace goes through
     * here.
     */
    public JSONObject net_query(String url, List<NameValuePair> param)
    {
        return net_query_with_file(url, param, null, null);
    }

    /**
     * Returns 1 when the reply carries a non-empty access_token, which is stored in smth_netop for
     * later signed queries, and 0 otherwise. Both one-shot flags are set first: the request sends
     * no stored token and signs its own fields, adding signature after signing. The reply is
     * returned without its error field checked, so success is judged only by the token.
     */
    public int net_LoginBBS(String usr, String pwd) {
         int iRet = 0;

         net_notoken_nosig = true;
         net_nocheckerror  = 1;

         List<NameValuePair> param = new ArrayList<NameValuePair>();
         param.add(new BasicNameValuePair("username", usr));
         param.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
         param.add(new BasicNameValuePair("grant_type", "password"));
         param.add(new BasicNameValuePair("client_id", CLIENT_USERID));
         param.add(new BasicNameValuePair("password", pwd));
         param.add(new BasicNameValuePair("libversion", String.valueOf(smth_netop.api_get_version())));
         param.add(new BasicNameValuePair("libtype", "android"));

         String strSignature = smth_netop.apiGenerateSignature(param, CLIENT_SIGNATURE);
         param.add(new BasicNameValuePair("signature", strSignature));
         JSONObject dict = net_query("oauth2/password", param);
         // Null here means a cancel or no usable reply, with net_error -1.
         if(dict == null) return 0;

         // optString gives an empty string for a missing key, which the length check treats as
         // failure.
         String strToken = dict.optString("access_token");
         if((strToken != null) && (strToken.length() != 0)) {
             Log.d("SMTH", "token received");
             smthapi.apiSetAccessToken(strToken);
             iRet = 1;
         }
         return iRet;
    }

    /* user info */
    public void net_LogoutBBS() {
        // Sends only the stored token and its signature; the outcome is left in net_error and
        // net_error_desc.
        net_query("session/revoke_token.json", null);
    }

    /**
     * Posts to the same path as login, with appversion in place of credentials and without the
     * one-shot flags, so the stored token and a signature are added and the error field is
     * checked. Any null from the query is reported as -10, replacing the -1, -4 or server code it
     * left.
     */
    public JSONObject net_GetVersion()
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("appversion", "androidcheck"));
        param.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
        param.add(new BasicNameValuePair("grant_type", "password"));
        param.add(new BasicNameValuePair("client_id", CLIENT_USERID));


        JSONObject dict = net_query("oauth2/password", param);

        if(dict == null) {
            net_error    = -10;
            return null;
        }

        return dict;
    }


    /**
     * Returns 0 for an empty board, for a reply without count, and for a failed query alike; only
     * net_error tells these apart.
     */
    public long net_GetThreadCnt(String board_id)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));

        JSONObject dict = net_query("board/get_thread.json", param);

        if(dict == null) {
            return 0;
        }

        return dict.optLong("count", 0);
    }

    /**
     * from and size page through the board and brcmode is passed through unchanged; a reply
     * without a threads array sets -10.
     */
    public JSONArray net_LoadThreadList(String board_id, long from, long size, int brcmode)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));
        param.add(new BasicNameValuePair("brcmode", String.valueOf(brcmode)));

        JSONObject dict = net_query("board/load_thread.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayThreads = dict.optJSONArray("threads");
        if (arrayThreads != null) {
            return arrayThreads;
        }

        net_error    = -10;
        return null;
    }

    /**
     * Holds 0 until a net_GetThread call gets a reply.
     */
    public long net_GetLastThreadCnt() {
        return last_thread_cnt;
    }

    /**
     * article_id is sent as thread_id. The count is saved in last_thread_cnt before articles is
     * checked, so it updates even when -10 follows, and it keeps its old value when the query
     * itself fails.
     */
    public JSONArray net_GetThread(String board_id, long article_id, long from, long size, int sort)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));
        param.add(new BasicNameValuePair("sort", String.valueOf(sort)));
        param.add(new BasicNameValuePair("thread_id", String.valueOf(article_id)));

        JSONObject dict = net_query("article/show_thread.json", param);

        if(dict == null) {
            return null;
        }

        last_thread_cnt = dict.optLong("count");

        JSONArray ret = dict.optJSONArray("articles");
        if(ret == null) {
            net_error    = -10;
            return null;
        }

        return ret;
    }


    /**
     * Same pattern as net_GetThreadCnt: 0 on failure or when count is absent.
     */
    public long net_GetArticleCnt(String board_id)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));

        JSONObject dict = net_query("board/get_article.json", param);

        if(dict == null) {
            return 0;
        }

        return dict.optLong("count", 0);
    }

    /**
     * A non-empty title selects title search with field t and ignores user. Otherwise the user
     * search path is used with field u, whatever user holds. Both paths read the threads array and
     * set -10 when it is absent.
     */
    public JSONArray net_SearchArticle(String board_id, String title, String user, long from, long size)
    {
        JSONObject dict;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));

        if(title != null && title.length() > 0) {
            param.add(new BasicNameValuePair("t", title));
            dict = net_query("board/search_article_title.json", param);
        }
        else {
            param.add(new BasicNameValuePair("u", user));
            dict = net_query("board/search_article_user.json", param);
        }

        if(dict == null) {
            return null;
        }

        JSONArray ret = dict.optJSONArray("threads");
        if(ret == null) {
            net_error    = -10;
            return null;
        }

        return ret;
    }

    /**
     * Unwraps the article object, setting -10 when the reply lacks it.
     */
    public JSONObject net_GetArticle(String board_id, long article_id)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("article_id", String.valueOf(article_id)));

        JSONObject dict = net_query("article/show_article.json", param);

        if(dict == null) {
            return null;
        }

        JSONObject ret = dict.optJSONObject("article");
        if(ret == null) {
            net_error    = -10;
            return null;
        }

        return ret;
    }

    /**
     * Returns the new article_id, or 0 on failure or when the reply has none.
     */
    public long net_PostArticle(String board_id, String title, String content)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("subject", title));
        param.add(new BasicNameValuePair("content", content));

        JSONObject dict = net_query("article/post.json", param);

        if(dict == null) {
            return 0;
        }

        return dict.optLong("article_id", 0);
    }

    /**
     * Returns 0 whether the request succeeded or not; callers read net_error, which is 0 only
     * after a checked success.
     */
    public long net_ForwardArticle(String board_id, long article_id, String user)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("article_id", String.valueOf(article_id)));
        param.add(new BasicNameValuePair("target", user));

        JSONObject dict = net_query("article/forward.json", param);

        if(dict == null) {
            return 0;
        }

        return 0;
    }

    /**
     * Like net_ForwardArticle, target names the destination board and the return value is always
     * 0.
     */
    public long net_CrossArticle(String board_id, long article_id, String dest_board)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("article_id", String.valueOf(article_id)));
        param.add(new BasicNameValuePair("target", dest_board));

        JSONObject dict = net_query("article/cross.json", param);

        if(dict == null) {
            return 0;
        }

        return 0;
    }

    /**
     * reply_id names the article being answered; the return follows net_PostArticle, article_id or
     * 0.
     */
    public long net_ReplyArticle(String board_id, long reply_id, String title, String content)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("reply_id", String.valueOf(reply_id)));
        param.add(new BasicNameValuePair("subject", title));
        param.add(new BasicNameValuePair("content", content));

        JSONObject dict = net_query("article/reply.json", param);

        if(dict == null) {
            return 0;
        }

        return dict.optLong("article_id", 0);
    }


    /**
     * All five arguments are sent as decimal strings, with order_thread under the field name
     * order; a reply without threads sets -10.
     */
    public JSONArray net_LoadTimelineList(int friends, int loadold, long oldid, long size, int order_thread)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("friends", String.valueOf(friends)));
        param.add(new BasicNameValuePair("oldid", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));
        param.add(new BasicNameValuePair("loadold", String.valueOf(loadold)));
        param.add(new BasicNameValuePair("order", String.valueOf(order_thread)));

        JSONObject dict = net_query("timeline/boards_threads.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayThreads = dict.optJSONArray("threads");
        if (arrayThreads != null) {
            return arrayThreads;
        }

        net_error    = -10;
        return null;
    }


    /**
     * total_count defaults to 0 when absent, the same value a failed query gives.
     */
    public  int net_GetMailCountSent() {

        JSONObject dict = net_query("mail/count_send.json", null);

        if(dict == null) {
            return 0;
        }

        return dict.optInt("total_count");
    }

    /**
     * Returns the whole reply rather than one key, so callers pick the counts themselves.
     */
    public JSONObject  net_GetMailCount() {

        JSONObject dict = net_query("mail/count.json", null);

        if(dict == null) {
            return null;
        }


        return dict;
    }

    /**
     * Same paging and -10 rule as net_LoadMailList, against the load_send path.
     */
    public JSONArray net_LoadMailSentList(long from, long size) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));

        JSONObject dict = net_query("mail/load_send.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayMails = dict.optJSONArray("mails");
        if (arrayMails != null) {
            return arrayMails;
        }

        net_error    = -10;
        return null;
    }

    /**
     * from and size are sent as decimal strings; a reply without a mails array sets -10.
     */
    public JSONArray net_LoadMailList(long from, long size) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));

        JSONObject dict = net_query("mail/load.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayMails = dict.optJSONArray("mails");
        if (arrayMails != null) {
            return arrayMails;
        }

        net_error    = -10;
        return null;
    }

    /**
     * Looks up one mail by position through the get_send_content path and unwraps its mail object,
     * setting -10 when the object is absent.
     */
    public JSONObject net_GetMailSent(int position) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(position)));

        //get_send_content
        JSONObject dict = net_query("mail/get_send_content.json", param);

        if(dict == null) {
            return null;
        }

        JSONObject ret = dict.optJSONObject("mail");
        if(ret == null) {
            net_error    = -10;
            return null;
        }

        return ret;
    }

    /**
     * Same as net_GetMailSent but against the get_content path.
     */
    public JSONObject net_GetMail(int position) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(position)));

        JSONObject dict = net_query("mail/get_content.json", param);

        if(dict == null) {
            return null;
        }

        JSONObject ret = dict.optJSONObject("mail");
        if(ret == null) {
            net_error    = -10;
            return null;
        }

        return ret;
    }

    /**
     * Always returns 0; the outcome of the reply is only in net_error.
     */
    public int net_ReplyMail(int position, String title, String content) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(position)));
        param.add(new BasicNameValuePair("subject", title));
        param.add(new BasicNameValuePair("content", content));

        //mail/reply.json
        JSONObject dict = net_query("mail/reply.json", param);

        if(dict == null) {
            return 0;
        }

        return 0;
    }

    /**
     * Always returns 0, like net_ReplyMail; target carries the receiver.
     */
    public long net_ForwardMail(int position, String receiver) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(position)));
        param.add(new BasicNameValuePair("target", receiver));

        //mail/forward.json
        JSONObject dict = net_query("mail/forward.json", param);

        if(dict == null) {
            return 0;
        }

        return 0;
    }

    /**
     * Always returns 0; receiver goes out as recipient.
     */
    public int net_PostMail(String receiver, String title, String content) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("recipient", receiver));
        param.add(new BasicNameValuePair("subject", title));
        param.add(new BasicNameValuePair("content", content));

        JSONObject dict = net_query("mail/send.json", param);

        if(dict == null) {
            return 0;
        }

        return 0;
    }

    /**
     * Returns the whole reply for the given mode, or null on failure.
     */
    public JSONObject net_GetReferCount(int mode) {

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("mode", String.valueOf(mode)));

        JSONObject  dict  = net_query("refer/count.json", param);

        if(dict == null) {
            return null;
        }
        return dict;
    }

    /**
     * Pages through refers for the given mode; a reply without a refers array sets -10.
     */
    public JSONArray net_LoadRefer(int mode, long from, long size) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("mode", String.valueOf(mode)));
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));
        JSONObject dict = net_query("refer/load.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayRefers = dict.optJSONArray("refers");
        if (arrayRefers != null) {
            return arrayRefers;
        }

        net_error    = -10;
        return null;
    }

    /**
     * Always returns 0; whether the position was marked is shown only by net_error.
     */
    public int net_SetReferRead(int mode, int position)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("mode", String.valueOf(mode)));
        param.add(new BasicNameValuePair("position", String.valueOf(position)));

        //refer/read.json
        JSONObject dict = net_query("refer/read.json", param);

        if(dict == null) {
            return 0;
        }

        return 0;
    }

    /**
     * Unlike the list loaders that set -10, a missing favorites array returns null with net_error
     * left at 0.
     */
    public JSONArray net_LoadFavorites(long group)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("group_id", String.valueOf(group)));

        JSONObject dict = net_query("profile/load_favorites.json", param);

        if(dict == null) {
            return null;
        }

        return dict.optJSONArray("favorites");
    }

    /**
     * The result is only in net_error, as for net_DelFav.
     */
    public void net_AddFav(String board_id)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));

        net_query("profile/add_favorite_board.json", param);
    }

    public void net_DelFav(String board_id)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));

        net_query("profile/delete_favorite_board.json", param);
    }

    /**
     * A missing list array gives null with net_error left at 0.
     */
    public JSONArray net_LoadBoards(int group)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("group_id", String.valueOf(group)));

        JSONObject dict = net_query("board/load_boards.json", param);

        if(dict == null) {
            return null;
        }

        return dict.optJSONArray("list");
    }

    //board/query.json
    public JSONArray net_QueryBoard(String search)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("query", search));

        // search is sent as the query field; a missing boards array gives null without setting
        // -10.
        JSONObject dict = net_query("board/query.json", param);

        if(dict == null) {
            return null;
        }

        return dict.optJSONArray("boards");
    }

    public JSONArray net_LoadSection()
    {

        // Sends no fields of its own, only the token and signature; a missing sections array gives
        // null with net_error 0.
        JSONObject dict = net_query("board/load_section.json", null);

        if(dict == null) {
            return null;
        }

        return dict.optJSONArray("sections");
    }

    //board/read_section.json
    public JSONArray net_ReadSection(int section, int group)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("section_id", String.valueOf(section)));
        param.add(new BasicNameValuePair("group_id", String.valueOf(group)));

        // A reply without boards sets -10, unlike net_QueryBoard.
        JSONObject dict = net_query("board/read_section.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayBoards = dict.optJSONArray("boards");
        if (arrayBoards != null) {
            return arrayBoards;
        }

        net_error    = -10;
        return null;
    }

    /**
     * set_board is always sent as 1; a missing members array gives null with net_error 0.
     */
    public JSONArray net_LoadMember(String userid, int from, int size)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));
        param.add(new BasicNameValuePair("set_board", String.valueOf(1)));
        param.add(new BasicNameValuePair("user_id", userid));

        JSONObject dict = net_query("member/load_member_boards.json", param);

        if(dict == null) {
            return null;
        }

        return dict.optJSONArray("members");
    }

    //0 正式成员  1 候选 -1失败
    public int net_JoinMember(String  board_id)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));


        JSONObject dict = net_query("member/join.json", param);

        if(dict == null) {
            return -1;
        }

        // A reply without candidate counts as full membership, 0.
        return dict.optInt("candidate", 0);
    }

    //0 OK -1失败
    public int net_QuitMember(String  board_id)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));


        JSONObject dict = net_query("member/quit.json", param);

        if(dict == null) {
            return -1;
        }

        // Any reply that passed the error check counts as success.
        return 0;
    }

    //board/load_hot.json
    public JSONArray net_LoadSectionHot(long section)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("section_id", String.valueOf(section)));

        JSONObject dict = net_query("board/load_hot.json", param);

        if(dict == null) {
            return null;
        }

        // A missing threads array gives null with net_error left at 0.
        return dict.optJSONArray("threads");
    }


    /**
     * Sends only the token and signature; a reply without a guesses array sets -10.
     */
    public JSONArray net_ListGuess()
    {
        JSONObject dict = net_query("guess/allguess.json", null);

        if(dict == null) {
            return null;
        }

        JSONArray arrayGuesses = dict.optJSONArray("guesses");
        if (arrayGuesses != null) {
            return arrayGuesses;
        }

        net_error    = -10;
        return null;
    }

    /**
     * Same pattern as net_ListGuess, reading the matches array.
     */
    public JSONArray net_ListMatch()
    {
        JSONObject dict = net_query("guess/show_allmatch.json", null);

        if(dict == null) {
            return null;
        }

        JSONArray arrayMatches = dict.optJSONArray("matches");
        if (arrayMatches != null) {
            return arrayMatches;
        }

        net_error    = -10;
        return null;
    }

    /**
     * Unwraps the guess object, setting -10 when it is absent.
     */
    public JSONObject net_LoadGuess(int guessid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guessid)));

        JSONObject dict = net_query("guess/show_guess.json", param);

        if(dict == null) {
            return null;
        }

        JSONObject guess = dict.optJSONObject("guess");
        if (guess != null) {
            return guess;
        }

        net_error    = -10;
        return null;
    }

    /**
     * Reads the top array for one guessid, setting -10 when it is absent.
     */
    public JSONArray net_ListGuessTop(int guessid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guessid)));

        JSONObject dict = net_query("guess/guess_top.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayTop = dict.optJSONArray("top");
        if (arrayTop != null) {
            return arrayTop;
        }

        net_error    = -10;
        return null;
    }


    /**
     * Returns -1 only for a failed query; a reply without result yields 0.
     */
    public int net_RegGuess(int guessid, String realname, String phone)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guessid)));
        param.add(new BasicNameValuePair("realname", realname));
        param.add(new BasicNameValuePair("phone", phone));

        JSONObject dict = net_query("guess/reg_guess.json", param);

        if(dict == null) {
            return -1;
        }

        return dict.optInt("result");
    }

    /**
     * Both ids are sent as decimal strings, and the match object is unwrapped or -10 set.
     */
    public JSONObject net_LoadMatch(int guessid, int matchid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guessid)));
        param.add(new BasicNameValuePair("matchid", String.valueOf(matchid)));

        JSONObject dict = net_query("guess/show_match.json", param);

        if(dict == null) {
            return null;
        }

        JSONObject match = dict.optJSONObject("match");
        if (match != null) {
            return match;
        }

        net_error    = -10;
        return null;
    }

    public int net_VoteMatch(int guessid, int matchid, int sel, int money)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guessid)));
        param.add(new BasicNameValuePair("matchid", String.valueOf(matchid)));
        param.add(new BasicNameValuePair("sel", String.valueOf(sel)));
        param.add(new BasicNameValuePair("money", String.valueOf(money)));

        JSONObject dict = net_query("guess/vote.json", param);

        if(dict == null) {
            return -1;
        }

        //<0 error
        int ret = dict.optInt("result", -1);
        // A missing result counts as -1. Any negative result is returned as is with net_error -10,
        // so result -2 returns -2. A failed query also returns -1 with the query's own net_error,
        // so -1 alone does not tell the two cases apart.
        if(ret < 0) {
            net_error    = -10;
            return ret;
        }

        return ret;
    }

    //POST /user/query.json
    public JSONObject net_QueryUser(String userid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", userid));

        // The user object is unwrapped below, with -10 when it is absent.
        JSONObject dict = net_query("user/query.json", param);

        if(dict == null) {
            return null;
        }

        JSONObject user = dict.optJSONObject("user");
        if (user != null) {
            return user;
        }

        net_error    = -10;
        return null;
    }

    //POST /user/load_allfriends.json
    public JSONArray net_LoadUserAllFriends(String userid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", userid));

        // A reply without a friends array sets -10.
        JSONObject dict = net_query("user/load_allfriends.json", param);

        if(dict == null) {
            return null;
        }

        JSONArray arrayFriends = dict.optJSONArray("friends");
        if (arrayFriends != null) {
            return arrayFriends;
        }

        net_error    = -10;
        return null;
    }
    //POST /user/friends_ts.json
    public long net_LoadUserFriendsTS(String userid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", userid));

        JSONObject dict = net_query("user/friends_ts.json", param);

        if(dict == null) {
            return 0;
        }

        // optLong gives 0 when ts is absent, the same value a failed query returns.
        return dict.optLong("ts");
    }
    //POST /profile/add_friend.json
    public int net_AddUserFriend(String userid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", userid));

        JSONObject dict = net_query("profile/add_friend.json", param);

        if(dict == null) {
            return -1;
        }

        // Success here only means the reply's error field was 0.
        return 0;
    }
    //POST /profile/delete_friend.json
    public int net_DelUserFriend(String userid)
    {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", userid));

        JSONObject dict = net_query("profile/delete_friend.json", param);

        if(dict == null) {
            return -1;
        }

        // Same rule as net_AddUserFriend: -1 for any failed query, 0 otherwise.
        return 0;
    }
    //profile/modify_face.json
    public JSONObject net_modifyFace(String face_fname)
    {


        // Passes no fields, so the form holds the token, a signature over the token alone, and the
        // file under key face; a path that does not exist gives null with -1. The updated user
        // object is unwrapped below, with -10 when it is absent.
        JSONObject dict = net_query_with_file("profile/modify_face.json", null, face_fname, "face");

        if(dict == null) {
            return null;
        }

        JSONObject user = dict.optJSONObject("user");
        if (user != null) {
            return user;
        }

        net_error    = -10;
        return null;
    }
}
