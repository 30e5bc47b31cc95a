/*
 * 替身 (stand-in)：非真正的遠端服務。一個只綁 127.0.0.1 的小伺服器 (JDK HttpServer)，狀態只在記憶體：
 *  - auth 服務 (GET /auth/token)：cht.ccsdk.proxy.ServiceManager 申請 Token & Sign 之處；
 *  - 簡訊閘道 (GET /sms/send, /sms/query, /sms/cancel)：HiairSmsProtocol 連線之處。
 * 回應皆為 UTF-8 name=value 行 (java.util.Properties)。
 * 用法：java -cp stubs/target/classes stubs.StandInServer <port> <appId>:<appKey> ...
 */
package stubs;

import cht.ccsdk.proxy.ServiceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class StandInServer {
    private final static String TIME_FORMAT = "yyyyMMddHHmmss";

    private HttpServer m_server = null;
    private Map<String, String> m_mapAppKey   = new HashMap<>();  // appId -> appKey
    private Set<String> m_setIssued           = new HashSet<>();  // "appId token sign"
    private Map<String, Message> m_mapMessage = new HashMap<>();  // msgid -> 簡訊
    private int m_nLastMsgID                  = 0;

    private static class Message {
        String m_strIsvAccount;
        String m_strMsisdn;
        String m_strMsg;
        long m_lSchTime;
        boolean m_bCancelled = false;
    }

    /** 在 127.0.0.1:nPort (0: 任一空閒 port) 啟動，認得 mapAppKey 的 app (appId -> appKey)。 */
    public StandInServer(int nPort, Map<String, String> mapAppKey) throws IOException {
        m_mapAppKey.putAll(mapAppKey);
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> mapParam = new HashMap<>();
        String strQuery = exchange.getRequestURI().getRawQuery();

        for (String strPair : (strQuery == null ? "" : strQuery).split("&")) {
            int nIndex = strPair.indexOf('=');
            if (nIndex > 0) {
                mapParam.put(strPair.substring(0, nIndex),
                             URLDecoder.decode(strPair.substring(nIndex + 1), StandardCharsets.UTF_8));
            }
        }

        Properties propAnswer = new Properties();
        String strPath = exchange.getRequestURI().getPath();

        try {
            if (strPath.equals("/auth/token")) {
                token(mapParam, propAnswer);
            } else if (strPath.equals("/sms/send")) {
                send(mapParam, propAnswer);
            } else if (strPath.equals("/sms/query")) {
                query(mapParam, propAnswer);
            } else if (strPath.equals("/sms/cancel")) {
                cancel(mapParam, propAnswer);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            gateway(propAnswer, 20, e.toString(), -1, "");
        }

        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            propAnswer.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), null);
        }
    }

    // Auth 服務 ======================================================================================================
    private void token(Map<String, String> mapParam, Properties propAnswer) throws Exception {
        String strAppID = mapParam.get("appId");
        String strAppKey = m_mapAppKey.get(strAppID);
        int nResult = 0;

        if (strAppKey == null) {
            nResult = 11;
            propAnswer.setProperty("errMsg", "No such app ID: " + strAppID);
        } else if (!ServiceManager.genSign(strAppKey + mapParam.get("nonce") + mapParam.get("timestamp"), "SHA")
                                  .equals(mapParam.get("sign"))) {
            nResult = 31;
            propAnswer.setProperty("errMsg", "Wrong sign");
        } else {
            String strToken = UUID.randomUUID().toString();
            String strSign = UUID.randomUUID().toString();
            m_setIssued.add(strAppID + " " + strToken + " " + strSign);
            propAnswer.setProperty("token", strToken);
            propAnswer.setProperty("sign", strSign);
            propAnswer.setProperty("errMsg", "");
        }
        propAnswer.setProperty("result", Integer.toString(nResult));
    }

    // 簡訊閘道 ========================================================================================================
    private static void gateway(Properties propAnswer, int nCdpCode, String strCdpMsg, int nRespCode, String strRespDesc) {
        propAnswer.setProperty("cdp_code", Integer.toString(nCdpCode));
        propAnswer.setProperty("cdp_msg", strCdpMsg);
        propAnswer.setProperty("resp_code", Integer.toString(nRespCode));
        propAnswer.setProperty("resp_desc", strRespDesc);
    }

    private void send(Map<String, String> mapParam, Properties propAnswer) throws Exception {
        String strIsvAccount = mapParam.get("isvAccount");

        if (!m_setIssued.contains(strIsvAccount + " " + mapParam.get("token") + " " + mapParam.get("sign"))) {
            gateway(propAnswer, 31, "Token or sign not issued to " + strIsvAccount, -1, "");
            return;
        }

        String strSchTime = mapParam.get("sch_time");
        Message msg = new Message();
        msg.m_strIsvAccount = strIsvAccount;
        msg.m_strMsisdn = mapParam.get("msisdn");
        msg.m_strMsg = mapParam.get("msg");
        msg.m_lSchTime = ((strSchTime == null) || strSchTime.isEmpty()) ? System.currentTimeMillis()
                       : new SimpleDateFormat(TIME_FORMAT).parse(strSchTime).getTime();

        String strMsgID = Integer.toString(++m_nLastMsgID);
        m_mapMessage.put(strMsgID, msg);
        gateway(propAnswer, 0, "", 0, strMsgID);
    }

    /** 該帳號的簡訊，無則為 null (並填好回應)。 */
    private Message find(Map<String, String> mapParam, Properties propAnswer) {
        Message msg = m_mapMessage.get(mapParam.get("msgid"));

        if ((msg == null) || !msg.m_strIsvAccount.equals(mapParam.get("isvAccount"))) {
            gateway(propAnswer, 20, "No such msgid: " + mapParam.get("msgid"), -1, "");
            return null;
        }
        return msg;
    }

    private void query(Map<String, String> mapParam, Properties propAnswer) {
        Message msg = find(mapParam, propAnswer);

        if (msg == null) {
            return;
        } else if (msg.m_bCancelled) {
            gateway(propAnswer, 0, "", 7, "CANCELLED");
        } else if (msg.m_lSchTime > System.currentTimeMillis()) {
            gateway(propAnswer, 0, "", 1, "WAITING");
        } else {
            gateway(propAnswer, 0, "", 0, "SENT:" + new SimpleDateFormat(TIME_FORMAT).format(new Date(msg.m_lSchTime)));
        }
    }

    private void cancel(Map<String, String> mapParam, Properties propAnswer) {
        Message msg = find(mapParam, propAnswer);

        if (msg == null) {
            return;
        } else if (msg.m_bCancelled) {
            gateway(propAnswer, 0, "", 2, "ALREADY CANCELLED");
        } else if (msg.m_lSchTime <= System.currentTimeMillis()) {
            gateway(propAnswer, 0, "", 1, "ALREADY SENT");
        } else {
            msg.m_bCancelled = true;
            gateway(propAnswer, 0, "", 0, "CANCELLED");
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> mapAppKey = new HashMap<>();

        for (int i = 1; i < args.length; i++) {
            mapAppKey.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }

        StandInServer server = new StandInServer(Integer.parseInt(args[0]), mapAppKey);
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort() + ", apps " + mapAppKey.keySet());
    }
}
