package com.util;

public class JniCurl {

    public native String curlget(String url, String crt);
    public native String curlpost(String url, String data, String crt);

    //call class and load jni so library
    static {
        System.loadLibrary("jni_curl");
    }

}
