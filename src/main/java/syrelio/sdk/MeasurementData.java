/*
 * Holds min, max and average values with their points; setters overwrite the existing Point
 * objects in place.
 */
package syrelio.sdk;

import android.graphics.Point;

public class MeasurementData {
    public float fMin;
    public float fMax;
    public float fAvg;
    public Point pMin = new Point(0, 0);
    public Point pMax = new Point(0, 0);

    public void setMaxPoint(int x, int y) {
        pMax.x = x;
        pMax.y = y;
    }

    public void setMinPoint(int x, int y) {
        pMin.x = x;
        pMin.y = y;
    }
}
