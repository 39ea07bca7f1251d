/*
 * Loads settings from ./log.properties, relative to the working directory, once at construction
 * and serves them through typed getters; debug prints only when debug.enable is true.
 */
package logs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropertiesUtil {

    private String filePath = "./log.properties";
    private Properties logAlertProperties = new Properties();

    /**
     * If the file is missing or unreadable, the stack trace is printed and the properties stay
     * empty, so getters return null and getRedisServerPort throws NumberFormatException.
     */
    public PropertiesUtil() {

        FileInputStream file = null;
        try {
            file = new FileInputStream(filePath);
            logAlertProperties.load(file);
            // close is skipped when load throws.
            file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    public String getESBaseUrl() {
        return logAlertProperties.getProperty("elasticsearch.url");
    }

    public String getRedisServerHost() {
        return logAlertProperties.getProperty("redis.server.ip");
    }

    public int getRedisServerPort() {
        return Integer.parseInt(logAlertProperties.getProperty("redis.server.port"));
    }

    public String getSaveAlertUrl() {
        return logAlertProperties.getProperty("save.alert.url");
    }

    public String getSaveMetricTSDBUrl() {
        return logAlertProperties.getProperty("save.tsdb.metric.url");
    }

    public String getESIndexName() {
        return logAlertProperties.getProperty("elasticsearch.index.name");
    }

    public String getESIndexType() {
        return logAlertProperties.getProperty("elasticsearch.index.type");
    }

    public boolean isDebugMode() {
        // Boolean.parseBoolean gives true only for "true" in any case; a missing key gives false.
        return Boolean.parseBoolean(logAlertProperties.getProperty("debug.enable"));
    }

    public void debug(String message) {
        if (isDebugMode()) {
            System.out.println(message);
        }
    }
}
