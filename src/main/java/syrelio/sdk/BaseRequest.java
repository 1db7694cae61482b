/*
 * Abstract base holding calibration, version, device, client and session strings as
 * package-private fields.
 */
package syrelio.sdk;

public abstract class BaseRequest {
    String calibType;
    String hWVersion;
    String fWVersion;
    String serialNumber;
    String phoneHWVersion;
    String phoneIMEI;
    String clientIP;
    String appVersion;
    String androidVersion;
    String sessionID;
}
