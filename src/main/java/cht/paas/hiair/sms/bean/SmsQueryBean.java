/*
 * Holds the outcome of one message-status query: a numeric status code, its text, a category
 * derived from the code, and a completion time read from the text. The two setters depend on call
 * order, because setStatusDesc reads the category that setStatusCode stored to decide whether a
 * missing time should default to now. doQuery in HiairSmsHttp calls them in that order.
 */
package cht.paas.hiair.sms.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsQueryBean {
    /**
     * Category values written by setStatusCode. descCategory turns them into labels and reads any
     * other value as undefined.
     */
    public final static int CATEGORY_SUCC    = 1;
    public final static int CATEGORY_FAIL    = 2;
    public final static int CATEGORY_UNKNOWN = 3;
    public final static int CATEGORY_STILL   = 4;

    private int m_nStatusCode        = 0;
    private String m_strStatusDesc   = null;
    private int m_nCategory          = 0;
    /**
     * Stays null until setStatusDesc either parses a time or fills in the current time.
     */
    private Date m_dDoneTime         = null;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(); 

        buf.append(getStatusCode()); buf.append(" | ");
        buf.append(getStatusDesc()); buf.append(" | ");

        buf.append("[Category] "); 
        buf.append((getCategory() + " (" + descCategory(false) + ")"));
        buf.append(" | ");  

        buf.append("[DoneTime] "); buf.append(getDoneTime());

        return buf.toString();
    } 

    /**
     設定狀態碼，同時依狀態碼更新 m_nCategory 值。
     @param nStatusCode 狀態碼。
    */
    public void setStatusCode(int nStatusCode) {
        m_nStatusCode = nStatusCode;

        int nCategory = 0;

        // Example: code 6 gives CATEGORY_SUCC, 18 gives CATEGORY_UNKNOWN and 4 gives
        // CATEGORY_STILL. Any code not listed, such as 5 or -1, falls to CATEGORY_FAIL.
        switch (nStatusCode) {
        case 0: case 6:
            // 成功！
            nCategory = CATEGORY_SUCC;
            break;

        case 3: case 2: case 15: case 18:
            // 無法得知是否成功！
            nCategory = CATEGORY_UNKNOWN ;
            break;

        case 1: case 4: case 19: case 20:
            // 傳送中
            nCategory = CATEGORY_STILL;
            break;

        default:
            // 失敗！
            nCategory = CATEGORY_FAIL;
            break;
        }

        m_nCategory = nCategory;
    }

    /**
     * 設定狀態描述，同時更新 m_dDoneTime 值。
     * @param strStatusDesc 新設定值。
     */
    public void setStatusDesc(String strStatusDesc) {
        m_strStatusDesc = strStatusDesc;        

        // 判斷是否要更新 m_dDoneTime
        Date dDoneTime = null;

        // A null or blank description leaves the done time null whatever the category.
        if ((m_strStatusDesc != null) && (m_strStatusDesc.trim().length() > 0)) {
            // Format: status:YYYYMMDDHH24MISS 
            int nTimeIndex = m_strStatusDesc.indexOf(":");

            if (nTimeIndex != -1) {
                // status:YYYYMMDDHH24MISS
                String strTime = m_strStatusDesc.substring(nTimeIndex + 1).trim();

                try {
                    // The formatter is lenient by default, so out-of-range fields roll over
                    // instead of failing. Only text that cannot be read against the pattern
                    // reaches the catch.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                    dDoneTime = new Date(sdf.parse(strTime).getTime());

                } catch (Exception e) {
                    // 解析失敗視為目前時間。
                    dDoneTime = new Date(); 
                }
            } 

            // This is reached only when the description has no colon. A message still being sent
            // keeps a null time; any other category gets the current time.
            if ((dDoneTime == null) && (m_nCategory != SmsQueryBean.CATEGORY_STILL)) {
                // 無法 parse 出時間，也不是傳送中，那就目前時間表示之
                dDoneTime = new Date(); 
            }
        }

        // Replaces any earlier time, so a later call with blank text clears it.
        m_dDoneTime = dDoneTime;
    }

    /**
     * Overrides the category without touching the status code. A later setStatusCode replaces this
     * value again.
     */
    public void setCategory(int nCategory) {
        m_nCategory = nCategory;
    }

    public int getStatusCode() {
        return m_nStatusCode;
    }

    public String getStatusDesc() {
        return m_strStatusDesc;
    }

    public int getCategory() {
        return m_nCategory; 
    }

    public Date getDoneTime() {
        return m_dDoneTime; 
    }

    /**
     * True selects the Chinese labels and false the English ones; toString passes false.
     */
    public String descCategory(boolean bTW) {
        String strRet = null;

        if (m_nCategory == CATEGORY_SUCC) {
            strRet = bTW ? "發訊成功" : "SUCC"; 
        } else if (m_nCategory == CATEGORY_FAIL) { 
            strRet = bTW ? "發訊失敗" : "FAIL"; 
        } else if (m_nCategory == CATEGORY_UNKNOWN) {
            strRet = bTW ? "無法得知" : "UNKNOWN"; 
        } else if (m_nCategory == CATEGORY_STILL) { 
            strRet = bTW ? "發訊中" : "STILL"; 
        } else { 
            strRet = bTW ? "<未定義？>" : "<undefined>";
        }

        return strRet;
    }
}
