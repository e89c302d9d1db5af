/*
 * Sends blocking multipart POST requests to the app's API and returns the response body as text. A
 * single lazily created instance is configured by init with a Context and a main-thread Handler;
 * init must run before any call that passes a dialog, since that Handler shows and dismisses it.
 * Each request carries the client and target identifiers from Data, the JSON input, and an MD5 of
 * the input text followed by the shared secret. A non-200 status and any exception both end in
 * null.
 */
package com.galvevia.alarmclock.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * 接口请求：同步 POST（在子线程调用），参数签名方式与登录请求相同
 */
public class MyHttpClient {
    private static final String TAG = "MyHttpClient";
    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from each
     * creating one.
     */
    private static MyHttpClient instance;

    private Context context;
    /**
     * 主线程 Handler，用于显示/关闭对话框
     */
    private Handler handler;

    private MyHttpClient() {
    }

    public static synchronized MyHttpClient getInstance() {
        if (instance == null) {
            instance = new MyHttpClient();
        }
        return instance;
    }

    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * @return 返回的内容，失败返回 null
     */
    public String mHttpPost(String url, String tag, JSONObject input) {
        return mHttpPost(url, tag, input, null);
    }

    /**
     * 请求期间显示 dialog
     */
    public String mHttpPost(String url, String tag, JSONObject input, final ProgressDialog dialog) {
        // A null tag falls back to the class tag, so the log calls below always have one.
        if (tag == null) {
            tag = TAG;
        }
        if (dialog != null) {
            // Posted rather than called directly because this method runs on a worker thread, and
            // dialogs may only be touched on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
        // A new client is made for each call, and its connection manager is shut down in finally,
        // so no connections are kept between requests.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            MultipartEntity myEntity = new MultipartEntity();
            myEntity.addPart("api_client", new StringBody(Data.api_client));
            myEntity.addPart("api_target", new StringBody(Data.api_target));
            // The signature hashes the same input text that is sent as api_input with the secret
            // appended, so the server can repeat the hash over identical text.
            myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(input.toString() + Data.api_secret)));
            // Only this part is given UTF-8 explicitly, so Chinese text in the input is sent
            // intact.
            myEntity.addPart("api_input", new StringBody(input.toString(), Charset.forName("utf-8")));
            httpPost.setEntity(myEntity);
            LogUtil.i(tag, url + " api_input:" + input.toString());

            HttpResponse response = httpClient.execute(httpPost);
            // Only HTTP 200 returns a body; any other status is logged and falls through to null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), "utf-8");
                LogUtil.i(tag, url + " result:" + result);
                return result;
            }
            Log.e(tag, url + " status:" + response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            Log.e(tag, url + " failed", e);
        } finally {
            // Runs after the early return too, so a dialog that was shown is always dismissed,
            // whether the call succeeded or failed.
            httpClient.getConnectionManager().shutdown();
            if (dialog != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        }
        return null;
    }
}
