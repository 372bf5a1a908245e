/*
 * The live SDK configuration parsed from the server's JSON: whether Android shows the float ball,
 * which menu items appear, unread counts behind the red dots, the refresh wait, and the link each
 * item opens, each with an inApp flag.
 */
package com.bravivio.androidsdk.dataclasses;

public class GetSdkConfigsResult {
    public ShowSdkBtn showSdkBtn;
    /** Menu items shown (1) or not: 0 support, 1 account, 2 credit, 3 chat, 4 APK, 5 notice. */
    public int[] isShow;
    /** Unread counts. */
    public int chatMessage;
    public int noticeMessage;
    /** Seconds until the next config refresh. */
    public int chatSleep;
    public CustomerService customerService;
    public Link chatLinks;
    public Link apkDownload;
    public Link noticeLinks;

    public static class ShowSdkBtn {
        public boolean android;
    }

    public static class CustomerService {
        /** 1 opens the support page, 2 the second one. */
        public int customerType;
        public boolean inApp;
    }

    public static class Link {
        public String url;
        public boolean inApp;
    }
}
