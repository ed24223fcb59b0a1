package com.landetix.www.landetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.landetix.www.landetix.constants.AppUtils;

/** Shared by the tests and the start command: the backend stand-in and waiting on the app's tasks. */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in on the port of the app's server setting (once per JVM). */
    static void startBackend() {
        BackendServer.start(URI.create(AppUtils.serverAddress).getPort());
    }

    /** Runs the main looper's tasks due within the given time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; the app's tasks run on real threads. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the backend stand-in to receive a request for App/<file> from this device, and returns its fields. */
    static Map<String, String> awaitRequest(String file, String uniqueId) {
        waitUntil("a request for " + file, () -> BackendServer.received(file, uniqueId) != null);
        return BackendServer.received(file, uniqueId);
    }

    /** Waits until the app's AsyncTasks started so far have ended, then runs the main looper for their results. */
    static void awaitTasks() throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        if (!ended.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting for the app's tasks");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user's pull: SwipeRefreshLayout calls its listener when the pull's spinner animation ends, and
     * view animations do not advance here, so the listener the screen set is called as it would.
     */
    static void pullDown(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a search screen's filter dialog, ticks the boxes named, unticks the rest and applies it. */
    static Dialog applyFilter(View filterButton, List<String> ticked) {
        filterButton.performClick();
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup boxes = dialog.findViewById(R.id.ll_dialog_checkbox);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            box.setChecked(ticked.contains(box.getText().toString()));
        }
        dialog.findViewById(R.id.apply_btn).performClick();
        idle(500);
        return dialog;
    }

    /**
     * Filters a list's adapter and returns how many rows it shows then. On a device the filtering step runs
     * on a worker thread (here filter() runs both steps at once), so that step must leave the rows shown alone.
     */
    static int filtered(RecyclerView list, String query) {
        int shown = list.getAdapter().getItemCount();
        Filter filter = ((Filterable) list.getAdapter()).getFilter();
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, query));
        if (list.getAdapter().getItemCount() != shown) {
            throw new AssertionError("the filtering step changed the rows shown");
        }
        filter.filter(query);
        return list.getAdapter().getItemCount();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
