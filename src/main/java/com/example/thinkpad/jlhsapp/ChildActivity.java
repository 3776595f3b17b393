/*
 * Shows one of three kinds of content, picked from the launch intent's extras: a strip of tabs
 * with one web page per child entry of a permission menu, a single web page, or the title and body
 * of a notice. Each page is built up front into a list of views that MyPagerAdapter hands to the
 * ViewPager. Tab clicks and page swipes both update viewList and curIdx, so the tab marker stays
 * on the shown page. curIdx also decides which page's chrome client receives activity results.
 */
package com.example.thinkpad.jlhsapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.noptc.common.JlhsApp;
import com.noptc.common.MyWebChromeClient;
import com.noptc.packet.DbInterface;
import com.noptc.packet.NetInterface;
import com.noptc.packet.SystemPerm;
import com.noptc.packet.Transaction;

import java.util.ArrayList;

/**
 * Acts as the click listener for every tab title it creates, so onClick must map the clicked view
 * back to a tab index.
 */
public class ChildActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lets the anonymous back-button listener reach the activity to call finish().
     */
    ChildActivity selfActivity = this;
    private ViewPager mViewPager;
    /**
     * One entry per tab, where list position equals tab index and pager page index; after setup
     * only the first entry has showImage set to 1.
     */
    ArrayList<TitleView> viewList = new ArrayList<TitleView>();
    /**
     * One client per WebView, added in page order, so in menu mode its index lines up with curIdx.
     */
    ArrayList<MyWebChromeClient> chromeClientList = new ArrayList<MyWebChromeClient>();
    /**
     * Index of the tab last selected by click or swipe; starts at 0, matching the first page
     * shown.
     */
    int curIdx=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfActivity = this;

        setContentView(R.layout.activity_child);

        JlhsApp.addActivity(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden so the custom toolbar_title text view is the only title
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleTextView = findViewById(R.id.toolbar_title);
        titleTextView.setText(R.string.app_name);
        TextView returnView=findViewById(R.id.toolbar_back);
        returnView.setText("<返回");
        // The back label closes this activity and returns to whatever started it.
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selfActivity.finish();
            }
        });
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        JlhsApp.atomicSetForeground(true);
    }

    public void initViews() {
        mViewPager = findViewById(R.id.viewFlipper1);
        ArrayList<View> mList = new ArrayList<View>();
        LinearLayout linearLayoutTitle=findViewById(R.id.linearLayoutTitle);

        int curPageIdx=0;
        long mainMenuCode=0,noticeID=0;
        // The checks below try the menu code first, then webUrl, then noticeID; an extra that is
        // absent keeps its default of 0 or null and is skipped.
        mainMenuCode=getIntent().getLongExtra("systemPermMenu",mainMenuCode);
        noticeID=getIntent().getLongExtra("noticeID",noticeID);
        String webUrl=getIntent().getStringExtra("webUrl");

        if(mainMenuCode>0) {
            DbInterface.DbPermMenu mainMenu = Transaction.getMainMenu(mainMenuCode);
            if (mainMenu != null && mainMenu.childList != null) {
                for (int i = 0; i < mainMenu.childList.size(); i++) {
                    DbInterface.DbPermMenu childMenu = mainMenu.childList.get(i);
                    View viewContent = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.title_view, null);
                    TextView titleTextView = viewContent.findViewById(R.id.titleview);
                    ImageView imageView = viewContent.findViewById(R.id.titleimage);
                    // The view id is set to the loop index so onClick can read the tab index back
                    // with getId(); for example, the third tab gets id 2.
                    titleTextView.setId(i);
                    titleTextView.setText(childMenu.menuName);
                    titleTextView.setOnClickListener(this);
                    linearLayoutTitle.addView(viewContent);
                    TitleView titleView = new TitleView();
                    titleView.title = titleTextView;
                    titleView.image = imageView;
                    // Only the first tab shows its marker image at start, matching the first page.
                    if (i > 0) {
                        imageView.setVisibility(View.INVISIBLE);
                        titleView.showImage = 0;
                    } else
                        titleView.showImage = 1;
                    viewList.add(titleView);
                    String url = childMenu.url;
                    if (url != null && url.length() > 0 && !url.startsWith("http://") && !url.startsWith("https://"))
                        url = SystemPerm.urlPrev + url;
                    // The authCode query parameter carries NetInterface.cookie; an empty menu URL
                    // leaves the page a blank WebView.
                    addView(mList, url != null && url.length() > 0 ? url + "?authCode=" + NetInterface.cookie : null);
                }
            }
        } else if(webUrl!=null && webUrl.length()>0) {
            // A single page needs no tab strip, so it is removed from the layout.
            linearLayoutTitle.setVisibility(View.GONE);
            // Only http or https addresses are loaded; any other scheme yields a blank WebView
            // page.
            addView(mList,isWebUrl(webUrl) ? webUrl : null);
        } else if(noticeID>0){
            linearLayoutTitle.setVisibility(View.GONE);
            View view= LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.notice_content,null);
            TextView infoTitleTextView=view.findViewById(R.id.infoTitle);
            TextView infoContentTextView=view.findViewById(R.id.infoContent);
            // noticeList is shared, so it is scanned under its read lock; if no notice matches the
            // ID, the two text views keep their layout defaults.
            Transaction.noticeLock.readLock().lock();
            for(int i = 0; i< Transaction.noticeList.size(); i++){
                DbInterface.DbNotice notice=Transaction.noticeList.get(i);
                if(notice.noticeID==noticeID){
                    infoTitleTextView.setText(notice.title);
                    infoContentTextView.setText(notice.content);
                    break;
                }
            }
            Transaction.noticeLock.readLock().unlock();
            mList.add(view);
        }
        // When no extra matched, mList is empty and the pager shows no pages.
        MyPagerAdapter adapter = new MyPagerAdapter(mList);
        mViewPager.setAdapter(adapter);
        // The adapter also serves as the page listener so swipes can move the tab marker.
        mViewPager.setOnPageChangeListener(adapter);
        mViewPager.setCurrentItem(curPageIdx);
    }

    @Override
    public void onClick(View view) {
        int index = view.getId();
        // Finds the first tab with its marker shown and hides that marker unless it belongs to the
        // clicked tab.
        for (int i = 0; i < viewList.size(); i++) {
            if (viewList.get(i).showImage == 1) {
                if (i != index) {
                    viewList.get(i).image.setVisibility(ImageView.INVISIBLE);
                    viewList.get(i).showImage = 0;
                }
                break;
            }
        }
        if (viewList.get(index).showImage == 0) {
            viewList.get(index).image.setVisibility(ImageView.VISIBLE);
            viewList.get(index).showImage = 1;
        }
        if (index != curIdx) {
            curIdx = index;
        }
        // If this changes the page, onPageSelected then finds the marker already on index and
        // leaves the tabs unchanged.
        mViewPager.setCurrentItem(index);
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Builds one WebView page and appends it to pageList; its chrome client is stored at the same
     * position in chromeClientList.
     */
    private void addView(ArrayList<View> pageList, String url) {
        WebView webView = new WebView(this);
        final MyWebChromeClient chromeClient = new MyWebChromeClient(this);
        chromeClientList.add(chromeClient);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // A null or empty URL still adds the WebView, so page positions stay in step with tab
        // indices.
        if (url != null && url.length() > 0)
            webView.loadUrl(url);
        pageList.add(webView);
    }

    /**
     * Serves the views built in initViews instead of creating new ones, so each WebView keeps its
     * loaded page as it leaves and re-enters the pager.
     */
    class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private ArrayList<View> mList;
        /**
         * Set to 1 while the user drags the pager and back to 0 for any other scroll state.
         */
        private int isScrolling = 0;
        private int lastValue = 0;

        public MyPagerAdapter(ArrayList<View> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view leaves the container but stays in mList, so instantiateItem can add the
            // same instance again later.
            container.removeView(mList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page object is the view itself, which is why isViewFromObject compares by
            // identity.
            container.addView(mList.get(position), 0);
            return mList.get(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                isScrolling = 1;
            } else {
                isScrolling = 0;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // lastValue tracks the last pixel offset, except when dragging on page 0 with an
            // offset lower than the stored one.
            if (position == 0 && isScrolling == 1 && lastValue > positionOffsetPixels) {

            } else {
                lastValue = positionOffsetPixels;
            }
        }


        @Override
        public void onPageSelected(int index) {
            isScrolling = 0;
            int needMove = 0;
            // In web-page and notice modes viewList is empty, so this guard skips all tab
            // handling.
            if (index >= 0 && viewList.size() > index) {
                for (int i = 0; i < viewList.size(); i++) {
                    if (viewList.get(i).showImage == 1) {
                        if (i != index) {
                            viewList.get(i).image.setVisibility(ImageView.INVISIBLE);
                            viewList.get(i).showImage = 0;
                            // needMove becomes 1 when the old tab was to the right of the new one
                            // and 2 when it was to the left; either value only enables the strip
                            // adjustment below.
                            if (i > index) {
                                needMove = 1;
                            } else {
                                needMove = 2;
                            }
                        }
                        break;
                    }
                }
                // curIdx is updated only here, when the marker actually moves onto the selected
                // tab.
                if (viewList.get(index).showImage == 0) {
                    viewList.get(index).image.setVisibility(ImageView.VISIBLE);
                    viewList.get(index).showImage = 1;
                    if (index != curIdx) {
                        curIdx = index;
                    }
                }
                if (needMove > 0) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenWidth = dm.widthPixels;
                    LinearLayout linearLayoutTitle=findViewById(R.id.linearLayoutTitle);
                    int titleLocation[] = new int[2];
                    // The tab's on-screen x position decides the strip's motion: with a screen
                    // width of 1080 and a tab at x=1200, the strip slides left by 1200 pixels over
                    // one second and stays there; at x≤1080 its left edge is set to 0.
                    viewList.get(index).title.getLocationOnScreen(titleLocation);
                    if(titleLocation[0]>screenWidth){
                        TranslateAnimation animation = new TranslateAnimation(0 , -titleLocation[0], 0, 0);
                        animation.setDuration(1000);//设置动画持续时间
                        animation.setFillAfter(true);//动画执行完后是否停留在执行完的状态
                        linearLayoutTitle.startAnimation(animation);
                    } else if(titleLocation[0]<= screenWidth) {
                        linearLayoutTitle.setLeft(0);
                    }
                }
            }
        }
    }

    /**
     * Holds one tab's title view and marker image; showImage is 1 while the marker is visible and
     * 0 while it is hidden.
     */
    class TitleView {
        public TextView title = null;
        public ImageView image = null;
        public int showImage = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sends the result to the chrome client of the current tab; the bounds check skips this
        // when there are no web pages or curIdx is out of range.
        if(chromeClientList.size()>0 && curIdx<chromeClientList.size() && curIdx>=0)
            chromeClientList.get(curIdx).onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
