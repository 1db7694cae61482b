/*
 * Extends BaseRequest with a data payload and a copy factory that builds a new request with the
 * same session, client, version, calibration, hardware, IMEI, serial and payload values.
 */
package syrelio.sdk;

public class ClientRequest extends BaseRequest
{
    Object data;


    public static ClientRequest GetNewClientRequest(ClientRequest aRequest)
    {
        ClientRequest aClientRequest = new ClientRequest();

        // copy aRequest into aClientRequest
        aClientRequest.sessionID = aRequest.sessionID;
        aClientRequest.clientIP = aRequest.clientIP;
        aClientRequest.androidVersion = aRequest.androidVersion;
        aClientRequest.appVersion  = aRequest.appVersion;
        aClientRequest.calibType   = aRequest.calibType;
        // The payload is copied by reference, so both requests share one data object.
        aClientRequest.data        = aRequest.data;
        aClientRequest.fWVersion   = aRequest.fWVersion;
        aClientRequest.hWVersion   = aRequest.hWVersion;
        aClientRequest.phoneHWVersion = aRequest.phoneHWVersion;
        aClientRequest.phoneIMEI   = aRequest.phoneIMEI;
        aClientRequest.serialNumber= aRequest.serialNumber;

        return aClientRequest;
    }
}
