package com.talbemex.dms.imported.camerasettings;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.support.annotation.NonNull;

// Comparable on resolution area

@SuppressLint("ParcelCreator")
public class ResolutionPoints extends Point implements Comparable<Point> {

    /**
     * Comparison is by area only, so two points of different shape but equal area compare as
     * equal.
     */
    public ResolutionPoints(int x, int y) {
        super();
        this.set(x,y);
    }

    @Override
    public int compareTo(@NonNull Point another) {
        int area1 = 0, area2 = 0;
        area1 = another.x * another.y;
        area2 = this.x * this.y;
        // Larger area sorts after smaller; the int products and subtraction can overflow for very
        // large dimensions.
        return area2 -area1;
    }
}
