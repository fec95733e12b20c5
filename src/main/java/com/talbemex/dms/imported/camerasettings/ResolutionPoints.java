/*
 * Makes resolution points sort by pixel area: compareTo multiplies width by height for both points
 * and returns this area minus the other's.
 */
package com.talbemex.dms.imported.camerasettings;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.support.annotation.NonNull;

// Comparable on resolution area

@SuppressLint("ParcelCreator")
public class ResolutionPoints extends Point implements Comparable<Point> {

    public ResolutionPoints(int x, int y) {
        super();
        this.set(x,y);
    }

    @Override
    public int compareTo(@NonNull Point another) {
        int otherArea = 0, thisArea = 0;
        otherArea = another.x * another.y;
        thisArea = this.x * this.y;
        // For 640x480 against 1280x720 this gives 307200 - 921600 = -614400, so the smaller
        // resolution sorts first.
        return thisArea -otherArea;
    }
}
