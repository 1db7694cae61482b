/*
 * Frame callbacks: one receives IR data, dimensions and measurements, the other a bitmap and an
 * int array.
 */
package syrelio.sdk;

import android.graphics.Bitmap;

public interface SyreLioAPI_Callback {

    public abstract void OnFrameGetSyreLioTemperatures(int[] IRData, int iWidth, int iHeight, MeasurementData mData);

    public abstract void OnFrameGetSyreLioBMP(Bitmap bmp, int[] iData);
}
