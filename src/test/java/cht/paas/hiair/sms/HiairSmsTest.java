/*
 * JUnit tests that run CdpAuthGet and HiairSmsHttp against a local StandInServer that knows a
 * single app, app1 with key key1. The server starts once for the whole class on a free port. That
 * port is written into a temporary auth config file and into the gateway base URL, so every test
 * talks to the same in-memory server. The tests cover token checking, the send, query and cancel
 * life of immediate and scheduled messages, rejection of a missing parameter and of an unissued
 * token, an unreachable gateway, the SmsQueryBean status mapping and base URL normalisation.
 */
package cht.paas.hiair.sms;

import static org.junit.Assert.*;

import cht.ccsdk.bean.AuthTokenBean;
import cht.paas.hiair.sms.bean.SmsQueryBean;
import cht.paas.hiair.sms.if_a.CdpAuthGet;
import cht.paas.hiair.sms.if_b_c.HiairSmsHttp;
import cht.paas.hiair.sms.if_b_c.exception.HiairSmsException;
import cht.paas.hiair.sms.sdk.utility.IReturnCode;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.StandInServer;

public class HiairSmsTest {
    private static StandInServer m_server = null;
    private static String m_strGatewayURL = null;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which is read back with getPort.
        m_server = new StandInServer(0, Map.of("app1", "key1"));
        m_strGatewayURL = "http://127.0.0.1:" + m_server.getPort() + "/sms/";

        File fileConfig = File.createTempFile("ccsdk", ".properties");
        fileConfig.deleteOnExit();
        // This runs in @BeforeClass, so the config path is set before any test asks for a token.
        Files.writeString(fileConfig.toPath(), "REST_SERVER_PROTOCOL=http\nREST_SERVER_IP=127.0.0.1\nREST_SERVER_PORT=" + m_server.getPort() + "\n");
        CdpAuthGet.initConfigFilePath(fileConfig.getPath());
    }

    @AfterClass
    public static void stopServer() {
        m_server.stop();
    }

    private static AuthTokenBean token() {
        return new CdpAuthGet().getToken("app1", "key1");
    }

    private static HiairSmsHttp client() {
        HiairSmsHttp hiSms = new HiairSmsHttp("[test] ");
        hiSms.resetRemoteServerBaseURL(m_strGatewayURL);
        return hiSms;
    }

    @Test
    public void getTokenChecksTheKey() {
        CdpAuthGet auth = new CdpAuthGet();
        AuthTokenBean bean = auth.getToken("app1", "key1");
        assertEquals(IReturnCode.OK, auth.getResultCode());
        assertNotNull(bean.getToken());
        assertNotNull(bean.getSign());

        // The same CdpAuthGet instance is reused, so getResultCode reports the latest call, the
        // failed one.
        assertNull(auth.getToken("app1", "wrong"));
        assertEquals(IReturnCode.AuthTokenFailed, auth.getResultCode());
    }

    @Test
    public void sendQueryAndCancel() throws Exception {
        AuthTokenBean bean = token();
        HiairSmsHttp hiSms = client();

        String strSent = hiSms.doSend("app1", bean.getToken(), bean.getSign(), "0912345678", "你好", null, 0);
        SmsQueryBean sqBean = hiSms.doQuery("app1", strSent);
        assertEquals(SmsQueryBean.CATEGORY_SUCC, sqBean.getCategory());
        assertNotNull(sqBean.getDoneTime());

        // A schedule one hour (3,600,000 ms) ahead keeps the message waiting. So the query gives
        // CATEGORY_STILL and the cancel succeeds; after that, the cancelled message is classed
        // CATEGORY_FAIL.
        String strSchTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 3600000));
        String strLater = hiSms.doSend("app1", bean.getToken(), bean.getSign(), "0912345678", "later", strSchTime, 0);
        assertNotEquals(strSent, strLater);
        assertEquals(SmsQueryBean.CATEGORY_STILL, hiSms.doQuery("app1", strLater).getCategory());
        assertTrue(hiSms.doCancel("app1", strLater));
        assertEquals(SmsQueryBean.CATEGORY_FAIL, hiSms.doQuery("app1", strLater).getCategory());

        // strSent had no schedule time and went out at once, so cancelling it gives false.
        assertFalse(hiSms.doCancel("app1", strSent));
    }

    @Test
    public void sendRejectsMissingParameterAndUnissuedToken() throws Exception {
        AuthTokenBean bean = token();
        HiairSmsHttp hiSms = client();

        try {
            // An empty message text counts as a missing parameter and throws with error code 3.
            hiSms.doSend("app1", bean.getToken(), bean.getSign(), "0912345678", "", null, 0);
            fail();
        } catch (HiairSmsException e) {
            assertEquals(3, e.getErrCode());
        }

        // A token the server never issued does not throw: doSend returns null and the CDP result
        // code gives the reason.
        assertNull(hiSms.doSend("app1", "not-issued", bean.getSign(), "0912345678", "hi", null, 0));
        assertEquals(IReturnCode.AuthTokenFailed, hiSms.getCdpResultCode());
    }

    @Test
    public void noGatewayGivesResultCodes() throws Exception {
        int nPort;
        // The test binds a free port and closes it straight away, so nothing is likely to be
        // listening there when the client connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            nPort = socket.getLocalPort();
        }
        HiairSmsHttp hiSms = new HiairSmsHttp();
        hiSms.resetRemoteServerBaseURL("http://127.0.0.1:" + nPort + "/sms/");

        // With no gateway, doQuery returns null with WebserviceFail and doCancel returns false;
        // neither throws.
        assertNull(hiSms.doQuery("app1", "1"));
        assertEquals(IReturnCode.WebserviceFail, hiSms.getCdpResultCode());
        assertFalse(hiSms.doCancel("app1", "1"));
    }

    @Test
    public void queryBeanClassesStatusAndReadsDoneTime() throws Exception {
        // Each pair is a status code and its expected category. One bean is reused, so each
        // setStatusCode has to replace the category left by the previous one.
        int[][] nCases = { {6, SmsQueryBean.CATEGORY_SUCC}, {15, SmsQueryBean.CATEGORY_UNKNOWN},
                           {4, SmsQueryBean.CATEGORY_STILL}, {5, SmsQueryBean.CATEGORY_FAIL} };
        SmsQueryBean sqBean = new SmsQueryBean();
        for (int[] nCase : nCases) {
            sqBean.setStatusCode(nCase[0]);
            assertEquals(nCase[1], sqBean.getCategory());
        }

        // The done time is parsed from the digits after the colon, in yyyyMMddHHmmss.
        sqBean.setStatusDesc("DELIVRD:20261217093015");
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261217093015"), sqBean.getDoneTime());
    }

    @Test
    public void baseURLDefaultsAndEndsWithSlash() {
        HiairSmsHttp hiSms = new HiairSmsHttp();
        String strDefault = hiSms.getRemoteServerBaseURL();

        // A base URL without a trailing slash gets one added.
        hiSms.resetRemoteServerBaseURL("http://127.0.0.1:1/sms");
        assertEquals("http://127.0.0.1:1/sms/", hiSms.getRemoteServerBaseURL());

        hiSms.resetRemoteServerBaseURL(" ");
        assertEquals(strDefault, hiSms.getRemoteServerBaseURL());
        assertTrue(strDefault.startsWith("https://") && strDefault.endsWith("/"));
    }
}
