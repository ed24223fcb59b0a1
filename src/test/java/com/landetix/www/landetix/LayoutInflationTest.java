package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    @Test
    public void mainLayoutInflatesWithItsSupportLibraryViews() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.activity_main, null);

        assertTrue(root.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(root.findViewById(R.id.swipe_container) instanceof SwipeRefreshLayout);
        assertTrue(root.findViewById(R.id.cvAumsum) instanceof CardView);
        assertTrue(root.findViewById(R.id.mrlAumbraino) instanceof MaterialRippleLayout);
        assertEquals(View.GONE, root.findViewById(R.id.lyt_no_item_server_icon).getVisibility());
        assertEquals("Version 1.0", context.getString(R.string.jma_version_no, "1.0"));
        assertTrue(root.findViewById(R.id.version_no) instanceof TextView);
    }
}
