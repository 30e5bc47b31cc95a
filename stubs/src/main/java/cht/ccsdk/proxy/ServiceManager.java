/*
 * 替身 (stand-in)：非真正的 auth SDK，只含 CdpAuthGet 呼叫的成員。
 * requestToken() 以 HTTP GET 向 Configuration 設定的 auth 服務申請 Token & Sign，
 * 回應為 UTF-8 name=value 行 (result, errMsg, token, sign)。
 */
package cht.ccsdk.proxy;

import cht.ccsdk.bean.AuthTokenBean;
import cht.ccsdk.utility.Configuration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;

public class ServiceManager {
    private int m_nResultCode  = -1;
    private String m_strErrMsg = null;

    public static String genNonce() {
        return UUID.randomUUID().toString();
    }

    public static long genTimestamp() {
        return System.currentTimeMillis();
    }

    /** 以 strAlgorithm (MessageDigest 名稱，"SHA" 即 SHA-1) 計算 strText 的 hex 摘要。 */
    public static String genSign(String strText, String strAlgorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(strAlgorithm);
        return HexFormat.of().formatHex(md.digest(strText.getBytes(StandardCharsets.UTF_8)));
    }

    public int getResultCode() {
        return m_nResultCode;
    }

    public String getErrMsg() {
        return m_strErrMsg;
    }

    public AuthTokenBean requestToken(String strAppID, String strServiceID, String strNonce,
                                      String strTimeStamp, String strSign) throws IOException {
        StringBuffer sbURL = new StringBuffer();

        sbURL.append(Configuration.getPropertyAsString("REST_SERVER_PROTOCOL").trim() + "://");
        sbURL.append(Configuration.getPropertyAsString("REST_SERVER_IP").trim() + ":");
        sbURL.append(Configuration.getPropertyAsInt("REST_SERVER_PORT") + "/auth/token");
        sbURL.append("?appId=" + URLEncoder.encode(strAppID, StandardCharsets.UTF_8));
        sbURL.append("&serviceId=" + URLEncoder.encode(strServiceID, StandardCharsets.UTF_8));
        sbURL.append("&nonce=" + URLEncoder.encode(strNonce, StandardCharsets.UTF_8));
        sbURL.append("&timestamp=" + URLEncoder.encode(strTimeStamp, StandardCharsets.UTF_8));
        sbURL.append("&sign=" + URLEncoder.encode(strSign, StandardCharsets.UTF_8));

        Properties props = new Properties();
        try (Reader in = new InputStreamReader(new URL(sbURL.toString()).openStream(), StandardCharsets.UTF_8)) {
            props.load(in);
        }

        m_nResultCode = Integer.parseInt(props.getProperty("result"));
        m_strErrMsg = props.getProperty("errMsg");

        return (m_nResultCode == 0) ? new AuthTokenBean(props.getProperty("token"), props.getProperty("sign")) : null;
    }
}
