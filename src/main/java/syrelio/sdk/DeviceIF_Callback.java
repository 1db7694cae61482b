/*
 * Receives raw frame buffers forwarded by the USB video thread.
 */
package syrelio.sdk;

interface DeviceIF_Callback
{
    void onRawReceived(byte[] aData);
}
