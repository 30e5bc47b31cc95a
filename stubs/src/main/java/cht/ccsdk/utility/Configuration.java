/*
 * 替身 (stand-in)：非真正的 auth SDK，只含 CdpAuthGet 呼叫的成員。
 * 讀取 properties 設定檔；未呼叫 setProFilePath() 時讀取工作目錄下的 ccsdk.properties。
 */
package cht.ccsdk.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Configuration {
    public final static String DEFAULT_FILE_PATH = "ccsdk.properties";

    private static Properties m_props = null;

    public static void setProFilePath(String strFilePath) {
        Properties props = new Properties();

        try (Reader in = new InputStreamReader(new FileInputStream(strFilePath), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        m_props = props;
    }

    public static String getPropertyAsString(String strKey) {
        if (m_props == null) {
            setProFilePath(DEFAULT_FILE_PATH);
        }
        return m_props.getProperty(strKey);
    }

    public static int getPropertyAsInt(String strKey) {
        return Integer.parseInt(getPropertyAsString(strKey).trim());
    }
}
