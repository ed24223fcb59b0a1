/*
 * Tests the Home tab of AS_VideosActivity: one category list with a horizontal row of videos per
 * category, Show All and thumbnail clicks, and pull-to-refresh. It also covers the no-server,
 * no-internet and empty views, and the parsing of the '#'-separated category and video records.
 * The backend is started before each test and again after it. A test that needs a particular
 * answer stops the backend and binds its own HttpServer on the same port, which restoreBackend
 * stops first. The w320dp-h1000dp screen lets all three categories be laid out, while only two
 * videos per row fit its width.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.landetix.www.landetix.constants.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;

import backend.BackendServer;

/** Job 2: the Home tab of the free section, its error and empty views, and the record parsing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class HomeFragmentTest {

    /**
     * Set only by answerWith; null in tests that use the regular backend.
     */
    private HttpServer fixedAnswer;

    @Before
    public void startBackend() {
        TestSupport.startBackend();
    }

    /** Leaves the backend stand-in running, as the next tests expect it. */
    @After
    public void restoreBackend() {
        // Stopped with no delay so the regular backend can take the port again.
        if (fixedAnswer != null) {
            fixedAnswer.stop(0);
        }
        TestSupport.startBackend();
    }

    @Test
    public void showsCategoriesWithTheirVideosOpensShowAllAndDetailsAndRefreshes() {
        AS_VideosActivity activity = open();
        RecyclerView categories = loaded(activity);
        // Each category shows its name upper-cased, a SHOW ALL button and the dates of its visible
        // videos, e.g. 2019-03-14 10:00:00 shown as 14 Mar 2019.
        assertEquals("[BIOLOGY, SHOW ALL, 14 Mar 2019, 20 Feb 2019, PHYSICS, SHOW ALL, 10 Mar 2019, 01 Feb 2019, "
                        + "CHEMISTRY, SHOW ALL, 02 Mar 2019, 25 Jan 2019]",
                TestSupport.visibleTexts(categories).toString());
        RecyclerView biology = categories.getChildAt(0).findViewById(R.id.recycler_view_list);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) biology.getLayoutManager()).getOrientation());
        // The row holds four videos although only two dates fit the 320dp width.
        assertEquals(4, biology.getAdapter().getItemCount());
        // A row bound again, as when its holder is reused, keeps one spacing between thumbnails.
        categories.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Checked on the row bound again after notifyDataSetChanged; a decoration added at every
        // bind would make the count 2.
        assertEquals(1, ((RecyclerView) categories.getChildAt(0).findViewById(R.id.recycler_view_list)).getItemDecorationCount());
        ImageView thumbnail = biology.getChildAt(0).findViewById(R.id.item_image);
        TestSupport.waitUntil("the thumbnail through Glide", () -> thumbnail.getDrawable() != null);

        categories.getChildAt(0).findViewById(R.id.section_show_all_button).performClick();
        // After idling 1600 ms the show-all intent carries the category name as the server gives
        // it, Biology, not the upper-cased label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent showAll = shadowOf(activity).getNextStartedActivity();
        assertEquals(AS_ShowAllVideosActivity.class.getName(), showAll.getComponent().getClassName());
        assertEquals("Biology", showAll.getStringExtra("Category"));

        // The first Biology thumbnail is The Cell, so its click stores that id and title in
        // AppUtils.
        thumbnail.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AS_VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("ASbio000001", AppUtils.asVideoId);
        assertEquals("The Cell", AppUtils.asVideoTitle);

        TestSupport.pullDown(activity.findViewById(R.id.swipe_container));
        // The refresh builds a new list: loaded waits until it is filled and the spinner has
        // stopped, and assertNotSame shows it is another RecyclerView.
        RecyclerView reloaded = loaded(activity);
        assertNotSame(categories, reloaded);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void showsTheNoServerViewRetriesAndShowsTheNoInternetView() {
        BackendServer.stop();
        AS_VideosActivity activity = open();
        View noServer = activity.findViewById(R.id.lyt_no_item_server_icon);
        TestSupport.waitUntil("the no-server view", () -> noServer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_no_item).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_video).getVisibility());

        TestSupport.startBackend();
        // The retry target is the inner lyt_no_server view; with the backend running again, its
        // click loads the categories.
        noServer.findViewById(R.id.lyt_no_server).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        loaded(activity);

        BackendServer.stop();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline, so the failed request shows the
        // no-internet view instead of the no-server one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AS_VideosActivity offline = open();
        View noInternet = offline.findViewById(R.id.lyt_no_item_internet_icon);
        TestSupport.waitUntil("the no-internet view", () -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.findViewById(R.id.lyt_no_item_server_icon).getVisibility());
    }

    @Test
    public void showsTheEmptyViewWhenTheServerHasNoCategories() throws IOException {
        // Empty records in a successful answer give the empty view, not the no-server view.
        answerWith("", "");
        AS_VideosActivity activity = open();
        View empty = activity.findViewById(R.id.lyt_no_item);
        TestSupport.waitUntil("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_no_item_server_icon).getVisibility());
    }

    @Test
    public void skipsATrailingPartialCategoryAndVideoRecord() throws IOException {
        // One category and one complete five-field video record are followed by a video record cut
        // off after three fields; only Biology and the complete video's date are listed.
        answerWith("1#Biology#2", "ASbio000001#The Cell#" + AppUtils.serverAddress + "images/thumb2.png#2019-03-14 10:00:00#Biology"
                + "#ASbio000002#Photosynthesis#x");
        RecyclerView categories = loaded(open());
        assertEquals("[BIOLOGY, SHOW ALL, 14 Mar 2019]", TestSupport.visibleTexts(categories).toString());
    }

    private static AS_VideosActivity open() {
        return Robolectric.buildActivity(AS_VideosActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AS_VideosActivity.class)).setup().get();
    }

    /** The home list once a load has filled it and its spinner has stopped. */
    private static RecyclerView loaded(AS_VideosActivity activity) {
        TestSupport.waitUntil("the home categories", () -> {
            RecyclerView list = activity.findViewById(R.id.rv_video);
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
            // Requiring the spinner to have stopped keeps the old list of a refresh in progress
            // from passing.
            return list != null && list.getChildCount() > 0 && !swipe.isRefreshing();
        });
        RecyclerView list = activity.findViewById(R.id.rv_video);
        assertNotNull(list);
        return list;
    }

    /** Puts a server on the backend's port that answers the home request with these records. */
    private void answerWith(String allCategories, String allVideos) throws IOException {
        BackendServer.stop();
        // The body has the same fields as the home answer, with only the two record strings
        // varied.
        byte[] body = ("{\"success\":1,\"details\":[{\"allcategories\":\"" + allCategories + "\",\"allvideos\":\"" + allVideos
                + "\",\"latestappversion\":1,\"versioncompulsory\":0,\"actualappversion\":\"1.0\"}]}").getBytes("UTF-8");
        fixedAnswer = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(AppUtils.serverAddress).getPort()), 0);
        // Every path under / gets the same 200 answer, whatever was requested.
        fixedAnswer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fixedAnswer.start();
    }
}
