/*
 * 範例：如嵌入本函式庫的應用程式般，申請 Token & Sign 後發送、查詢並取消一則簡訊。
 * 用法 (見 README)：java -cp target/classes:stubs/target/classes example/SmsExample.java
 *                   <appId> <appKey> <msisdn> <msg> [sch_time: yyyyMMddHHmmss]
 */
import cht.ccsdk.bean.AuthTokenBean;
import cht.paas.hiair.sms.bean.SmsQueryBean;
import cht.paas.hiair.sms.if_a.CdpAuthGet;
import cht.paas.hiair.sms.if_b_c.HiairSmsHttp;
import cht.paas.hiair.sms.if_b_c.exception.HiairSmsException;

/**
 * Runs one SMS round trip the way an embedding application would. It loads the auth config, gets a
 * token and sign from CdpAuthGet with the app ID and key given on the command line, then sends a
 * message through HiairSmsHttp, queries it and tries to cancel it. When getToken or doSend fails
 * it returns null, and the cause is read from the getters of the object that made the call. The
 * next step only runs after that null check. A HiairSmsException, caught once around all gateway
 * calls, ends the run.
 */
public class SmsExample {
    public static void main(String[] args) {
        // The path is relative, so the program is run from the project root, as the usage line
        // shows.
        CdpAuthGet.initConfigFilePath("example/ccsdk.properties");

        CdpAuthGet auth = new CdpAuthGet();
        AuthTokenBean objAuthTokenBean = auth.getToken(args[0], args[1]);

        if (objAuthTokenBean == null) {
            System.out.println("getToken FAILED: [" + auth.getResultCode() + "] " + auth.getErrMsg());
            return;
        }

        HiairSmsHttp hiSms = new HiairSmsHttp("[example] ");
        hiSms.resetRemoteServerBaseURL("http://127.0.0.1:8090/sms/"); // 替身伺服器的簡訊閘道

        try {
            // args[4] is the optional schedule time in yyyyMMddHHmmss; with only four arguments,
            // null is passed for it.
            String strMsgId = hiSms.doSend(args[0], objAuthTokenBean.getToken(), objAuthTokenBean.getSign(),
                                           args[2], args[3], ((args.length > 4) ? args[4] : null), 0);

            if (strMsgId == null) {
                System.out.println("doSend FAILED: [" + hiSms.getCdpResultCode() + "] " + hiSms.getCdpErrMsg());
                return;
            }
            System.out.println("msgid    = " + strMsgId);

            SmsQueryBean sqBean = hiSms.doQuery(args[0], strMsgId);
            System.out.println("doQuery  = " + ((sqBean != null) ? sqBean.toString()
                               : "FAILED: [" + hiSms.getCdpResultCode() + "] " + hiSms.getCdpErrMsg()));

            // The outcome of a cancel is reported through the resp code and description, so those
            // are printed rather than the CDP result.
            boolean bCancelled = hiSms.doCancel(args[0], strMsgId);
            System.out.println("doCancel = " + bCancelled + " [" + hiSms.getRespCode() + "] " + hiSms.getRespDesc());
        } catch (HiairSmsException e) {
            System.out.println("HiairSmsException: [" + e.getErrCode() + "] " + e.getMessage());
        }
    }
}
