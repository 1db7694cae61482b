/*
 * Receives download completion, error messages, and progress with text.
 */
package syrelio.sdk;

public interface DeviceData_Callback
{
    void OnDownloadFinished();

    void OnError(String aError);

    void OnUpdateProgress(String aMessage, int aProgress);
}
