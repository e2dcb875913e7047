// The printer settings edited in EscSettingFragment (one escSetting row).
package bean;

public class EscSettings {
    public int labelWidth;
    public int labelLength;
    public int lengthMode;
    public int copies;
    public int standbyMinutes;
    public int textEditMode;
}
