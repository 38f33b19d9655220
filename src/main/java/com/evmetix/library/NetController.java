/*
 * Sends one POST request with a caller-supplied body to the URL given at construction, and returns
 * the reply either as text or as raw bytes with progress reports. Both request methods follow the
 * same steps. They install the platform-default TLS socket factory, open an HTTP or HTTPS
 * connection according to the URL's scheme, write the body, then read the status and the body. The
 * reader, writer and connection are released in finally. callNetRequestPost reports failure only
 * through its return value, while filedownload also sends errors and progress to a CardCallback.
 * The constructor sets the context and url fields once, and nothing shown changes them later.
 */
package com.evmetix.library;

import android.content.Context;
import android.text.TextUtils;

import com.evmetix.library.CardUtils;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * HttpsURLConnection Util
 */
public class NetController
{

    /**
     * Hostname checker that hands each call to the HttpsURLConnection default verifier current at
     * that moment, so it accepts the same hosts the default would.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier()
    {
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private Context context;
    private String url;

    /**
     * Protected, so instances come from the library package or from subclasses. An empty url is
     * not rejected here; it only shows up when a request is sent.
     */
    protected NetController(Context context, String url)
    {
        this.context = context;
        this.url = url;
    }

    /**
     * 使用系统默认的证书验证
     */
    private static void useDefaultTrust()
    {
        // Install a socket factory backed by the platform's trust managers
        try
        {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            // A TLS context initialised with null key and trust managers falls back to the
            // platform's default managers. Setting its factory as the default affects every
            // HttpsURLConnection the process opens afterwards, not only the ones made here.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e)
        {
            // On failure the stack trace is printed and the previous default factory stays in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Returns the response body as one string with line breaks dropped, because readLine strips
     * them: a reply of the lines "a" and "b" gives "ab". After a malformed URL or an I/O failure
     * it logs and returns whatever text had been read, which is "" if nothing was.
     */
    protected String callNetRequestPost(String param)
    {
        // An empty url is only logged here. new URL then throws MalformedURLException, so the
        // method returns "".
        if (TextUtils.isEmpty(url))
        {
            CardUtils.print("ERROR：未初始化环境");
        }
        CardUtils.print("请求参数====" + param);
        CardUtils.print("请求url====" + url);
        BufferedReader read = null;      //读取访问结果
        PrintWriter pw = null;
        HttpURLConnection conn = null;
        String result = "";
        try
        {
            URL requestUrl = new URL(url);
            // Runs on every call before the connection is opened, so an HTTPS connection picks up
            // the platform-default factory.
            useDefaultTrust();
            // The scheme only decides the cast. Both branches end in the shared HttpURLConnection
            // conn, so the setup below is common to both.
            if (requestUrl.getProtocol().toLowerCase().equals("https"))
            {
                HttpsURLConnection https = (HttpsURLConnection) requestUrl.openConnection();
                conn = https;
            } else
            {
                conn = (HttpURLConnection) requestUrl.openConnection();
            }
            conn.setDoOutput(true);     //允许输出
            conn.setDoInput(true);      //允许输入
            conn.setUseCaches(false);   //不使用缓存
            conn.setRequestMethod("POST");    //设置POST方式连接
            // Connecting and reading each wait at most 5000 ms; the read timeout applies to each
            // blocking read, not to the whole body.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();//连接
            //获取URLConnection对象对应的输出流
            pw = new PrintWriter(conn.getOutputStream());
            //发送请求参数
            pw.write(param);
            //flush输出流的缓冲
            pw.flush();

            //根据ResponseCode判断连接是否成功
            int responseCode = conn.getResponseCode();
            // A non-200 status is only logged and the body is still read below. For a status of
            // 400 or more, getInputStream throws IOException, which moves control to the
            // IOException branch.
            if (responseCode != 200)
            {
                CardUtils.print(" Error===" + responseCode);
            } else
            {
                CardUtils.print("Post Success!");
            }
            //定义BufferedReader输入流来读取URL的ResponseData
            read = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String line;
            while ((line = read.readLine()) != null)
            {
                // readLine removes the line terminators, so the lines are joined with nothing
                // between them.
                result += line;
            }
            CardUtils.print("返回数据====" + result);
            // Returning inside try still runs the finally block, which closes the reader and
            // writer and disconnects.
            return result;
        } catch (MalformedURLException e)
        {
            CardUtils.print("MalformedURLException====" + e.toString());
            CardUtils.printException(e);
        } catch (IOException e)
        {
            CardUtils.print("IOException====" + e.toString());
            CardUtils.printException(e);
        } finally
        {
            // Each resource has its own null check because an exception may have left any of them
            // unassigned. A failure closing one does not stop the others from being released.
            if (read != null)
            {
                try
                {
                    read.close();
                } catch (IOException e)
                {
                    CardUtils.printException(e);
                }
            }
            if (pw != null)
            {
                pw.close();
            }
            if (conn != null)
            {
                try
                {
                    conn.disconnect();
                } catch (Exception e)
                {
                    CardUtils.printException(e);
                }
            }
        }
        // Reached only after an exception.
        return result;
    }


    /**
     * Downloads the response body into a byte array sized from the Content-Length header,
     * reporting progress and errors to callback, which must not be null. Returns null when that
     * length is missing or below 1, and after any caught exception.
     */
    protected byte[] filedownload(String param, CardCallback callback)
    {
        // After reporting ERR_PARAMS_EMPTY the method carries on. new URL then throws, so the
        // callback also receives ERR_GATEWAY with "(02)".
        if (TextUtils.isEmpty(url))
        {
            CardUtils.print("ERROR：未初始化环境");
            callback.onError(CloudError.ERR_PARAMS_EMPTY, "未初始化环境(01)");
        }
        CardUtils.print("请求参数====" + param);
        CardUtils.print("请求url====" + url);
        BufferedReader read = null;      //读取访问结果
        PrintWriter pw = null;
        HttpURLConnection conn = null;
        byte[] result = null;
        try
        {
            URL requestUrl = new URL(url);
            useDefaultTrust();
            if (requestUrl.getProtocol().toLowerCase().equals("https"))
            {
                HttpsURLConnection https = (HttpsURLConnection) requestUrl.openConnection();
                conn = https;
            } else
            {
                conn = (HttpURLConnection) requestUrl.openConnection();
            }
            conn.setDoOutput(true);     //允许输出
            conn.setDoInput(true);      //允许输入
            conn.setUseCaches(false);   //不使用缓存
            conn.setRequestMethod("POST");    //设置POST方式连接
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();//连接
            //获取URLConnection对象对应的输出流
            pw = new PrintWriter(conn.getOutputStream());
            //发送请求参数
            pw.write(param);
            //flush输出流的缓冲
            pw.flush();

            //根据ResponseCode判断连接是否成功
            int responseCode = conn.getResponseCode();
            // A non-200 status reports ERR_PARAMS_EMPTY but does not stop the method. For a status
            // of 400 or more, getInputStream then throws and the callback also receives
            // ERR_GATEWAY with "(03)".
            if (responseCode != 200)
            {
                CardUtils.print(" Error===" + responseCode);
                callback.onError(CloudError.ERR_PARAMS_EMPTY, "未初始化环境(04)");
            } else
            {
                CardUtils.print("Post Success!");
            }
            //读取URL返回的字节数据
            BufferedInputStream br = new BufferedInputStream(conn.getInputStream());
            // getContentLength gives -1 when the header is absent. That value, or 0, returns null
            // without any onError call.
            int totalLen = conn.getContentLength();
            CardUtils.print("API totalLen===" + totalLen);
            if (totalLen < 1)
            {
                return null;
            }
            int cur = 0;
            result = new byte[totalLen];
            int i = 0;
            // Reads one byte at a time and reports progress before each increment, so with
            // totalLen 4 the callback sees 0, 0.25, 0.5 and 0.75.
            while ((i = br.read()) != -1)
            {
                result[cur] = (byte) i;
                float proc = (float) cur / totalLen;
                callback.onProcess(proc, "正在下载卡数据");
                cur++;
            }
            // This final report passes 100, a different scale from the fractions between 0 and 1
            // sent inside the loop.
            callback.onProcess(100, "正在下载卡数据");
            return result;
        } catch (MalformedURLException e)
        {
            CardUtils.print("MalformedURLException====" + e.toString());
            CardUtils.printException(e);
            // Both failure kinds map to ERR_GATEWAY; the suffixes (02) and (03) tell the
            // malformed-URL case from the I/O case in the message.
            callback.onError(CloudError.ERR_GATEWAY, "未初始化环境(02)");
        } catch (IOException e)
        {
            CardUtils.print("IOException====" + e.toString());
            CardUtils.printException(e);
            callback.onError(CloudError.ERR_GATEWAY, "未初始化环境(03)");
        } finally
        {
            if (read != null)
            {
                try
                {
                    read.close();
                } catch (IOException e)
                {
                    CardUtils.printException(e);
                }
            }
            if (pw != null)
            {
                pw.close();
            }
            if (conn != null)
            {
                try
                {
                    conn.disconnect();
                } catch (Exception e)
                {
                    CardUtils.printException(e);
                }
            }
        }
        // Reached only after an exception has been reported to the callback.
        return null;
    }
}
