/*
 * Uses reflection into hidden platform classes to find the socket behind an HttpURLConnection and
 * the local addresses of a network type. It compares them to tell whether a connection leaves from
 * a mobile-network address. Each step logs and returns null when something is missing or any
 * reflective step throws, so callers see null or false instead of an exception. The address
 * lookups run only when sdkSupported holds.
 */
package com.raldator.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public class NetDebugUtils {
    /**
     * True on API level 14 or newer. isConnectionOnLocalAddress and getNetworkLocalAddresses both
     * return early without it.
     */
    public static final boolean sdkSupported = Build.VERSION.SDK_INT >= 14;

    public static Socket getSocketFromHttpUrlConnection(HttpURLConnection connection) {
        Socket ret = null;
        try {
            final String M = "NetDebugUtils::getSocketFromHttpUrlConnection: ";
            if (null == connection) {
                TLALogger.debug(M + "no connection");
            } else {
                // All four classes are loaded up front. If any is absent, the
                // ClassNotFoundException lands in the catch below and the result is null.
                Class<?> clazzHttpURLConnectionImpl = Class.forName("libcore.net.http.HttpURLConnectionImpl");
                Class<?> clazzHttpsURLConnectionImpl = Class.forName("libcore.net.http.HttpsURLConnectionImpl");
                Class<?> clazzHttpEngine = Class.forName("libcore.net.http.HttpEngine");
                Class<?> clazzHttpConnection = Class.forName("libcore.net.http.HttpConnection");

                // Looked up on the plain implementation only. The HTTPS branch reads it from the
                // plain object held in the wrapper's delegate field.
                Field fieldHttpEngine = clazzHttpURLConnectionImpl.getDeclaredField("httpEngine");
                fieldHttpEngine.setAccessible(true);

                Object httpEngine = null;
                if (clazzHttpURLConnectionImpl.isInstance(connection)) {
                    httpEngine = fieldHttpEngine.get(connection);
                } else if (clazzHttpsURLConnectionImpl.isInstance(connection)) {
                    Field fieldDelegate = clazzHttpsURLConnectionImpl.getDeclaredField("delegate");
                    fieldDelegate.setAccessible(true);

                    Object o = fieldDelegate.get(connection);
                    httpEngine = fieldHttpEngine.get(o);
                } else {
                    TLALogger.debug(M + "unsupported connection class: " + connection.getClass());
                    // Returns directly after logging, so ret is never set for other connection
                    // classes.
                    return null;
                }
                if (null == httpEngine) {
                    TLALogger.debug(M + "no engine found");
                } else {
                    Field fieldConnection = clazzHttpEngine.getDeclaredField("connection");
                    fieldConnection.setAccessible(true);

                    Object workConnection = fieldConnection.get(httpEngine);
                    if (null == workConnection) {
                        TLALogger.debug(M + "no work connection found");
                    } else {
                        // The chain runs connection, then engine, then engine's connection, then
                        // socket. A null at any link is logged and leaves ret null.
                        Field fieldSocket = clazzHttpConnection.getDeclaredField("socket");
                        fieldSocket.setAccessible(true);

                        ret = (Socket) fieldSocket.get(workConnection);
                        if (null == ret) {
                            TLALogger.debug(M + "no socket found found");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Covers missing fields, wrong casts and access failures alike, and the result stays
            // null.
            TLALogger.error("NetDebugUtils::getSocketFromHttpUrlConnection: failed", e);
        }
        return ret;
    }


    @SuppressWarnings("unchecked")
    public static ArrayList<InetAddress> getNetworkLocalAddresses(Context context, int networkType) {
        ArrayList<InetAddress> result = null;
        try {
            if (!sdkSupported) {
                TLALogger.debug("NetDebugUtils::getNetworkLocalAddresses: not allowed");
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Calls the hidden getLinkProperties(int), passing the network type constant
                // unchanged.
                Method methodGetLinkProperties = ConnectivityManager.class.getDeclaredMethod("getLinkProperties", new Class[]{int.class});

                Object linkProps = methodGetLinkProperties.invoke(connectivityManager, networkType);
                if (null != linkProps) {
                    Class<?> clazzLinkProperties = Class.forName("android.net.LinkProperties");
                    Class<?> clazzLinkAddress = Class.forName("android.net.LinkAddress");
                    Field fieldLinkAddresses = clazzLinkProperties.getDeclaredField("mLinkAddresses");
                    fieldLinkAddresses.setAccessible(true);
                    // The private list of LinkAddress objects. A missing field or a different type
                    // throws into the catch below.
                    ArrayList<Object> linkAdresses = (ArrayList<Object>) fieldLinkAddresses.get(linkProps);

                    if (!CommonUtils.isEmpty(linkAdresses)) {
                        Field fieldAddress = clazzLinkAddress.getDeclaredField("address");
                        fieldAddress.setAccessible(true);

                        // The list is created lazily, so the result is null rather than empty when
                        // there are no link addresses.
                        for (Object o : linkAdresses) {
                            InetAddress addr = (InetAddress) fieldAddress.get(o);
                            if (null == result) {
                                result = new ArrayList<InetAddress>();
                            }
                            result.add(addr);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            TLALogger.error("NetDebugUtils::getNetworkLocalAddresses: failed", e);
        }
        return result;
    }

    /**
     * True only when the connection's socket is bound to one of the mobile network's link
     * addresses. A socket bound to any other local address gives false.
     */
    public static boolean isConnectionOnLocalAddress(Context context, HttpURLConnection connection) {
        boolean result = false;
        // On API levels below 14, no reflection is tried and the result is false.
        if (!sdkSupported) {
            // do nothing
        } else {
            Socket socket = getSocketFromHttpUrlConnection(connection);
            if (null == socket) {
                // do nothing
            } else {
                InetAddress socketLocalAddress = socket.getLocalAddress();
                // Only TYPE_MOBILE is checked, so a socket bound to an address of any other
                // network type is reported as false.
                ArrayList<InetAddress> localAddresses = getNetworkLocalAddresses(context, ConnectivityManager.TYPE_MOBILE);
                if (!CommonUtils.isEmpty(localAddresses)) {
                    for (InetAddress allowedAddress : localAddresses) {
                        // InetAddress.equals compares the raw address bytes, so host names play no
                        // part in the match.
                        if (socketLocalAddress.equals(allowedAddress)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
