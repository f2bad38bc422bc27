/*
 * Sends form-style HTTP GET or POST requests through Apache HttpClient and returns either the raw
 * response or its body as a string. The string methods call the matching response method, skip the
 * body on a 401, gunzip it when Content-Encoding lists gzip, and otherwise read it as UTF-8. Each
 * request builds its own DefaultHttpClient with the given timeouts, so calls share no client or
 * connection state. On a non-Wi-Fi network that has a system default proxy host, the request goes
 * through that proxy. The UTF8 variants differ only in adding an explicit form Content-Type header
 * with charset UTF-8 on POST.
 */
package com.galvonex.qinzaina.http;

import android.content.Context;
import android.net.Proxy;

import com.galvonex.qinzaina.tools.Log;
import com.galvonex.qinzaina.tools.MultiMemberGZIPInputStream;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MyHttpHelper {

    private static final String TAG = "MyHttpHelper";
    /**
     * Request type codes that the request builders compare against; any other value leaves the
     * request null when execute is reached.
     */
    public static final int HTTP_POST = 0x0000;
    public static final int HTTP_GET = 0x0001;
    /**
     * Default timeouts in milliseconds for the overloads that take none: 30 s to connect and 40 s
     * to wait for data.
     */
    private static final int mTimeoutConnection = 30000;
    private static final int mTimeoutSocket = 40000;

    /**
     * Uses the default 30000 ms connect and 40000 ms socket timeouts; the six-argument overload
     * does the work.
     */
    public static String doRequestForString(Context ctx, String url,
                                            int requestType, HashMap<String, String> hashMap) {
        return doRequestForString(ctx, url, requestType, hashMap,
                mTimeoutConnection, mTimeoutSocket);
    }

    /**
     * Same defaults as above, routed to the UTF8 request builder.
     */
    public static String doRequestForStringUTF8(Context ctx, String url,
                                                int requestType, HashMap<String, String> hashMap) {
        return doRequestForStringUTF8(ctx, url, requestType, hashMap,
                mTimeoutConnection, mTimeoutSocket);
    }

    /**
     * Returns the response body as a string, or an empty string when the status is 401, the
     * response has no entity, or a step throws. Parse and I/O errors are logged by message only,
     * and any other exception is swallowed without a trace.
     */
    public static String doRequestForString(Context ctx, String url,
                                            int requestType, HashMap<String, String> hashMap, int connectTimeout,
                                            int soTimeout) {
        Log.d(TAG, url);
        if (hashMap != null && hashMap.size() > 0) {
            Iterator it = hashMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> entry = (Entry<String, String>) it.next();
                // Only the parameter names are logged; values may hold tokens
                Log.d(TAG, entry.getKey());
            }
        }
        // Starts empty so the failure paths return an empty string rather than null.
        String jsonString = "";
        HttpEntity entity = null;
        try {
            // doRequestForEntity returns null on a network or build failure; getStatusLine then
            // throws, the last catch swallows it, and the result stays empty.
            HttpResponse rp = doRequestForEntity(ctx, url, requestType,
                    hashMap, connectTimeout, soTimeout);
            // 当状态码不为401时解析数据
            if (rp.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
                // On a 401 the entity stays null, so the code below logs entity=null and the empty
                // string is returned.
                entity = rp.getEntity();
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs) {
                        // Only a gzip element triggers decompression; other encodings fall through
                        // to the plain read below. For example, Content-Encoding "deflate, gzip"
                        // has two elements and the second one matches.
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            MultiMemberGZIPInputStream gzin = new MultiMemberGZIPInputStream(
                                    entity.getContent());
                            // Copies the decompressed stream into memory in chunks of up to 1024
                            // bytes until read returns -1.
                            int readByte = 0;
                            byte[] buffer = new byte[1024];
                            ByteArrayOutputStream bops = new ByteArrayOutputStream();
                            while ((readByte = gzin.read(buffer, 0,
                                    buffer.length)) != -1) {
                                bops.write(buffer, 0, readByte);
                            }
                            byte[] b = bops.toByteArray();

                            // Decoded with the platform default charset rather than the explicit
                            // UTF-8 used for uncompressed bodies, and returned at once without
                            // being logged.
                            jsonString = new String(b);
                            return jsonString;
                        }
                    }
                }
            }
            if (entity != null) {
                // EntityUtils reads the whole entity; UTF-8 applies only when the response's
                // Content-Type names no charset.
                jsonString = EntityUtils.toString(entity, "UTF-8");
                Log.d(TAG, jsonString);
            } else {
                Log.d(TAG, "entity=null");
            }
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } catch (Exception e) {

        }
        // Reached after the plain read, or after a caught exception with whatever jsonString held
        // by then, usually the empty string.
        return jsonString;
    }

    /**
     * Same flow as doRequestForString, but sends through doRequestForEntityUTF8 and prints stack
     * traces for parse and I/O errors instead of logging their messages.
     */
    public static String doRequestForStringUTF8(Context ctx, String url,
                                                int requestType, HashMap<String, String> hashMap, int connectTimeout,
                                                int soTimeout) {
        Log.d(TAG, url);
        if (hashMap != null && hashMap.size() > 0) {
            Iterator it = hashMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> entry = (Entry<String, String>) it.next();
                // Only the parameter names are logged; values may hold tokens
                Log.d(TAG, entry.getKey());
            }
        }
        String jsonString = "";
        HttpEntity entity = null;
        try {
            // A null response here throws on getStatusLine and ends in the silent catch, so the
            // method returns the empty string.
            HttpResponse rp = doRequestForEntityUTF8(ctx, url, requestType,
                    hashMap, connectTimeout, soTimeout);
            // 当状态码不为401时解析数据
            if (rp.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
                entity = rp.getEntity();
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            MultiMemberGZIPInputStream gzin = new MultiMemberGZIPInputStream(
                                    entity.getContent());
                            int readByte = 0;
                            byte[] buffer = new byte[1024];
                            ByteArrayOutputStream bops = new ByteArrayOutputStream();
                            while ((readByte = gzin.read(buffer, 0,
                                    buffer.length)) != -1) {
                                bops.write(buffer, 0, readByte);
                            }
                            byte[] b = bops.toByteArray();

                            jsonString = new String(b);
                            return jsonString;
                        }
                    }
                }
            }
            if (entity != null) {
                jsonString = EntityUtils.toString(entity, "UTF-8");
                Log.d(TAG, jsonString);
            } else {
                Log.d(TAG, "entity=null");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return jsonString;
    }

    /**
     * Get任务请求方式:HTTP_GET,Post任务请求方式:HTTP_POST
     *
     * @param url
     * @param taskRequestType
     * @return
     */
    public static HttpEntity doRequestForEntity(Context ctx, String url,
                                                int taskRequestType, HashMap<String, String> hashMap) {
        // Returns the entity only for a non-null, non-401 response; a failed request and a 401
        // both give null, so callers cannot tell them apart.
        HttpResponse rp = doRequestForEntity(ctx, url, taskRequestType,
                hashMap, mTimeoutConnection, mTimeoutSocket);
        // 当状态码不为401时解析数据
        if (rp != null && rp.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
            return rp.getEntity();
        }
        return null;
    }

    /**
     * Get任务请示方式:HTTP_GET,Post任务请求方式:HTTP_POST
     *
     * @param url
     * @param taskRequestType
     * @return
     */
    public static HttpResponse doRequestForEntityUTF8(Context ctx, String url,
                                                      int taskRequestType, HashMap<String, String> hashMap,
                                                      int connectTimeout, int soTimeout) {
        // Returns the executed response unread, or null if building or sending the request throws.
        try {
            HttpUriRequest method = null;
            // 如果是post请求，则携带hashMap中的参数请求；如果是get，则追加参数到url上
            if (taskRequestType == MyHttpHelper.HTTP_POST) {
                // POST reads the map without a null check, so a null map throws here and the
                // method returns null; an empty map sends an empty form body.
                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> m : hashMap.entrySet()) {
                    postData.add(new BasicNameValuePair(m.getKey(), m
                            .getValue()));
                }
                HttpPost request = new HttpPost(url);
                // Sets the form type with an explicit UTF-8 charset; the other variant adds no
                // such header itself.
                request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // Names and values are URL-encoded as UTF-8 into the request body.
                request.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));

                method = request;
            } else if (taskRequestType == MyHttpHelper.HTTP_GET) {
                // 追加参数
                if (hashMap != null) {
                    for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                        // The first parameter gets "?" unless the URL already has a query; all
                        // later ones get "&". E.g. "/p" with {a=1, b=2} gives "/p?a=1&b=2", in
                        // HashMap iteration order. Names are appended as given, values URL-encoded
                        // as UTF-8.
                        if (!url.contains("?")) {
                            url += "?" + entry.getKey() + "="
                                    + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                        } else {
                            url += "&" + entry.getKey() + "="
                                    + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                        }
                    }
                }
                // A null map sends the URL unchanged.
                method = new HttpGet(url);
            }
            HttpParams params = new BasicHttpParams();
            // 设置一些基本参数
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            // The connection timeout limits the connect phase and the socket timeout limits each
            // wait for data, both in milliseconds.
            HttpConnectionParams.setSoTimeout(params, soTimeout);
            // A new client per call, so these settings and the proxy below apply to this request
            // only.
            DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
            // 是否用wifi网络，true 为用，false 为不用
            if (!UtiNetIO.isNetworkWifi(ctx)
                    && Proxy.getDefaultHost() != null) {
                // 判断非wifi的情况下如果获取到的系统默认代理主机地址为空的情况，则不设置代理
                // 若代理主机地址存在，设置代理
                HttpHost proxy = new HttpHost(Proxy.getDefaultHost(),
                        Proxy.getDefaultPort());
                mHttpClient.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
            // 发送请求
            return mHttpClient.execute(method);
        } catch (Exception e) {
            // Exceptions without a message are not logged; every exception here makes the method
            // return null.
            if (e != null && e.getMessage() != null) {
                Log.d(TAG, e.getMessage());
            }
            return null;
        }
    }

    /**
     * Same as doRequestForEntityUTF8 except that POST carries no explicit Content-Type header; GET
     * parameters are appended the same way, with "?" for the first and "&" after.
     */
    public static HttpResponse doRequestForEntity(Context ctx, String url,
                                                  int taskRequestType, HashMap<String, String> hashMap,
                                                  int connectTimeout, int soTimeout) {
        try {
            HttpUriRequest method = null;
            // 如果是post请求，则携带hashMap中的参数请求；如果是get，则追加参数到url上
            if (taskRequestType == MyHttpHelper.HTTP_POST) {
                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> m : hashMap.entrySet()) {
                    postData.add(new BasicNameValuePair(m.getKey(), m
                            .getValue()));
                }
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
                method = request;
            } else if (taskRequestType == MyHttpHelper.HTTP_GET) {
                // 追加参数
                if (hashMap != null) {
                    for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                        if (!url.contains("?")) {
                            url += "?" + entry.getKey() + "="
                                    + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                        } else {
                            url += "&" + entry.getKey() + "="
                                    + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                        }
                    }
                }
                method = new HttpGet(url);
            }
            HttpParams params = new BasicHttpParams();
            // 设置一些基本参数
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, soTimeout);
            DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
            // 是否用wifi网络，true 为用，false 为不用
            if (!UtiNetIO.isNetworkWifi(ctx)
                    && Proxy.getDefaultHost() != null) {
                // 判断非wifi的情况下如果获取到的系统默认代理主机地址为空的情况，则不设置代理
                // 若代理主机地址存在，设置代理
                HttpHost proxy = new HttpHost(Proxy.getDefaultHost(),
                        Proxy.getDefaultPort());
                mHttpClient.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
            // 发送请求
            return mHttpClient.execute(method);
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                Log.d(TAG, e.getMessage());
            }
            return null;
        }
    }
}
