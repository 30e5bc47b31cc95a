/*
 * Checked exception thrown by HiairSmsHttp calls; it carries a numeric error code next to the
 * message.
 */
package cht.paas.hiair.sms.if_b_c.exception;

/**
 * HiairSmsHttp 的例外；錯誤碼 3: 缺少必要參數，2: 編碼錯誤，9: 其他錯誤。
 */
public class HiairSmsException extends Exception {
    private int m_nErrCode = 0;

    public HiairSmsException(int nErrCode, String strMessage) {
        super(strMessage);
        m_nErrCode = nErrCode;
    }

    public int getErrCode() {
        return m_nErrCode;
    }
}
