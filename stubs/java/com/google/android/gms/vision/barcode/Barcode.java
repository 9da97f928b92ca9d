/*
 * Stand-in for Google Play services' vision Barcode: the decoded value and its corner points.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;

public class Barcode {
    public static final int ALL_FORMATS = 0;

    public String rawValue;
    public Point[] cornerPoints;
}
