package com.quavedor.securedoc.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.quavedor.securedoc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenIconTest {

    @Test
    public void tapFlipsStateSwapsIconAndTellsListener() {
        ListenIcon icon = new ListenIcon(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        List<Boolean> told = new ArrayList<>();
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
}
