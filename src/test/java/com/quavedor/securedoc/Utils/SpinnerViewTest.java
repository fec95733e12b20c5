/*
 * Checks that both the app's SpinnerView and the SDK's DISSpinnerView animate by scheduling steps
 * on the main looper. Once stopped, they must hide and schedule nothing more, and a restart right
 * after a stop must keep them running. The last test checks that the SDK spinner and reticle keep
 * a set center offset when laid out again or when the offset is set again. Time advances only
 * through idleFor on the main looper's shadow.
 */
package com.quavedor.securedoc.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpinnerViewTest {

    private static Duration nextStep() {
        // Gives Duration.ZERO when nothing is queued on the main looper, which is how a stopped
        // spinner is told from a running one.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    }

    /**
     * Started, the spinner shows and keeps stepping; stopped, it hides and no step is left;
     * started again right after a stop, it stays shown and steps.
     */
    private static void assertStepsUntilStopped(View spinner, Runnable start, Runnable stop) {
        start.run();
        // A running spinner keeps queueing its next step, so after 120 ms some task must still be
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertNotEquals(Duration.ZERO, nextStep());

        stop.run();
        // A full second lets any work left over from stop run out, so a step still queued here
        // would mean the spinner never stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(Duration.ZERO, nextStep());

        start.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        // Stop and start back to back with no idling between, so whatever stop left queued runs
        // after the restart and must neither hide the spinner nor end its stepping.
        stop.run();
        start.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertNotEquals(Duration.ZERO, nextStep());
    }

    @Test
    public void appSpinnerStopsStepping() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SpinnerView spinner = new SpinnerView(activity);
        activity.setContentView(spinner);
        assertStepsUntilStopped(spinner, spinner::start, spinner::stop);
    }

    @Test
    public void sdkSpinnerStopsStepping() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DISSpinnerView spinner = new DISSpinnerView(activity);
        activity.setContentView(spinner);
        assertStepsUntilStopped(spinner, spinner::start, spinner::stop);
    }

    @Test
    public void sdkSpinnerAndReticuleStayAtTheirOffsetAcrossLayouts() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DISSpinnerView spinner = new DISSpinnerView(activity);
        spinner.setCenterOffset(25);
        // Laid out twice at different widths, the spinner must end at the same y, so the offset is
        // applied anew on each layout, not added up.
        spinner.layout(0, 0, 100, 200);
        spinner.layout(0, 0, 200, 200);
        assertEquals(50f, spinner.getY(), 0);

        DISReticuleDrawable reticule = new DISReticuleDrawable(activity, null);
        reticule.layout(0, 0, 100, 200);
        // Setting the same offset twice must leave the reticle where a single setting puts it.
        reticule.setCenterOffset(0f, 10f);
        reticule.setCenterOffset(0f, 10f);
        assertEquals(10f, reticule.getY(), 0);
    }
}
