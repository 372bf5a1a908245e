/*
 * Resolves the web and API host names for the current Environment and builds page and API URLs
 * from them. getSiteUrl and getApiUrl ask getWebDomain or getApiDomain, which pick one of six
 * getters by env. On first use, each getter shuffles its candidate list and calls getOneOkUrl.
 * getOneOkUrl starts a RunnerCheckUrl thread that probes hosts with checkUrl, then polls that
 * getter's fixed DNs slot for up to about 5 s. The chosen host is cached in a static field and
 * returned on later calls without probing again.
 */
package com.bravivio.androidsdk.networking;

import android.util.Log;

import com.bravivio.androidsdk.Environment;
import com.bravivio.androidsdk.JGGSDK;

import cz.msebera.android.httpclient.HttpHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JGGPath {

  /**
   * Only setEnvironment changes this. Each environment has its own cache fields, so switching does
   * not clear resolved hosts.
   */
  private static Environment env = Environment.SANDBOX;

  private static final String siteProtocol = "https";
  private static final String apiProtocol = "https";

  /**
   * An empty string means not yet resolved. The getter fills the field with the host from
   * getOneOkUrl.
   */
  private static String devWebDN="";
  private static String devApiDN="";

  private static String sbWebDN="";
  private static String sbApiDN="";

  private static String prodWebDN="";
  private static String prodApiDN="";

  /**
   * Slots by index: 0 prod web, 1 sandbox web, 2 prod API, 3 sandbox API, 4 dev web, 5 dev API.
   * Probe threads write them and getOneOkUrl polls them.
   */
  private static AtomicReferenceArray<String> DNs = new AtomicReferenceArray<>(6);


  public static void setEnvironment(Environment e) {
    env = e;
  }

  /**
   * type 0 probes each host with the path "/login", type 1 with "/game/version-check", and any
   * other type with no path.
   */
  static class RunnerCheckUrl implements Runnable {
    private List<String> list = null;
    private String protocol = "";
    private int index = 0;
    private int type = 0;

    public RunnerCheckUrl(List<String> list, String protocol,int index,int type) {
      this.list = list;
      this.protocol = protocol;
      this.index = index;
      this.type = type;
    }

    @Override
    public void run() {
      String sUrl="";
      String sSubUrl="";
      // Tries hosts in list order and stops at the first reachable one. If none answers, sUrl is
      // left holding the last host tried, and that is the host stored. For example, if [a,b,c] all
      // fail, the slot gets c.
      for (String url : list) {
        sUrl = url;
        if(type==0){
          sSubUrl ="/login";
        }
        if(type==1){
          sSubUrl ="/game/version-check";
        }

        // Connect and read timeouts are 1000 ms each per host, so running through six hosts can
        // take longer than the caller's 5 s wait.
        if (checkUrl(protocol,sUrl + sSubUrl, 1000)) {
          break;
        }
        System.out.println("555=" +sUrl);
      }
      System.out.println("666=" +sUrl);
      DNs.set(index, sUrl);
    }
  }


  /**
   * Returns the host the probe records within about 5 seconds, or list.get(0) otherwise, so the
   * list must not be empty. The probe thread is not stopped and may still fill DNs at index after
   * the timeout.
   */
  public static String getOneOkUrl(List<String> list, String protocol, int index,int type) {
    String sUrl = list.get(0);//默认取第一个，防止全部都不可用
    RunnerCheckUrl ckUrl = new RunnerCheckUrl(list,protocol,index,type);
    Thread t1 = new Thread(ckUrl);
    t1.start();

    // Returns at once if the slot was already filled. Each pass sleeps 1 ms, and an interrupt is
    // only printed, so the loop carries on until a result arrives or the deadline passes.
    Date d1 = new Date();
    while (true){
      if(DNs.get(index) != null && DNs.get(index).length() != 0)
      {
        sUrl = DNs.get(index);
        break;
      }
      Date d2 = new Date();
      //判断超过5秒就结束
      if(d2.getTime()-d1.getTime() > 5000){
        break;
      }
      else{
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    return  sUrl;
  }

  /**
   * 校验ＵＲＬ是否存在
   *
   * @Protocol 协议
   * @param address
   *            请求URL
   * @waitMilliSecond 等待毫秒数
   * @return: 校验结果Boolean类型
   */

  public static Boolean checkUrl(String Protocol,String address, int waitMilliSecond) {
    try {
      URL url = new URL(Protocol +"://" +address);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setUseCaches(false);
      conn.setInstanceFollowRedirects(true);
      conn.setConnectTimeout(waitMilliSecond);
      conn.setReadTimeout(waitMilliSecond);
      System.out.println("000=" +Protocol +"://" +address);
      try {
        conn.connect();
        System.out.println("999=" +address);
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("444=" +address);
        return false;
      }

      // Redirects are followed before the code is read. Any status from 100 to 499, 404 included,
      // counts as reachable. Status 500 and above counts as unreachable.
      int iResult = conn.getResponseCode();
      conn.disconnect();
      if (iResult >= 100 && iResult < 500) {
        System.out.println( "888= " +iResult);
        System.out.println( "888=" +address);
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("4444=" +address);
      return false;
    }
  }

  /**
   * The first call blocks its caller while the probe runs, for up to about 5 s.
   */
  public static String getProdWebDN() {
    System.out.println("111=" +prodWebDN);
    if(prodWebDN=="") {
      List<String> list = new ArrayList<>(6);
      list.add("web-cdn-prod.example");
      list.add("sdk.alpha-sdk.example");
      list.add("sdk.beta-sdk.example");
      list.add("sdk.gamma-sdk.example");
      list.add("mirror-one.example");
      list.add("mirror-two.example");
      // Shuffling changes which reachable host wins from call to call, so the prod and mirror
      // hosts share the load.
      shuffle(list);
      prodWebDN = getOneOkUrl(list,siteProtocol,0,0);
    }
    System.out.println("222=" +prodWebDN);
    return prodWebDN;
  }

  public static String getSbWebDN() {
    if(sbWebDN=="") {
      List<String> list = new ArrayList<>(6);
      list.add("web-cdn-sandbox.example");
      list.add("sdk-sandbox.alpha-sdk.example");
      list.add("sdk-sandbox.beta-sdk.example");
      list.add("sdk-sandbox.gamma-sdk.example");
      list.add("mirror-one.example");
      list.add("mirror-two.example");
      shuffle(list);
      sbWebDN = getOneOkUrl(list,siteProtocol,1,0);
    }
    return sbWebDN;
  }

  public static String getProdApiDN() {
    System.out.println("111=" +prodApiDN);
    if(prodApiDN=="") {
      List<String> list = new ArrayList<>(6);
      list.add("api-gateway-prod.example/prod");
      list.add("api.alpha-sdk.example");
      list.add("api.beta-sdk.example");
      list.add("api.gamma-sdk.example");
      list.add("mirror-one.example");
      list.add("mirror-two.example");
      shuffle(list);
      prodApiDN = getOneOkUrl(list,apiProtocol,2,1);
    }
    System.out.println("222=" +prodApiDN);
    return prodApiDN;
  }

  public static String getSbApiDN() {
    if(sbApiDN=="") {
      List<String> list = new ArrayList<>(6);
      list.add("api-gateway-sandbox.example/sandbox");
      list.add("api-sandbox.alpha-sdk.example");
      list.add("api-sandbox.beta-sdk.example");
      list.add("api-sandbox.gamma-sdk.example");
      list.add("mirror-one.example");
      list.add("mirror-two.example");
      shuffle(list);
      sbApiDN = getOneOkUrl(list, apiProtocol,3,1);
    }
    return sbApiDN;
  }

  public static String getDevWebDN() {
    if(devWebDN=="") {
      List<String> list = new ArrayList<>(6);
      list.add("web-cdn-dev.example");
      list.add("sdk-dev.alpha-sdk.example");
      list.add("sdk-dev.beta-sdk.example");
      list.add("sdk-dev.gamma-sdk.example");
      list.add("mirror-one.example");
      list.add("mirror-two.example");
      shuffle(list);
      devWebDN = getOneOkUrl(list,siteProtocol,4,0);
    }
    return devWebDN;
  }

  public static String getDevApiDN() {
    if(devApiDN=="") {
      List<String> list = new ArrayList<>(6);
      list.add("api-gateway-dev.example/dev");
      list.add("api-dev.alpha-sdk.example");
      list.add("api-dev.beta-sdk.example");
      list.add("api-dev.gamma-sdk.example");
      list.add("mirror-one.example");
      list.add("mirror-two.example");
      shuffle(list);
      devApiDN = getOneOkUrl(list, apiProtocol,5,1);
    }
    return devApiDN;
  }

  public static <T> void shuffle(List<T> list)
  {
    // Swaps each position i with a random index anywhere in the list. This reorders the list in
    // place and keeps the same elements.
    int size = list.size();
    Random random = new Random();
    for (int i = 0; i < size; i++)
    {
      int randomPos = random.nextInt(size);
      T temp = list.get(i);   //保留即将交换的1个值

      list.set(i, list.get(randomPos));
      list.set(randomPos, temp);

    }
  }

  public static String getWebDomain() {
    switch(env) {
      case DEVELOPMENT:
        return getDevWebDN();
      case PRODUCTION:
        return getProdWebDN();
      case SANDBOX:
      // Sandbox and any unhandled value both resolve to the sandbox hosts.
      default:
        return getSbWebDN();
    }
  }
  public static String getApiDomain() {
    switch(env) {
      case DEVELOPMENT:
        return getDevApiDN();
      case PRODUCTION:
        return getProdApiDN();
      case SANDBOX:
      default:
        return getSbApiDN();
    }
  }
  private static String getSiteUrl(String p) {
    String out = String.format("%s://%s/%s", siteProtocol, getWebDomain(), p);
    Log.d("getSiteUrl", out);
    return out;
  }
  private static String getApiUrl(String p) {
    String out = String.format("%s://%s/%s", apiProtocol, getApiDomain(), p);
    Log.d("getApiUrl", out);
    return out;
  }

  public static String loginPage() { return getSiteUrl("login"); }
  public static String sdkcallbackPage() { return getSiteUrl("sdk-callback"); }
  public static String purchaseConfirmPage() { return getSiteUrl("confirm-purchase"); }
  public static String customerSupportPage() { return getSiteUrl("game-support"); }
  public static String customerSupportPage2() { return getSiteUrl("game-support2"); }
  public static String detectDevicePage() { return getSiteUrl("react-detect-device-test"); }
  public static String getTransactionStatusApi() { return getApiUrl("getTransactionStatus"); }
  public static String checkVersionApi() { return getApiUrl("game/version-check"); }
  public static String keepOnlineStatusApi() { return getApiUrl("game/keep-online-status"); }
  public static String createTransactionApi() { return getApiUrl("transaction/create"); }
  public static String createTransactionZApi() { return getApiUrl("transaction/createZ"); }
  public static String confirmRewardTransaction() { return getApiUrl("transaction/confirmRewardTransaction"); }
  public static HttpHost getApiHost() {
    // Keeps only the part before the first slash. For example, "api-gateway-prod.example/prod"
    // becomes "api-gateway-prod.example".
    return HttpHost.create(apiProtocol+"://"+getApiDomain().split("/")[0]);
  }

  /**
   * Appends JGGSDK.gameId as the last path segment.
   */
  public static String getSdkConfigsApi() { return getApiUrl("getSdkConfigs/" + JGGSDK.gameId); }

}
