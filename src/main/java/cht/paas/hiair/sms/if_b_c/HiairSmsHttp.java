/*
 * Client for a remote message gateway offering send, query and cancel operations. Each operation
 * clears the previous results, validates the required arguments, builds a URL-encoded form body
 * and passes the action name and body to HiairSmsProtocol.doSession. It then copies four values
 * from the protocol object into instance buffers: the CDP result code and message, and the
 * response code and description. The getters expose these values until the next operation. The
 * base URL defaults to a built-in gateway address and always ends with '/'; an optional log title
 * prefixes trace lines. All results belong to the most recent call on the instance.
 */
package cht.paas.hiair.sms.if_b_c;

import cht.paas.hiair.sms.bean.SmsQueryBean;
import cht.paas.hiair.sms.if_b_c.exception.HiairSmsException;
import cht.paas.hiair.sms.if_b_c.prot.HiairSmsProtocol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HiairSmsHttp {
    /**
     * Used whenever no base URL is given, or the one given is blank.
     */
    private final static String DEFAULT_GW_URL = "https://sms.hiapi.net/hisms/servlet/"; 

    /**
     * Instance flag, false here, that gates every trace line in this class.
     */
    private boolean m_bTrace         = false; // 維護用
    private StringBuffer m_sbURL     = new StringBuffer();
    /**
     * Created in _init. All network exchanges and result values come through it.
     */
    private HiairSmsProtocol m_hiSms = null; 

    // Remote server Base URL
    private StringBuffer m_sbBaseURL = new StringBuffer();

    /**
     * Copied from the protocol object by _setResult and reset to 0 by _initResult.
     */
    private int m_nCdpResultCode     = 0; 
    private StringBuffer m_sbCdpErrMsg  = new StringBuffer(); 

    /**
     * doCancel judges success from this code, and doQuery passes it to SmsQueryBean as the status
     * code.
     */
    private int m_nRespCode     = 0;
    private StringBuffer m_sbRespDesc  = new StringBuffer();

    private int m_nNoContents          = 0;

    /** Message subject */
    private StringBuffer m_sbSubject   = new StringBuffer();

    private StringBuffer m_sbContentXInfo  = new StringBuffer();

    /** Presentation ID used */
    private StringBuffer m_sbPresentationID    = new StringBuffer();

    /**
     * Message type to send (Default: 0)<br/>
     * 0: Mixed message (Default)<br/>
     * 1: SMIL message
     */
    private int m_nMessageType         = MESSAGE_TYPE_MIXED;

    // Submit file error description
    private StringBuffer m_sbSubmitFileErrDesc = new StringBuffer();
    /**
     * Prefix for trace lines; it stays empty unless the constructor receives a title.
     */
    private StringBuffer m_sbLogTitle  = new StringBuffer();


    // Constants ======================================================================================================
  private final static int MESSAGE_TYPE_MIXED         = 0;
  private final static int MESSAGE_TYPE_SMIL          = 1;

    // Constructor ====================================================================================================
    private void _init() {
        // The protocol object must exist before resetRemoteServerBaseURL runs, because that method
        // calls m_hiSms.initURL.
        m_hiSms = new HiairSmsProtocol();
        resetRemoteServerBaseURL(DEFAULT_GW_URL);

        m_sbLogTitle.delete(0, m_sbLogTitle.length());
        m_hiSms.initLogTitle(null); // 為能依 strLogTitle 顯示 log
    }

    public HiairSmsHttp() {
        _init();
    }

    public HiairSmsHttp(String strLogTitle) { 
        _init();

        // A null title becomes an empty prefix here, while the protocol object receives the raw
        // value.
        m_sbLogTitle.append(((strLogTitle != null) ? strLogTitle : ""));
        m_hiSms.initLogTitle(strLogTitle); // 為能依 strLogTitle 顯示 log
    }

    // Internal methods ===============================================================================================
    /** 初始化結果變數 */
    private void _initResult() {
        // Run before the parameter checks, so a rejected call leaves zero codes and null messages
        // rather than the previous call's values.
        m_nCdpResultCode = 0; 
        m_sbCdpErrMsg.delete(0, m_sbCdpErrMsg.length());

        m_nRespCode = 0;
        m_sbRespDesc.delete(0, m_sbRespDesc.length());
    }

    private void _setResult(String strAction) { 
        if (m_bTrace) {
            System.out.println(m_sbLogTitle.toString() + "[IF_B] OK to " + strAction + " SMS: get 4 parameters"); 
        }

        m_nCdpResultCode = m_hiSms.getCdpResultCode();
        // Appending relies on _initResult having emptied the buffers first. Each public operation
        // calls it before reaching this point.
        m_sbCdpErrMsg.append(m_hiSms.getCdpErrMsg());

        m_nRespCode = m_hiSms.getRespCode();
        m_sbRespDesc.append(m_hiSms.getRespDesc());
    }

    // For std output =================================================================================================
    public int getCdpResultCode() {
        return m_nCdpResultCode; 
    }

    public String getCdpErrMsg() {
        // An empty buffer is reported as null rather than "".
        return ((m_sbCdpErrMsg.length() == 0) ? null : m_sbCdpErrMsg.toString());
    }

    public int getRespCode() {
        return m_nRespCode; 
    }

    public String getRespDesc() {
        return ((m_sbRespDesc.length() != 0) ? m_sbRespDesc.toString() : null); 
    }


    // Set base URL (remote server IP) ================================================================================
    /**
     * 重新設定 Base URL 值。
     * @param strBaseURL           Base URL 值；未給時使用預設值。
     */
    public void resetRemoteServerBaseURL(String strBaseURL) {
        m_sbBaseURL.delete(0, m_sbBaseURL.length());

        // Example: null, "" or "   " all fall back to DEFAULT_GW_URL.
        if ((strBaseURL == null) || (strBaseURL.trim().length() == 0)) {
            // If strBaseURL not given
            strBaseURL =  DEFAULT_GW_URL;
        }

        // Append assigned Base URL
        m_sbBaseURL.append(strBaseURL);

        // URL must end with '/'
        if (m_sbBaseURL.toString().endsWith("/") != true) {
            // Example: base "abc" becomes "abc/", so the send trace shows "abc/send?".
            m_sbBaseURL.append("/");
        }

        // Passed on to the protocol object every time, so later sessions use the new base.
        m_hiSms.initURL(m_sbBaseURL.toString());
    }

    public String getRemoteServerBaseURL() {
        return m_sbBaseURL.toString();
    }

    // Send SMS =======================================================================================================

    /**
     * 檢查 CDP 為每個方法需要的必要參數是否有值
     *
     * @param strParamName 必要參數名稱
     * @param strParamValue 該名稱理應存在的數值
     * @throws HiairSmsException 當 strParamValue 為 null 或空字串時，抛出 HiairSmsException
     */
    private void _checkRequiredParam(String strParamName, String strParamValue) throws HiairSmsException {
        // Only null and zero length are rejected, with code 3. Whitespace-only values pass this
        // check.
        if ((strParamValue == null) || (strParamValue.length() == 0)) {
            throw new HiairSmsException(3, "No " + strParamName + " values");
        }

    } // _checkRequiredParam()

    /**
     * Send SMS content to remote server.
     * <pre>
     * Parameters：
     *    1. isvAccount（必填，client 申請 id）
     *    2. token（必填，client 申請 access token）
     *    3. sign（必填，client 申請 Sign）
     *    4. msisdn（必填）
     *    5. msg（必填，簡訊內容，編碼 UTF-8)
     *    6. sch_time（選填，發送時間）
     *    7. exp_time（發送有效時間）
     * </pre>
     *
     * @param strIsvAccount         間接用戶 CDP client id。 
     * @param strAccessToken        間接用戶給 CDP client 呼叫時需要的 access token。
     * @param strSign               間接用戶給 CDP client 呼叫時需要的 sign。
     * @param strMsisdn             一或多個 UE 的 MDN。
     * @param strMessage            簡訊內容，格式為 UTF-8。 
     * @param strSchTime            (選填)預計發訊時間。
     * @param nExpTime              發送有效時間。
     *
     * @return 伺服器回應的描述；CDP 結果碼不為 0 時傳回 null。
     *
     * @throws HiairSmsException 缺少必要參數或處理發生錯誤時
     */
    public String doSend(String strIsvAccount, String strAccessToken, String strSign,
                         String strMsisdn, String strMessage, String strSchTime, int nExpTime) throws HiairSmsException {
        if (m_bTrace) {
            System.out.println(m_sbLogTitle.toString() + "[IF_B] Processing SEND...");
            System.out.println(m_sbLogTitle.toString() + "     >> URL: " + m_sbBaseURL.toString() + "send?");
            System.out.println(m_sbLogTitle.toString() + "     >> isvAccount = " + strIsvAccount);
            System.out.println(m_sbLogTitle.toString() + "     >> token = " + (strAccessToken != null ? "***" : null));
            System.out.println(m_sbLogTitle.toString() + "     >> sign = " + strSign);
            System.out.println(m_sbLogTitle.toString() + "     >> msisdn = " + strMsisdn);
            System.out.println(m_sbLogTitle.toString() + "     >> msg = " + strMessage);
            System.out.println(m_sbLogTitle.toString() + "     >> sch_time = " + strSchTime);
            System.out.println(m_sbLogTitle.toString() + "     >> exp_time = " + nExpTime);
        }

        // Clears the old results before any check can throw.
        _initResult();

        _checkRequiredParam("isvAccount", strIsvAccount);
        _checkRequiredParam("token", strAccessToken);
        _checkRequiredParam("sign", strSign);
        _checkRequiredParam("msisdn", strMsisdn);
        _checkRequiredParam("msg", strMessage);

        // Trims before testing, so a whitespace-only msisdn, which passed the check above, is
        // rejected here with code 3.
        if ((strMsisdn == null) || (strMsisdn.trim().length() == 0)) {
            throw new HiairSmsException(3, "No Msisdn value");
        }

        String strRet = null;

        try {
            StringBuffer sbContent = new StringBuffer();

            // Every value is URL-encoded as UTF-8. For example, a message "a b&c" is sent as
            // "a+b%26c".
            sbContent.append("isvAccount=" + URLEncoder.encode(strIsvAccount, "UTF-8"));
            sbContent.append("&token=" + URLEncoder.encode(strAccessToken, "UTF-8"));
            sbContent.append("&sign=" + URLEncoder.encode(strSign, "UTF-8"));
            sbContent.append("&msisdn=" + URLEncoder.encode(strMsisdn, "UTF-8"));
            sbContent.append("&msg=" + URLEncoder.encode(strMessage, "UTF-8"));
            // 預計發訊時間(可不帶)
            sbContent.append("&sch_time=" + (strSchTime == null ? "" :
                        URLEncoder.encode(strSchTime, "UTF-8")));
            // The int is written in decimal and needs no encoding.
            sbContent.append("&exp_time=" + nExpTime);

            // The action name "send" selects the remote endpoint; the four result values are read
            // right after.
            m_hiSms.doSession("send", sbContent.toString());
            _setResult("SEND");

            // A nonzero CDP result code returns null, and the details remain readable through the
            // getters.
            if (m_nCdpResultCode != 0) {
                return null;
            }

            // On success the caller receives the server's response description.
            strRet = m_sbRespDesc.toString();
        } catch (HiairSmsException e) {
            // Rethrown unchanged so the protocol's own code survives. Encoding errors map to code
            // 2 and any other exception to code 9; this catch must stay first, or the general
            // catch would wrap it.
            throw e; // 直接丟出
        } catch (UnsupportedEncodingException e) {
            throw new HiairSmsException(2, e.getMessage());
        } catch (Exception e) {
            throw new HiairSmsException(9, e.getMessage());
        }

        return strRet;
    } // doSend()

    // Query SMS ======================================================================================================

    /**
     * 查詢發訊結果。
     *
     * @param strIsvAccount         間接用戶 CDP client id。 
     * @param strMsgId              發訊後取得的簡訊 ID。
     *
     * @return SmsQueryBean 實體，包含 1. CDP 狀態碼；2. CDP 訊息；3. CDP 分類；4. 完成時間；
     * CDP 結果碼不為 0 時傳回 null。
     *
     * @throws HiairSmsException 缺少必要參數或編碼錯誤時。
     */
    public SmsQueryBean doQuery(String strIsvAccount, String strMsgId) throws HiairSmsException {
        if (m_bTrace) { 
            System.out.println(m_sbLogTitle.toString() + "[IF_B] Processing QUERY...");
            System.out.println(m_sbLogTitle.toString() + "     >> URL: " + m_sbBaseURL.toString() + "query?");
            System.out.println(m_sbLogTitle.toString() + "     >> isvAccount = " + strIsvAccount);
            System.out.println(m_sbLogTitle.toString() + "     >> msgid = " + ((strMsgId == null) ? "" : strMsgId));
        }

        _initResult();

        _checkRequiredParam("isvAccount", strIsvAccount);
        _checkRequiredParam("msgid", strMsgId);

        SmsQueryBean sqBean = null;

        try {

            StringBuffer sbContent = new StringBuffer();

            sbContent.append("isvAccount=" + URLEncoder.encode(strIsvAccount, "UTF-8"));
            sbContent.append("&msgid=" + URLEncoder.encode(strMsgId, "UTF-8"));

            m_hiSms.doSession("query", sbContent.toString());
            _setResult("QUERY");

            // The bean is built only for result code 0. The status code is set before the
            // description because setStatusDesc reads the category. Example: response code 1 with
            // a description lacking a colon gives CATEGORY_STILL and a null done time.
            if (m_nCdpResultCode == 0) {
                sqBean = new SmsQueryBean();
                sqBean.setStatusCode(m_nRespCode);
                sqBean.setStatusDesc(m_sbRespDesc.toString());
            } else {
                if (m_bTrace) {
                    System.out.println(m_sbLogTitle.toString() + "FAILED to QUERY SMS: [" + m_nRespCode + "] " + m_sbRespDesc.toString());
                }
            }

        } catch (UnsupportedEncodingException e) {
            throw new HiairSmsException(2, e.getMessage());
        } catch (HiairSmsException e) {
            throw e; // 直接丟出
        }

        // Null when the CDP result code was nonzero.
        return sqBean; 
    } // doQuery()

    /**
     * 取消發訊。
     *
     * @param strIsvAccount         間接用戶 CDP client id。 
     * @param strMsgId              發訊後取得的簡訊 ID。
     * 
     * @return True: 取消成功；False: 取消失敗。
     *
     * @throws HiairSmsException 缺少必要參數或編碼錯誤時。
     */
    public boolean doCancel(String strIsvAccount, String strMsgId) throws HiairSmsException {
        if (m_bTrace) {
            System.out.println(m_sbLogTitle.toString() + "[IF_B] Processing CANCEL...");
            System.out.println(m_sbLogTitle.toString() + "     >> URL: " + m_sbBaseURL.toString() + "cancel?");
            System.out.println(m_sbLogTitle.toString() + "     >> isvAccount = " + strIsvAccount);
            System.out.println(m_sbLogTitle.toString() + "     >> msgid = " + ((strMsgId == null) ? "" : strMsgId));
        }

        _initResult();

        _checkRequiredParam("isvAccount", strIsvAccount);
        _checkRequiredParam("msgid", strMsgId);

        boolean bRet = false;

        try {

            StringBuffer sbContent = new StringBuffer();

            sbContent.append("isvAccount=" + URLEncoder.encode(strIsvAccount, "UTF-8"));
            sbContent.append("&msgid=" + URLEncoder.encode(strMsgId, "UTF-8"));

            m_hiSms.doSession("cancel", sbContent.toString());
            _setResult("CANCEL");

            // Success is taken from the response code alone. The CDP result code stays readable
            // through getCdpResultCode.
            bRet = (m_nRespCode == 0); 
        } catch (UnsupportedEncodingException e) {
            throw new HiairSmsException(2, e.getMessage());
        } catch (HiairSmsException e) {
            throw e; // 直接丟出
        }

        return bRet;
    } // doCancel()


}
