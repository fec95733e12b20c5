package com.talbemex.dis.interfaces;

/**
 * An aiming view that can be moved off centre.
 */
public interface DISReticleOffset {
    /** @param verticalPercentage -25..25 percent of the height */
    void setCenterOffset(int verticalPercentage);
}
