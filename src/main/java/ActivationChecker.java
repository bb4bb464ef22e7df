/*
 * Checks purchase activation over the network on a background thread and publishes the outcome in
 * static fields that display code reads. The constructor starts run(), which routes the request
 * through a WAP proxy, issues a GET, extracts the status value from the response body, and maps it
 * to displayState 3 (purchased) or 4 (failure), writing explanation lines into statusMessages on
 * failure. A 1300 status also persists the purchased flag in the buyGame record store through
 * saveRecord, and loadRecord reads that flag back, creating the store on first use.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ActivationChecker implements Runnable
{ 
  static final String[] welcomeMessages = {
    "欢迎使用该业务",
    "需联网激活收费",
    "8元，激活一次",
    "可终身使用。",
  };
  static final String[] purchaseMessages = {
    "您已购买成功",
    "请继续游戏。",
    "",
    "扣除话费8元",
    "",
    "状态码：1300",
  };
  static final String[] activationMessages = {
    "激活成功",
    "本次激活不扣费",
    "请继续游戏",
    "",
    "状态码：1301",
  };
  /**
   * Starts true; run() sets it true on status 1300 and false on 1301.
   */
  public static boolean billingEnabled = true;

  static final String[] connectingMessages = {
    "",
    "",
    "",
    "",
    "正在连接网络",
    "请稍候……",
  };

  static String[] statusMessages;

  static 
  {
    statusMessages = new String[] {
      "",
      "激活失败",
      "",
      "",
      "",
      "",
    };
  }

  /**
   * In-memory purchase flag, set by run() on 1300 or 1301 and by loadRecord; saveRecord writes it
   * out.
   */
  private static boolean purchased = false;
  /**
   * Stays at its previous value, initially empty, unless the response reports a positive length.
   */
  private static String statusCode = "";
  /**
   * -1 until run() finishes, then 3 for a purchase or activation and 4 for any failure, including
   * exceptions.
   */
  public static int displayState = -1;

  public ActivationChecker()
  {
    // The check starts as soon as the object is built, so the static state changes asynchronously
    // to the caller.
    Thread t = new Thread(this);
    t.start();
  }
      
  /**
   * Integer.valueOf throws NumberFormatException for non-numeric text, including the empty string,
   * which sends run() into its catch block.
   */
  private static int parseStatus(String code)
  {
    return Integer.valueOf(code).intValue();
  }
      
  public final void run()
  {
    HttpConnection c = null;
    InputStream is = null;
      
    String postingURL = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=1000";

    String hostName = null;

    // Send the request through the WAP proxy (system property wap.proxy, default 10.0.0.172:80)
    // and pass the original host in X-Online-Host
    String proxy = System.getProperty("wap.proxy");
    // Falls back to a fixed proxy host and port when the system property is unset.
    if (proxy == null) proxy = "10.0.0.172:80";
    int i = 0;
    int i2 = 0;
    if ((i = postingURL.indexOf("//")) != -1) 
    {
      if ((i2 = postingURL.indexOf('/', i += 2)) != -1) 
      {
        hostName = postingURL.substring(i, i2);
        postingURL = "http://" + proxy + postingURL.substring(i2);
      }
      else
      {
        // With no path after the host, the whole remainder is the host and the request goes to the
        // proxy root.
        hostName = postingURL.substring(i);
        postingURL = "http://" + proxy;
      }
    }

    try
    {
      c = (HttpConnection)Connector.open(postingURL,
        Connector.READ, true);
      // The proxy reads the real destination host from this header, since the URL now names the
      // proxy.
      if (hostName != null) c.setRequestProperty("X-Online-Host", hostName);
      c.setRequestMethod(HttpConnection.GET);
      c.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
      c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
      c.setRequestProperty("Content-Length", "0");
      c.setRequestProperty("Content-Language", "en-US");
      
      // getResponseCode sends the request, and the body stream is opened only for a 200 reply.
      int rc = c.getResponseCode();
      if (rc == HttpConnection.HTTP_OK) 
        is = c.openInputStream();

      String requestBody = null;
      // getLength returns -1 when the server gives no length, and then no parsing happens.
      int length = (int)c.getLength();
      
      if (length > 0)
      {
        byte[] body = new byte[length];
        int offset = 0, len = 0;
        // Reads until length bytes have arrived or read() returns -1.
        while ((offset != length) && (len != -1))
          offset += (len = is.read(body, offset, length - offset));

        requestBody = new String(body);
        // Each value runs from just after its marker to the next carriage return. For example, the
        // body "hRet=0\r\nstatus=1300\r\n" gives hRet "0" and status "1300". A missing "\r"
        // throws, which ends in the catch block.
        String hRet = requestBody.substring(requestBody.indexOf("hRet=") + 5);
        hRet = hRet.substring(0, hRet.indexOf("\r"));
        String status = requestBody.substring(requestBody.indexOf("status=") + 7);
        status = statusCode = status.substring(0, status.indexOf("\r"));
      }      
    
      if (statusCode.equals("1300"))
      {
        billingEnabled = true;
        displayState = 3;
        purchased = true;

        // Only this code persists the purchase; 1301 sets purchased in memory but does not save
        // it.
        saveRecord();
      }

      else if (statusCode.equals("1301"))
      {
        billingEnabled = false;
        displayState = 3;
        purchased = true;
      }
      else if (statusCode.equals("1316"))
      {
        // Each known failure code writes its explanation into the last three lines, indices 3 to
        // 5.
        statusMessages[statusMessages.length - 3] = "请确认您已经";
        statusMessages[statusMessages.length - 2] = "定购了包月套餐";
        statusMessages[statusMessages.length - 1] = "状态码：1316";
        displayState = 4;
      }
      else if (statusCode.equals("115"))
      {
        statusMessages[statusMessages.length - 3] = "您还没有订购本";
        statusMessages[statusMessages.length - 2] = "业务，请先订购";
        statusMessages[statusMessages.length - 1] = "状态码：115";
        displayState = 4;
      }
      else if (statusCode.equals("118"))
      {
        statusMessages[statusMessages.length - 3] = "您已经订购本";
        statusMessages[statusMessages.length - 2] = "业务";
        statusMessages[statusMessages.length - 1] = "状态码：118";
        displayState = 4;
      }
      else if (statusCode.equals("139"))
      {
        statusMessages[statusMessages.length - 3] = "您的手机号码无";
        statusMessages[statusMessages.length - 2] = "法使用本业务";
        statusMessages[statusMessages.length - 1] = "状态码：139";
        displayState = 4;
      }
      else if (statusCode.equals("140"))
      {
        statusMessages[statusMessages.length - 3] = "您没有点播本";
        statusMessages[statusMessages.length - 2] = "业务";
        statusMessages[statusMessages.length - 1] = "状态码：140";
        displayState = 4;
      }
      else if (statusCode.equals("141"))
      {
        statusMessages[statusMessages.length - 3] = "您的手机号码无";
        statusMessages[statusMessages.length - 2] = "法使用本业务";
        statusMessages[statusMessages.length - 1] = "状态码：141";
        displayState = 4;
      }
      else if (statusCode.equals("1832"))
      {
        statusMessages[statusMessages.length - 3] = "此业务未上线，";
        statusMessages[statusMessages.length - 2] = "敬请期待";
        statusMessages[statusMessages.length - 1] = "状态码：1832";
        displayState = 4;
      }
      else if (statusCode.equals("1836"))
      {
        statusMessages[statusMessages.length - 3] = "此业务待测试";
        statusMessages[statusMessages.length - 2] = "状态码：1836";
        statusMessages[statusMessages.length - 1] = "";
        displayState = 4;
      }
      else if (statusCode.equals("1874"))
      {
        statusMessages[statusMessages.length - 3] = "您的手机号码无";
        statusMessages[statusMessages.length - 2] = "法使用本业务";
        statusMessages[statusMessages.length - 1] = "状态码：1874";
        displayState = 4;
      }
      else if (statusCode.equals("1875"))
      {
        statusMessages[statusMessages.length - 3] = "无法获取您的手";
        statusMessages[statusMessages.length - 2] = "机号码请稍候再试";
        statusMessages[statusMessages.length - 1] = "状态码：1875";
        displayState = 4;
      }
      else if (statusCode.equals("1877"))
      {
        statusMessages[statusMessages.length - 3] = "请使用手机访问";
        statusMessages[statusMessages.length - 2] = "状态码：1877";
        statusMessages[statusMessages.length - 1] = "";
        displayState = 4;
      }
      else if (parseStatus(statusCode) >= 9000)
      {
        statusMessages[statusMessages.length - 3] = "系统繁忙,";
        statusMessages[statusMessages.length - 2] = "请您稍后再试";
        statusMessages[statusMessages.length - 1] = "状态码：" + parseStatus(statusCode);
        displayState = 4;
      }
      else
      {
        // Other numeric codes below 9000 write only index 2.
        statusMessages[statusMessages.length - 4] = "错误号:" + statusCode;
        displayState = 4;
      }

      if (is != null) is.close();
      if (c != null) c.close();
    }
    catch (Exception e)
    {
      // Any exception, whether from the network, a missing marker or parsing, shows the
      // check-network-settings message.
      displayState = 4;
      statusMessages[statusMessages.length - 3] = "请确认您已经";
      statusMessages[statusMessages.length - 2] = "正确地配置了";
      statusMessages[statusMessages.length - 1] = "手机的上网方式";

      if (is != null) 
        try { is.close(); } catch (IOException ef) { ef.printStackTrace(); }

      if (c != null)
        try { c.close(); } catch (IOException ef) { ef.printStackTrace(); }

      return;
    }  
  }

  /**
   * Opens the store only if it already exists and overwrites record 1 with a single byte, 1 or 0.
   * Failures, including a missing store, are only printed.
   */
  private static void saveRecord() 
  {
    RecordStore rs;

    byte b[] = new byte[2];

    try 
    {
      rs = RecordStore.openRecordStore("buyGame", false);
      b[0] = (purchased ? (byte)1 : (byte)0);
      rs.setRecord(1, b, 0, 1);
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns the persisted purchase flag. On first launch the store does not exist, so the fallback
   * creates it.
   */
  static boolean loadRecord()
  {
    RecordStore rs;
    byte b[] = new byte[1];

    try 
    {
      rs = RecordStore.openRecordStore("buyGame", false);
      b = rs.getRecord(1);
      purchased = (b[0] == 1);
    }
    catch (RecordStoreNotFoundException e)
    {
      try 
      {
        rs = RecordStore.openRecordStore("buyGame", true);
        // In a fresh store the first added record gets ID 1, which is the ID that getRecord and
        // setRecord use.
        rs.addRecord(b, 0, 1);
        rs.closeRecordStore();
      }
      catch (Exception ef)
      {
        ef.printStackTrace();
      }
      purchased = false;
      // Rewrites record 1 with purchased = false.
      saveRecord(); // Save the current state
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return purchased;
  }
}
