/*
 * Maps point coordinates from the Reader's frame into the frame's displayed coordinates by
 * rotating them in quarter turns against the camera preview size. The single static method
 * rewrites the caller's list in place and also returns it.
 */
package com.talbemex.dms.readers;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;

import java.util.List;

public class Utility {
    private final static String TAG = "Utility";

    @NonNull
    public static List<Point> applyRotationToPoints(Activity activity, @NonNull List<Point> pointList, int cameraRotation) {
        // We receive the point coordinates in terms of the frame that was sent to the Reader.
        // Rotate them to match the frame's displayed coordinates.
        int pointCount = pointList.size();

        // A rotation of 0 is treated as 90.
        if (cameraRotation == 0)
            cameraRotation = 90;

        // Determine the Reader frame's rotation in quarter turns.
        Point orientationPoint;
        final int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Rounds to the nearest quarter turn, so 270 gives 3, and a value such as 30 rounds to 0.
        final int quadRot = Math.round(cameraRotation / 90f);
        CameraWrapperBase camera = CameraWrapperBase.get();
        // The preview width and height from the camera wrapper are what the coordinates are
        // flipped against.
        Point maxPoint = camera.getPreviewSizeAsPoint();

        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            // Removing from the front and appending at the back cycles through exactly pointCount
            // entries, so the list ends with the rotated points in their original order; the list
            // must be mutable.
            Point camPoint = pointList.remove(0);
            orientationPoint = new Point();

            switch (quadRot) {
                case 0:
                    orientationPoint.x = camPoint.x;
                    orientationPoint.y = camPoint.y;
                    break;
                case 1:
                    // With a 640x480 preview, the point (100,50) becomes (480-50, 100) =
                    // (430,100).
                    orientationPoint.x = maxPoint.y - camPoint.y;
                    orientationPoint.y = camPoint.x;
                    break;
                case 2:
                    orientationPoint.x = maxPoint.x - camPoint.x;
                    orientationPoint.y = maxPoint.y - camPoint.y;
                    break;
                case 3:
                    orientationPoint.x = camPoint.y;
                    orientationPoint.y = maxPoint.x - camPoint.x;
                    break;
                // A quarter count outside 0 to 3 leaves the new point at (0,0).
                default:
                    break;
            }

            Log.i(TAG, String.format("CAM: pt %d: (%d, %d) -> (%d, %d)", pointIndex, camPoint.x, camPoint.y, orientationPoint.x, orientationPoint.y));
            pointList.add(orientationPoint);
        }

        return pointList;
    }
}
