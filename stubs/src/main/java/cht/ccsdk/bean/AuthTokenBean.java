/*
 * 替身 (stand-in)：非真正的 auth SDK，只含 CdpAuthGet 呼叫的成員。
 */
package cht.ccsdk.bean;

public class AuthTokenBean {
    private String m_strToken = null;
    private String m_strSign  = null;

    public AuthTokenBean(String strToken, String strSign) {
        m_strToken = strToken;
        m_strSign = strSign;
    }

    public String getToken() {
        return m_strToken;
    }

    public String getSign() {
        return m_strSign;
    }
}
