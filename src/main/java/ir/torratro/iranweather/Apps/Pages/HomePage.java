/*
 * Builds the home screen as a two-page ViewPager, with the tools page at position 0 and the
 * current-weather page at position 1. The constructor creates both sub-pages; onCreateView keeps
 * the inflater and calls setupPager, which connects the adapter, page transformer and centering
 * tab layout and then opens the weather page. Menu clicks handled in defaultButtonClick switch
 * between the two pages.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.Apps.Base.MyApp;
import ir.torratro.iranweather.Apps.Component.CenteringTabLayout;
import ir.torratro.iranweather.Apps.Component.pageTransform.ViewPagerTransformer;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;

import java.util.Vector;

public class HomePage extends BaseFragment {
    public ViewPager pager;
    HomeToolsPage servicesPage;
    HomeWeatherPage weatherPage;
    private CenteringTabLayout tabLayout;

    public HomePage() {
        servicesPage = new HomeToolsPage("سایر خدمات");
        weatherPage = new HomeWeatherPage("وضع هوا");

        //title
        title = "سازمان هواشناسی کشور";

        loaded = true;
    }

    /**
     * Each page view is built by its sub-page when the pager asks for it and removed again when it
     * is destroyed.
     */
    class HomePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position == 0)
                view = servicesPage.createView(inflater, container);
            else
                view = weatherPage.createView(inflater, container);
            ((ViewPager) container).addView(view);
            // The view itself serves as the page key, which is why isViewFromObject compares by
            // identity.
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab text comes from getTitles through setTabs instead; its order must match the page
            // positions.
            return null;
        }

        public Vector<String> getTitles() {
            Vector<String> list = new Vector<String>();
            list.add(servicesPage.label);
            list.add(weatherPage.title);
            return list;
        }
    }

    public void setupPager() {
        //title
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        HomePagerAdapter adapter = new HomePagerAdapter();
        pager.setAdapter(adapter);
        pager.setPageTransformer(true, new ViewPagerTransformer());

        // تنظيم تب ها
        tabLayout = (CenteringTabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        Vector<String> titles = adapter.getTitles();
        // Relies on the inflater field, which onCreateView assigns before calling setupPager.
        tabLayout.setTabs(inflater, null, titles);

        // بازگشت به تب وضع هوا
        pager.setCurrentItem(adapter.getCount() - 1);
    }

    @Override
    public void defaultButtonClick(View v) {
        super.defaultButtonClick(v);
        // Menu ids map to fixed positions: 1 for weather, 0 for tools.
        if (v.getId() == R.id.menuItemWeather)
            pager.setCurrentItem(1);
        else if (v.getId() == R.id.menuItemTools)
            pager.setCurrentItem(0);
    }

    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_home, container, false);
        this.inflater = inflater;

        //Analytics
        MyApp.eventTracker.trackEvent(ApiConfig.AnalyticsEvent.PageHome);

        setupPager();
        return rootView;
    }
}
