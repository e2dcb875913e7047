/*
 * Gson model for an update description: version code and name, app and apk names, and a
 * string-to-string map. It only stores what Gson or callers set.
 */
package model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Update {
    /**
     * Names the same JSON key Gson would use for this field anyway; the other fields map by their
     * own names.
     */
    @SerializedName("verCode")
    private String verCode;
    private String verName;
    private String appname;

    private String apkname;

    /**
     * Filled from a JSON object whose values are all strings.
     */
    private Map<String, String> orientation;

    public String getVerCode() {
        return verCode;
    }

    public void setVerCode(String verCode) {
        this.verCode = verCode;
    }

    public String getVerName() {
        return verName;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getApkname() {
        return apkname;
    }

    public void setApkname(String apkname) {
        this.apkname = apkname;
    }

    public Map<String, String> getOrientation() {
        return orientation;
    }

    public void setOrientation(Map<String, String> orientation) {
        this.orientation = orientation;
    }
}
