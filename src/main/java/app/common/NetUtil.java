/*
 * Network helpers: isOnline combines the platform's active-network check with a real ping.
 * postForObject sends a JSON POST through postJson and maps a successful reply onto a given class
 * with Gson. Both block the calling thread while the ping or the request runs.
 */
package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 获取网络状态工具类
 */

public abstract class NetUtil {

    /**
     * 测试当前网络
     *
     * @param context 上下文
     * @return true:是否存在网络
     */
    public static boolean isOnline(Context context) {
        // 获得系统的连接服务ConnectivityManager
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        //获取网络的连接情况
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Only an available active network goes on to the ping; otherwise the result is false
        // without running it.
        if (networkInfo != null && networkInfo.isAvailable()) {
            Runtime mRuntime = Runtime.getRuntime();
            String ip = System.getProperty("netutil.ping.host", "223.5.5.5");  // ping 的地址, overridable for runs
            // Sends 5 echo requests with a 4-second overall deadline.
            String pingCommand = "ping -c " + 5 + " -w " + 4 + " " + ip;
            Process process = null;
            try {
                process = mRuntime.exec(pingCommand);
                // 读取ping的内容
                InputStream input = process.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                StringBuffer stringBuffer = new StringBuffer();
                String content = "";
                // Reading all output before waitFor collects the text checked below and keeps ping
                // from stalling on a full output pipe.
                while ((content = in.readLine()) != null) {
                    stringBuffer.append(content);
                }
                // PING的状态
                int status = process.waitFor();
                // Exit status 0 means online. A non-zero status means offline only if the output
                // reports total packet loss or an unreachable network; any other failure still
                // counts as online.
                if (status == 0) {
                    return true;
                } else if (stringBuffer.indexOf("100% packet loss") != -1 || stringBuffer.indexOf("Network is unreachable") != -1) {
                    return false;
                }
                return true;
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The process is destroyed on every path, and an I/O error or interruption makes
                // the method return false.
                if (process != null) {
                    process.destroy();
                }
                mRuntime.gc();
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the parsed object, or null when the status is not successful or any step throws,
     * logging the message that was sent.
     */
    public static Object postForObject(Class tClass, String url, String message) {
        try {
            Response response = postJson(url, message);
            if (response.isSuccessful()) {
                String responseString = response.body().string();
                return new GsonBuilder().create().fromJson(responseString, tClass);
            }
        } catch (Exception e) {
            AppUtil.logError(net_tag, "request error" + message, e);
        }
        return null;
    }

    public static Response postJson(String url, String message) throws IOException {
        MediaType type = MediaType.parse(APPLICATION_JSON_UTF8);
        RequestBody body = RequestBody.create(type, message);
        Request request = new Request.Builder().url(url).post(body).build();

        // A new client is built for each call with a 5-second read timeout; execute is synchronous
        // and throws IOException on network failure.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.readTimeout(5000, TimeUnit.MILLISECONDS);

        return clientBuilder.build().newCall(request).execute();
    }

    private static final String net_tag = "NetUtil";
    private static final String APPLICATION_JSON_UTF8 = "application/json; charset=utf-8";

}
