/*
 * Hosts a pager with one NewWeatherFragment per saved place, each titled with its place name.
 * onCreate fills the static fields that other classes read directly, such as the Volley queue that
 * VolleySingleton builds on, so it has to run before them. Places come from the favorites JSON in
 * shared preferences, and the unit button flips cfpref and rebinds the adapter so every page is
 * built again.
 */
package com.wellania.weathertv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

    public static ArrayList<WeatherLocation> place;
    public static RequestQueue queue;
    public static XmlPullParser xml;
    public static XmlPullParser mForecastXml;
    public static Tracker tracker;
    public static PagerTitleStrip titleIndicator;
    public static boolean isSearchopen;
    public static ArrayList<String> randombackground = new ArrayList<>();
    public static FragmentStatePagerAdapter mPagerAdapter;
    public static ViewPager mPager;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("com.wellania.weathertv", Context.MODE_PRIVATE);
        // With nothing stored, the default "[]" gives an empty list, which the check below fills
        // with London, United Kingdom so that the pager starts with at least one page.
        place = new Gson().fromJson(prefs.getString("favorites", "[]"),
                new TypeToken<ArrayList<WeatherLocation>>() {
                }.getType());
        if (place.isEmpty()) {
            WeatherLocation weatherLocation = new WeatherLocation();
            weatherLocation.setCname("London");
            weatherLocation.setCountry("United Kingdom");
            place.add(weatherLocation);
        }
        queue = Volley.newRequestQueue(this);
        xml = Xml.newPullParser();
        mForecastXml = Xml.newPullParser();
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");

        titleIndicator = (PagerTitleStrip) findViewById(R.id.titleIndicator);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }

    // the fave button: search on the page shown
    public void onFaveClick(View view) {
        ((NewWeatherFragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem())).openSearch();
    }

    // the °C/°F button: the pages are made again in the other unit from their stored answers
    public void onCFClick(View view) {
        // Toggles cfpref between 0 and 1; a missing key counts as 0, so the first click stores 1.
        // commit writes before returning, so the value is saved before the pages are rebuilt.
        prefs.edit().putInt("cfpref", prefs.getInt("cfpref", 0) == 0 ? 1 : 0).commit();
        int current = mPager.getCurrentItem();
        // Setting the adapter again throws away the current pages, makes them anew and puts the
        // pager back on page 0, so the index saved just above is restored next.
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(current);
    }

    /**
     * getCount and getPageTitle read the static place list each time they are called, so the pages
     * follow that list, and each page is given only its index into it.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return NewWeatherFragment.init(position);
        }

        @Override
        public int getCount() {
            return place.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return place.get(position).getCname();
        }
    }
}
