package com.landetix.www.landetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared by the tests and the start command: the backend stand-in and waiting on the app's tasks. */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in on the port of the app's server setting (once per JVM). */
    static void startBackend() {
        BackendServer.start(URI.create(System.getProperty("landetix.server")).getPort());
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

    /** Opens a search screen's filter dialog, ticks the boxes named, unticks the rest and applies it. */
    static Dialog applyFilter(View filterButton, List<String> ticked) {
        filterButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup boxes = dialog.findViewById(R.id.ll_dialog_checkbox);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            box.setChecked(ticked.contains(box.getText().toString()));
        }
        dialog.findViewById(R.id.apply_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return dialog;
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
