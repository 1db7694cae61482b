package syrelio.sdk;

/**
 * Plain mutable holder with public fields; error is a Boolean, so it may be null.
 */
public class DataHolder {
    public String sessionID;
    public String label;
    public Object ruleActions;
    public Object files;
    public Boolean error;
}
