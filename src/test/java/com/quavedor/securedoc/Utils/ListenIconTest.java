/*
 * Checks ListenIcon as a view. A tap flips its listening state, swaps the microphone drawable,
 * hides or shows the circle and reports the new state to the click listener. Its pulse animator
 * runs only while the icon is attached to a window. Child 0 is taken as the microphone image and
 * child 1 as the circle.
 */
package com.quavedor.securedoc.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavedor.securedoc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenIconTest {

    @Test
    public void tapFlipsStateSwapsIconAndTellsListener() {
        ListenIcon icon = new ListenIcon(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        List<Boolean> told = new ArrayList<>();
        // Each tap appends the state passed to the listener; starting from listening, two taps
        // give false, then true.
        icon.setIconClickListener(told::add);
        ImageView mic = (ImageView) icon.getChildAt(0);
        View circle = icon.getChildAt(1);

        icon.performClick();
        assertEquals(R.drawable.ic_mic_off_gray_24px, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, circle.getVisibility());

        icon.performClick();
        assertEquals(R.drawable.ic_mic_gray_24px, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(List.of(false, true), told);
    }

    @Test
    public void pulseStopsWhenDetachedAndStartsAgainWhenAttached() {
        // A real Activity gives the icon a window, so adding it to or removing it from the content
        // view fires the attach and detach callbacks that start and stop the animator.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ListenIcon icon = new ListenIcon(activity, Robolectric.buildAttributeSet().build());
        // The animator is read from the private field once and checked after each change, so the
        // same instance must be stopped and restarted, not replaced.
        Animator pulse = ReflectionHelpers.getField(icon, "mAnimator");
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        content.addView(icon);
        assertTrue(pulse.isStarted());

        content.removeView(icon);
        assertFalse(pulse.isStarted());
        content.addView(icon);
        assertTrue(pulse.isStarted());
    }
}
