/*
 * Drives ChildActivity through Robolectric in its three modes. A menu code gives one tab and one
 * WebView page per child menu, a web URL gives a single page, and a notice ID gives title and
 * content text. fillTransaction resets the static shared data before each test, and start builds
 * the activity from an Intent. The small finders locate the pager, tabs and pages. askForFile and
 * the result tests follow a file request from a page's chrome client to the activity and back to
 * the page.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.noptc.common.JlhsApp;
import com.noptc.common.MyWebChromeClient;
import com.noptc.packet.DbInterface;
import com.noptc.packet.NetInterface;
import com.noptc.packet.SystemPerm;
import com.noptc.packet.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** Starts ChildActivity the way Android does, from an Intent with its extra, and checks each job. */
@RunWith(RobolectricTestRunner.class)
public class ChildActivityTest {

    static final String PAGE_A = "http://localhost/app/page/a.aspx?authCode=abc";
    /**
     * Tab B's menu URL already starts with http, so the auth code is appended and no prefix is
     * added.
     */
    static final String PAGE_B = "http://other.example/b.aspx?authCode=abc";
    static final String NEWS = "https://example.org/news";

    /**
     * All of this state is static and survives between tests, so each list is cleared before it is
     * filled. Changes made by one test, such as the https URL, are undone here.
     */
    @Before
    public void fillTransaction() {
        NetInterface.cookie = "abc";
        SystemPerm.urlPrev = "http://localhost/app/";
        DbInterface.DbPermMenu mainMenu = new DbInterface.DbPermMenu();
        // Matches the code 7L that the menu tests pass as the systemPermMenu extra.
        mainMenu.menuCode = 7;
        mainMenu.childList.add(menu("Tab A", "page/a.aspx"));
        mainMenu.childList.add(menu("Tab B", "http://other.example/b.aspx"));
        Transaction.mainMenuList.clear();
        Transaction.mainMenuList.add(mainMenu);
        DbInterface.DbNotice notice = new DbInterface.DbNotice();
        // Notice 5 exists; the unknown-notice test asks for 6 so that the lookup misses.
        notice.noticeID = 5;
        notice.title = "Closed on Friday";
        notice.content = "The office is closed.";
        Transaction.noticeList.clear();
        Transaction.noticeList.add(notice);
    }

    static DbInterface.DbPermMenu menu(String name, String url) {
        DbInterface.DbPermMenu menu = new DbInterface.DbPermMenu();
        menu.menuName = name;
        menu.url = url;
        return menu;
    }

    /**
     * A Long value is put as a long extra and any other non-null value as a String. A null value
     * adds no extra at all. setup() runs the activity from create through resume and makes it
     * visible.
     */
    static ChildActivity start(String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class);
        if (value instanceof Long)
            intent.putExtra(extra, (Long) value);
        else if (value != null)
            intent.putExtra(extra, (String) value);
        return Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
    }

    static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.viewFlipper1);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The pager's WebView that was asked to load this URL. */
    static WebView page(Activity activity, String url) {
        ViewPager pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView webView = (WebView) pager.getChildAt(i);
            // Robolectric's shadow records the last URL given to loadUrl, so a page that loaded
            // nothing reports null and never matches.
            if (url.equals(shadowOf(webView).getLastLoadedUrl()))
                return webView;
        }
        throw new AssertionError("no page loads " + url);
    }

    static View tab(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.linearLayoutTitle)).getChildAt(index);
    }

    /**
     * Checks only the first two tabs, matching the two child menus. The shown tab's indicator must
     * be VISIBLE and the other must be INVISIBLE, not GONE.
     */
    static void assertIndicatorShown(Activity activity, int shownTab) {
        for (int i = 0; i < 2; i++)
            assertEquals(i == shownTab ? View.VISIBLE : View.INVISIBLE,
                    tab(activity, i).findViewById(R.id.titleimage).getVisibility());
    }

    @Test
    public void menuShowsOneTabAndOnePagePerChild() {
        ChildActivity activity = start("systemPermMenu", 7L);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.linearLayoutTitle)).getChildCount());
        // Each tab's title TextView is looked up by an id equal to its tab index, here 0 and 1.
        assertEquals("Tab A", text(tab(activity, 0), 0));
        assertEquals("Tab B", text(tab(activity, 1), 1));
        assertIndicatorShown(activity, 0);
        assertEquals(2, pager(activity).getAdapter().getCount());
        // page throws when no WebView loaded the URL, so these two calls check that both pages
        // loaded.
        page(activity, PAGE_A);
        page(activity, PAGE_B);
    }

    @Test
    public void httpsMenuUrlLoadsWithoutThePrefix() {
        // Changed after fillTransaction and before start, so the activity builds its page from the
        // https URL.
        Transaction.mainMenuList.get(0).childList.get(1).url = "https://other.example/b.aspx";
        page(start("systemPermMenu", 7L), "https://other.example/b.aspx?authCode=abc");
    }

    @Test
    public void tappingATabTitleShowsItsPage() {
        ChildActivity activity = start("systemPermMenu", 7L);
        // Clicks the title view of tab 1, which is found by id 1.
        tab(activity, 1).findViewById(1).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        assertIndicatorShown(activity, 1);
    }

    @Test
    public void swipingToAPageMovesTheIndicator() {
        ChildActivity activity = start("systemPermMenu", 7L);
        // setCurrentItem fires the same page-selected callback that a swipe does, so the indicator
        // must follow it.
        pager(activity).setCurrentItem(1);
        assertIndicatorShown(activity, 1);
        pager(activity).setCurrentItem(0);
        assertIndicatorShown(activity, 0);
    }

    @Test
    public void webUrlShowsOnePageWithoutHeaderAndOnlyLoadsHttpOrHttps() {
        ChildActivity activity = start("webUrl", NEWS);
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutTitle).getVisibility());
        assertEquals(1, pager(activity).getChildCount());
        page(activity, NEWS);

        // A file URL still gets a page, but nothing may be loaded into it, so its last loaded URL
        // stays null.
        activity = start("webUrl", "file:///sdcard/secret.txt");
        assertEquals(1, pager(activity).getChildCount());
        assertNull(shadowOf((WebView) pager(activity).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void noticeShowsItsTitleAndContent() {
        ChildActivity activity = start("noticeID", 5L);
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutTitle).getVisibility());
        assertEquals("Closed on Friday", text(pager(activity), R.id.infoTitle));
        assertEquals("The office is closed.", text(pager(activity), R.id.infoContent));
        // Zero read holds after setup shows that the notice lookup released noticeLock's read
        // lock.
        assertEquals(0, Transaction.noticeLock.getReadLockCount());
    }

    @Test
    public void unknownNoticeKeepsLayoutDefaultsAndIgnoresActivityResults() {
        // No notice has ID 6, so the text views keep their layout defaults.
        ChildActivity activity = start("noticeID", 6L);
        assertEquals("", text(pager(activity), R.id.infoTitle));
        assertEquals("", text(pager(activity), R.id.infoContent));
        // Has no assertion: the test passes as long as a file-chooser result sent to a notice
        // screen returns without throwing.
        activity.onActivityResult(MyWebChromeClient.FILE_CHOOSER_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x")));
    }

    @Test
    public void linksLoadInTheSameWebViewOnlyForHttpAndHttps() {
        WebView webView = page(start("webUrl", NEWS), NEWS);
        // true means the client handled the link itself, here by loading it into the same WebView,
        // as the last loaded URL shows.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/a"));
        assertEquals("http://example.org/a", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/b");
        assertEquals("https://example.org/b", shadowOf(webView).getLastLoadedUrl());
        // A non-web scheme must not be loaded, so the last loaded URL stays at the https page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123");
        assertEquals("https://example.org/b", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void toolbarShowsAppNameAndBackClosesTheScreen() {
        ChildActivity activity = start("webUrl", NEWS);
        View toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), text(toolbar, R.id.toolbar_title));
        assertEquals("<返回", text(toolbar, R.id.toolbar_back));
        toolbar.findViewById(R.id.toolbar_back).performClick();
        // isFinishing becomes true once finish() has been called, so this shows the back view
        // closes the screen.
        assertTrue(activity.isFinishing());
    }

    /** Lets the page at pageUrl ask for a file; returns what the page is handed back. */
    static ArrayList<Uri[]> askForFile(ChildActivity activity, String pageUrl) {
        WebView webView = page(activity, pageUrl);
        ArrayList<Uri[]> handedBack = new ArrayList<Uri[]>();
        // handedBack::add serves as the ValueCallback, so each onReceiveValue call appends one
        // entry. The list's size therefore counts how often the page was answered. null is passed
        // for the chooser params.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, handedBack::add, null);
        return handedBack;
    }

    @Test
    public void fileChosenForAPageGoesToTheCurrentTabsPage() {
        ChildActivity activity = start("systemPermMenu", 7L);
        // Moves to tab 1 first, so the result must reach the chrome client of the current tab's
        // page, PAGE_B.
        pager(activity).setCurrentItem(1);
        ArrayList<Uri[]> handedBack = askForFile(activity, PAGE_B);
        // The request the activity started for the picker, holding its Intent and request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri file = Uri.parse("content://files/1");
        // receiveResult delivers the result to the activity's onActivityResult with the request
        // code it was started with.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, handedBack.size());
        assertArrayEquals(new Uri[]{file}, handedBack.get(0));
    }

    @Test
    public void cancelledPickGivesNullAndOtherRequestsChangeNothing() {
        ChildActivity activity = start("systemPermMenu", 7L);
        ArrayList<Uri[]> handedBack = askForFile(activity, PAGE_A);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A request code one off from the real one must be ignored, which leaves the callback
        // pending and the list empty.
        activity.onActivityResult(request.requestCode + 1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x")));
        assertEquals(0, handedBack.size());
        // Cancelled with no data: the page is still answered once, with null instead of an array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, handedBack.size());
        assertNull(handedBack.get(0));
    }

    @Test
    public void appKeepsTheActivityAndTheForegroundFlag() {
        // Reset first because the flag is static; seeing true afterwards shows that starting the
        // activity set it.
        JlhsApp.atomicSetForeground(false);
        ChildActivity activity = start("noticeID", 5L);
        // Confirms the app under test runs as JlhsApp, so the static list and flag checked below
        // are the ones the activity uses.
        assertTrue(RuntimeEnvironment.getApplication() instanceof JlhsApp);
        assertTrue(JlhsApp.activityList.contains(activity));
        assertTrue(JlhsApp.foreground.get());
    }

    @Test
    public void noExtraGivesNoPages() {
        // With no menu code, URL or notice ID, the pager's adapter has no pages.
        assertEquals(0, pager(start(null, null)).getAdapter().getCount());
    }
}
