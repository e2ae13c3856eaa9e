// Stand-in for the log utility of an outside SDK, which the host application provides.
package com.og.unite.common;

public class OGSdkLogUtil {
    public static void d(String tag, String msg) {
        System.err.println("D/" + tag + ": " + msg);
    }
}
