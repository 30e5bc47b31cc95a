/*
 * Does one HTTP GET against the SMS gateway per doSession call and keeps the four values of its
 * answer for later reading. initURL and initLogTitle set the base URL and the log prefix.
 * doSession builds the request URL from the base URL, resets the result fields and then fills
 * them. The getters return whatever the last doSession left. A connection failure or an unreadable
 * answer is turned into result codes instead of being thrown, so callers read getCdpResultCode
 * after each session.
 */
package cht.paas.hiair.sms.if_b_c.prot;

import cht.paas.hiair.sms.if_b_c.exception.HiairSmsException;
import cht.paas.hiair.sms.sdk.utility.IReturnCode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 與簡訊閘道的 HTTP 交換：GET <Base URL><action>?<content>，
 * 回應為 UTF-8 name=value 行：cdp_code, cdp_msg, resp_code, resp_desc。
 */
public class HiairSmsProtocol {
    private boolean m_bTrace            = false; // 維護用
    private StringBuffer m_sbURL        = new StringBuffer();
    private StringBuffer m_sbLogTitle   = new StringBuffer();

    private int m_nCdpResultCode        = 0;
    private String m_strCdpErrMsg       = "";

    private int m_nRespCode             = 0;
    private String m_strRespDesc        = "";

    public void initURL(String strBaseURL) {
        // The buffer is cleared first so a second call replaces the base URL instead of adding to
        // it.
        m_sbURL.delete(0, m_sbURL.length());
        m_sbURL.append(strBaseURL);
    }

    /** @param strLogTitle log 前置字串；null 表示不設定。 */
    public void initLogTitle(String strLogTitle) {
        m_sbLogTitle.delete(0, m_sbLogTitle.length());
        m_sbLogTitle.append(((strLogTitle != null) ? strLogTitle : ""));
    }

    public int getCdpResultCode() {
        return m_nCdpResultCode;
    }

    public String getCdpErrMsg() {
        return m_strCdpErrMsg;
    }

    public int getRespCode() {
        return m_nRespCode;
    }

    public String getRespDesc() {
        return m_strRespDesc;
    }

    /** 連線失敗或回應無法解析時的結果；回應碼不為 0。 */
    private void _setFail(int nCdpResultCode, String strCdpErrMsg) {
        if (m_bTrace) {
            System.out.println(m_sbLogTitle.toString() + "[PROT] FAILED: [" + nCdpResultCode + "] " + strCdpErrMsg);
        }

        m_nCdpResultCode = nCdpResultCode;
        m_strCdpErrMsg = strCdpErrMsg;
        // Setting the resp code to -1 means a failed session never keeps the 0 that doSession
        // resets it to.
        m_nRespCode = -1;
        m_strRespDesc = "";
    }

    /**
     * 送出一次請求並保存閘道回應的 4 個值；連線或解析失敗時以結果碼表示，不抛出例外。
     * @param strAction send, query 或 cancel。
     * @param strContent 已 URL 編碼的參數。
     */
    public void doSession(String strAction, String strContent) throws HiairSmsException {
        // All four values are reset first, so nothing from an earlier session survives a failure
        // partway through.
        m_nCdpResultCode = 0;
        m_strCdpErrMsg = "";
        m_nRespCode = 0;
        m_strRespDesc = "";

        Properties props = new Properties();

        try {
            // The action is appended to the base URL directly, so the base must end with a
            // separator. For example, a base ending in /sms/ with action query gives
            // /sms/query?<content>.
            HttpURLConnection conn = (HttpURLConnection) new URL(m_sbURL.toString() + strAction + "?" + strContent).openConnection();

            // Any status other than 200 becomes an IOException, so it takes the WebserviceFail
            // branch below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
            }

            try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                props.load(in);
            }

            m_nCdpResultCode = Integer.parseInt(props.getProperty("cdp_code"));
            m_strCdpErrMsg = props.getProperty("cdp_msg", "");
            m_nRespCode = Integer.parseInt(props.getProperty("resp_code"));
            m_strRespDesc = props.getProperty("resp_desc", "");
        } catch (IOException e) {
            _setFail(IReturnCode.WebserviceFail, e.toString());
        } catch (IllegalArgumentException e) {
            // 含 NumberFormatException：回應無法解析
            _setFail(IReturnCode.SmsProtocolFail, "Unreadable answer: " + e.getMessage());
        }
    }
}
