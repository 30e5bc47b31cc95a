/*
 * Requests an authorization token and sign through the ServiceManager library. It builds a nonce,
 * a timestamp and a SHA-based sign from the app key, then sends these with the app ID and a fixed
 * service ID. getToken returns the resulting bean on success or null otherwise, and stores the
 * result code and error message on the instance for the getters to report afterwards. The config
 * file path and the trace flag are static and shared by all instances; the path is applied to
 * Configuration at the start of each getToken.
 */
package cht.paas.hiair.sms.if_a;

import cht.ccsdk.bean.AuthTokenBean;
import cht.ccsdk.proxy.ServiceManager;
import cht.ccsdk.utility.Configuration;
import cht.paas.hiair.sms.sdk.utility.IReturnCode;

public class CdpAuthGet {
    /**
     * Static and false here, so all trace output stays off and the setting is shared by every
     * instance.
     */
    private static boolean m_bTrace            = false; 
    /**
     * Static, so a path set once applies to every instance's later getToken calls.
     */
    private static String m_strConfigFilePath  = null;

    /**
     * Holds -1 until getToken runs. After that it holds the library's result code, or
     * IReturnCode.OtherErr when an exception was caught.
     */
    private int m_nReturnCode        = -1;
    private String m_strErrMsg       = null;

    public CdpAuthGet() {
    } 

    // 選用；傳入 null 表示不設定。Configuration 的設定檔路徑可能因 .war 或 .jar
    // 執行環境而不同。
    public static void initConfigFilePath(String strConfigFilePath) { 
        if (m_bTrace) {
            System.out.println("[IF_A] initConfigFilePath(" + strConfigFilePath + ")");
        }
        // The path is only stored here and reaches Configuration at the next getToken. Null leaves
        // Configuration's own path as it is.
        m_strConfigFilePath = strConfigFilePath; 
    }

    public int getResultCode() { 
        return m_nReturnCode;
    }

    public String getErrMsg() { 
        return m_strErrMsg;
    }

    /**
     * 申請元件授權，取得 Token & Sign。
     * @param strAppID Isv 申請元件用戶端的帳號(API gateway Username)。
     * @param strAppKey Isv 申請的 API gateway Password。
     * @return 成功時傳回 AuthTokenBean 物件 (含 Token & Sign，供元件介面呼叫用)，
     * 失敗時傳回 null；結果碼與錯誤訊息可由 getResultCode() 與 getErrMsg() 取得。
     */
    public AuthTokenBean getToken(String strAppID, String strAppKey) {

        if (m_bTrace) {
            // The app key is printed as "***" so the key itself never appears in trace output.
            System.out.println("[IF_A] 申請元件授權(用到 Configuration) => getToken(" + strAppID + ", " + "***" + ")");
            System.out.println("    REST_SERVER_PROTOCOL = " + Configuration.getPropertyAsString("REST_SERVER_PROTOCOL"));
            System.out.println("    REST_SERVER_IP       = " + Configuration.getPropertyAsString("REST_SERVER_IP"));
            System.out.println("    REST_SERVER_PORT     = " + Configuration.getPropertyAsInt("REST_SERVER_PORT"));
            System.out.println("    proxySet  = " + System.getProperties().get("proxySet"));
            System.out.println("    proxyHost = " + System.getProperties().get("proxyHost"));
            System.out.println("    proxyPort = " + System.getProperties().get("proxyPort"));
        }

        AuthTokenBean objAuthTokenBean = null;

        try {

            // Applied on every call, before any ServiceManager use, so the following configuration
            // reads use this path.
            if (null != m_strConfigFilePath) {
                // initConfigFilePath() 有設定過路徑！
                Configuration.setProFilePath(m_strConfigFilePath);
            }

            // A fixed service ID is sent with every token request.
            String strServiceID = "14";
            if (strServiceID == null) {
                System.out.println("*** MISSING ISmsKey.SERVICE_ID VALUE!");
                return null; 
            }

            String strNonce     = ServiceManager.genNonce();
            String strTimeStamp = Long.toString(ServiceManager.genTimestamp());
            // The sign input is the app key, nonce and timestamp concatenated, hashed with the
            // "SHA" algorithm name. For example, key "k", nonce "n" and timestamp "1" give "kn1".
            // The key itself is never sent.
            String strSign      = ServiceManager.genSign(strAppKey + strNonce + strTimeStamp, "SHA");

            if (m_bTrace) {
                System.out.println(">> SDK_Sign=" + strSign);
            }

            ServiceManager objServiceManager = new ServiceManager();

            // The returned bean is handed back only when the separately read result code below is
            // 0.
            objAuthTokenBean = objServiceManager.requestToken(strAppID, strServiceID, strNonce, strTimeStamp, strSign);

            // Copied even on failure, so getResultCode and getErrMsg report the library's own
            // error.
            m_nReturnCode = objServiceManager.getResultCode();
            m_strErrMsg = objServiceManager.getErrMsg();

            if (m_nReturnCode == 0) {
                if (m_bTrace) {
                    // The token is masked in trace output; the sign is printed as is.
                    System.out.println(">> Token=" + (objAuthTokenBean.getToken() != null ? "***" : null));
                    System.out.println(">> API_Sign=" + objAuthTokenBean.getSign());
                }
                return objAuthTokenBean;
            } else {
                if (m_bTrace) {
                    System.out.println("*** FAILED to get Token & Sign: [" + m_nReturnCode + "] " + m_strErrMsg);
                }
            }

        } catch (Exception e) {
            if (m_bTrace) {
                System.out.println("*** FAILED to get Token & Sign: [" + e.getClass().getName() + "] " + e.getMessage());
            }

            // Any exception, whether from configuration, sign generation or the request, becomes
            // OtherErr with the exception text, and the method falls through to return null.
            m_nReturnCode = IReturnCode.OtherErr; 
            m_strErrMsg = e.toString();
        }

        // Reached for a nonzero result code or after an exception.
        return null;
    } // getToken()

}
