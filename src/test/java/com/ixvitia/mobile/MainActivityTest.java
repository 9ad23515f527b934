package com.ixvitia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test public void launchLoadsChatInDarkEdgeToEdgeWindowWithPanelHidden() {
        MainActivity activity = launch();
        assertEquals("https://nimbus-chat.example/chat", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" NimbusChat/2.0 Android"));
        assertEquals(Color.rgb(21, 21, 21), ((ColorDrawable) activity.root.getBackground()).getColor());
        assertEquals(View.GONE, activity.connection.getVisibility());
        assertNotNull(((ImageView) activity.connection.getChildAt(0)).getDrawable());
        WindowInsets.Builder insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48));
        activity.root.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(24, activity.root.getPaddingTop());
        assertEquals(300, activity.root.getPaddingBottom());
        activity.root.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.NONE).build());
        assertEquals(48, activity.root.getPaddingBottom());
    }
}
