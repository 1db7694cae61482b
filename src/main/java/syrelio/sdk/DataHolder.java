package syrelio.sdk;

/**
 * Plain mutable holder with public fields; enabled is a Boolean, so it may be null.
 */
public class DataHolder {
    public String name;
    public String label;
    public Object payload;
    public Object extra;
    public Boolean enabled;
}
