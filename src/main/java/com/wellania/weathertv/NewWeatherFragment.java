/*
 * Shows the current weather and a three-day forecast for one entry of the shared
 * MainActivity.place list, and lets the user search for new places to add. init passes a position,
 * onCreate resolves it to a WeatherLocation, and onCreateView either downloads current and
 * forecast XML through the shared Volley queue or, when the location already holds XML, parses
 * that stored text without a network call. Each parse writes its raw XML back onto the location,
 * so a later view of the same place reuses it. Searching runs openSearch, then beginsearch and
 * parseSearch; picking a result appends a new place to MainActivity.place and saves the whole list
 * as JSON in preferences.
 */
package com.wellania.weathertv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class NewWeatherFragment extends Fragment {

    TextView citytextview;
    TextView temptextview;
    TextView windtextView;
    TextView winddesView;
    TextView cloudtextview;
    TextView pressuretextview;
    TextView humiditytextview;
    TextView sunrisetextview;
    TextView sunsettextview;
    TextView dayone;
    TextView daytwo;
    TextView daythree;
    TextView dayonetemp;
    TextView daytwotemp;
    TextView daythreetemp;
    ImageView iconone;
    ImageView icontwo;
    ImageView iconthree;
    /**
     * Full-screen image behind the data views; it holds a downloaded city photo, a bundled generic
     * drawable or, while search is open, a transition from a sharp snapshot to a blurred one.
     */
    public ImageView background;
    ListView listView;
    ProgressBar progressBar;
    EditText search;
    Button cf;
    Button fave;
    /**
     * Index into MainActivity.place, read from the "val" argument in onCreate and also set as the
     * root view's tag.
     */
    int mPlacePosition;
    Typeface type;
    /**
     * Static, so every instance shares one flag; openSearch sets it, and closeSearch and a search
     * pick clear it.
     */
    public static boolean isSearchopen;
    View rootView;
    /**
     * Background bitmap saved by openSearch before the blur replaces it, and put back when a
     * search result is picked.
     */
    Bitmap mNonBlurBit;
    /**
     * True when the background came from a bundled generic drawable; onDestroy recycles the
     * background bitmap only in that case, leaving images delivered by the ImageLoader alone.
     */
    boolean isGeneric;
    WeatherLocation mLocalWeatherLocation;
    /**
     * Private preferences holding "cfpref" (0 shows Celsius, any other value Fahrenheit) and the
     * "favorites" JSON list written by parseSearch.
     */
    SharedPreferences prefs;
    private ImageLoader mImageLoader;
    /**
     * The blur runs on a copy shrunk to 40 percent per side, so a 1080x1920 snapshot becomes
     * 432x768 before ScriptIntrinsicBlur applies radius 4.5.
     */
    private static final float BLUR_RADIUS = 4.5f;
    private static final float BITMAP_SCALE = 0.4f;

    /**
     * Stores the place position in the arguments bundle under "val", so onCreate can read it back
     * even when the framework recreates the fragment from its arguments.
     */
    static NewWeatherFragment init(int val) {
        NewWeatherFragment weatherFragment = new NewWeatherFragment();
        Bundle args = new Bundle();
        args.putInt("val", val);
        weatherFragment.setArguments(args);
        return weatherFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only filled when the fragment was made through init, and the position
        // must be a valid index into MainActivity.place or get throws.
        mPlacePosition = getArguments().getInt("val");
        mLocalWeatherLocation = MainActivity.place.get(mPlacePosition);
        prefs = getActivity().getSharedPreferences("com.wellania.weathertv", Context.MODE_PRIVATE);
        // The light font is loaded once here and applied to each text view as its data is filled
        // in.
        type = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Light.ttf");
    }

    @Override
    public void onDestroy() {
        // Cancels every pending request tagged with this fragment, so Volley does not deliver
        // their responses to views that are going away.
        MainActivity.queue.cancelAll(this);
        Drawable iconOneDrawable = iconone.getDrawable();
        Drawable iconTwoDrawable = icontwo.getDrawable();
        Drawable iconThreeDrawable = iconthree.getDrawable();
        Drawable backgroundDrawable = background.getDrawable();
        // parseForecastWeather sets all three icons in one block, so the type check on the first
        // icon decides whether all three decoded bitmaps are recycled.
        if (iconOneDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) iconOneDrawable;
            BitmapDrawable bitmapDrawable2 = (BitmapDrawable) iconTwoDrawable;
            BitmapDrawable bitmapDrawable3 = (BitmapDrawable) iconThreeDrawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            bitmap.recycle();
            bitmap = bitmapDrawable2.getBitmap();
            bitmap.recycle();
            bitmap = bitmapDrawable3.getBitmap();
            bitmap.recycle();
        }
        if (backgroundDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundDrawable;
            Bitmap bit= bitmapDrawable.getBitmap();
            // Recycling is limited to a background decoded from a generic drawable by this
            // fragment; a downloaded photo has isGeneric false and is left untouched.
            if(bit != null && !bit.isRecycled()) {if(isGeneric)bit.recycle();}
        }
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.main_act, container, false);
        rootView.setTag(mPlacePosition);
        // Kept in a field because openSearch later draws this whole view into a bitmap.
        this.rootView = rootView;


        citytextview = (TextView) rootView.findViewById(R.id.citytextView);
        temptextview = (TextView) rootView.findViewById(R.id.temptextView);
        windtextView = (TextView) rootView.findViewById(R.id.windtextView);
        winddesView = (TextView) rootView.findViewById(R.id.winddescptextView);
        cloudtextview = (TextView) rootView.findViewById(R.id.cloudtextView);
        pressuretextview = (TextView) rootView.findViewById(R.id.pressuretextView);
        humiditytextview = (TextView) rootView.findViewById(R.id.humidtytextView);
        sunrisetextview = (TextView) rootView.findViewById(R.id.sunrisetextView);
        sunsettextview = (TextView) rootView.findViewById(R.id.sunsettextView);
        dayone = (TextView) rootView.findViewById(R.id.day1);
        daytwo = (TextView) rootView.findViewById(R.id.day2);
        daythree = (TextView) rootView.findViewById(R.id.day3);
        dayonetemp = (TextView) rootView.findViewById(R.id.day1temp);
        daytwotemp = (TextView) rootView.findViewById(R.id.day2temp);
        daythreetemp = (TextView) rootView.findViewById(R.id.day3temp);
        iconone = (ImageView) rootView.findViewById(R.id.icon1);
        icontwo = (ImageView) rootView.findViewById(R.id.icon2);
        iconthree = (ImageView) rootView.findViewById(R.id.icon3);
        listView = (ListView) rootView.findViewById(R.id.listView);
        background = (ImageView) rootView.findViewById(R.id.imageView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        search = (EditText) rootView.findViewById(R.id.autoCompleteTextView);

        cf = (Button) rootView.findViewById(R.id.buttonCF);
        fave = (Button) rootView.findViewById(R.id.buttonFave);

        // A cfpref of 0 labels the button Celsius-first; the same test picks the unit in each
        // temperature display below.
        if (prefs.getInt("cfpref", 0) == 0) cf.setText("°C/°F");
        else cf.setText("°F/°C");

        // All data views start hidden and each parse method reveals only the views it fills, so
        // views whose data never arrives stay invisible.
        hideUi();

        mImageLoader = VolleySingleton.getInstance().getImageLoader();

        // A null current XML means this location was never loaded, so both feeds are requested;
        // otherwise the stored text is parsed at once. A background is fetched in both cases, with
        // a new random pick each time.
        if (mLocalWeatherLocation.getCurrentWeatherXml() == null) {
            getCurrentWeatherData();
            getForecastWeatherData();
            getBackgroundImages();
        } else {

            parseCurrentWeather(mLocalWeatherLocation.getCurrentWeatherXml());
            // If no forecast text was stored, parseForecastWeather starts the download itself.
            parseForecastWeather(mLocalWeatherLocation.getForecastWeatherXml());
            getBackgroundImages();

        }

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION strips option bits so the action id can be
                // compared; only Done starts a search, yet true is returned for every action, so
                // the editor treats all of them as handled.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE: {
                        beginsearch(v.getText().toString());
                        // The box stays disabled until openSearch enables it again, which blocks a
                        // second submit while the request runs.
                        search.setEnabled(false);
                        // Sends an analytics event with the typed query as its label.
                        Tracker t = MainActivity.tracker;
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("category")
                                .setAction("search")
                                .setLabel(v.getText().toString())
                                .build());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

                        break;
                    }
                }
                return true;
            }

        });

        return rootView;
    }

    private void getCurrentWeatherData() {
        // Spaces become '+' and text is lower-cased, so city "New York" in "United States" yields
        // the query new+york+united+states.
        String mName = mLocalWeatherLocation.getCname();
        mName = mName.replace(" ", "+").toLowerCase();
        String mCountry = mLocalWeatherLocation.getCountry();
        mCountry = mCountry.replace(" ", "+").toLowerCase();

        String url = "http://api.openweathermap.org/data/2.5/find?q=" + mName + "+" + mCountry +
                "&type=like&mode=xml";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.contains("count>0</")) {
                }
                parseCurrentWeather(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast appears; the current-weather views stay hidden from
                // hideUi.
                Toast.makeText(getActivity(), "Weather not available", Toast.LENGTH_LONG).show();
            }
        });
        // Timeout 2500 ms with up to 2 retries; with multiplier 1.0 Volley adds the current
        // timeout to itself on each retry, giving 2500, 5000 and then 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        // The tag lets onDestroy cancel this request through cancelAll(this).
        stringRequest.setTag(this);
        MainActivity.queue.add(stringRequest);

    }


    private void parseCurrentWeather(String input) {
        // The raw XML is saved on the location before parsing, so a later onCreateView for this
        // place parses it again instead of refetching.
        mLocalWeatherLocation.setCurrentWeatherXml(input);

        // MainActivity.xml is one parser shared through a static field; it gets a fresh reader for
        // each document, and setInput must come before parseXMLAndStoreIt.
        WeatherXML weatherXML = new WeatherXML("");
        try {
            StringReader reader = new StringReader(input);
            MainActivity.xml.setInput(reader);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        weatherXML.parseXMLAndStoreIt(MainActivity.xml);
        // wait for the parser to finish
        while (weatherXML.parsingComplete) ;


        citytextview.setTypeface(type);
        citytextview.setText(weatherXML.getName() + ", " + weatherXML.getCountry());
        citytextview.setVisibility(View.VISIBLE);
        citytextview.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);

        // the feed reports Kelvin
        Double temp = Double.parseDouble(weatherXML.getTemperature()) - 273.15;
        temptextview.setTypeface(type);
        // Celsius shows to one decimal; Fahrenheit converts the already rounded Celsius value and
        // rounds again, so 293.65 K gives 20.5°C or 20.5*1.8+32 = 68.9°F.
        if (prefs.getInt("cfpref", 0) == 0)
            temptextview.setText(String.valueOf(round(temp, 1)) + "°C");
        else {
            Double x = round(temp, 1);
            x = ((x * 1.8) + 32);
            temptextview.setText(String.valueOf(round(x, 1)) + "°F");
        }
        // The location always stores Celsius, whatever unit is on screen.
        mLocalWeatherLocation.setTemperature(String.valueOf(round(temp, 1)));
        temptextview.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        temptextview.setVisibility(View.VISIBLE);
        windtextView.setTypeface(type);
        // A description of two characters or fewer counts as absent, and a plain "Wind speed"
        // label is used instead.
        if (weatherXML.getWindDesc().length() > 2)
            windtextView.setText(weatherXML.getWindDesc() + " - " + weatherXML.getWindSpeed() + "m/s");
        else
            windtextView.setText("Wind speed - " + weatherXML.getWindSpeed() + "m/s");
        windtextView.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        windtextView.setVisibility(View.VISIBLE);
        winddesView.setTypeface(type);
        // Shows the bearing in degrees followed by the compass point.
        winddesView.setText(weatherXML.getWindBearing() + "° " + weatherXML.getWindcompass());
        winddesView.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        winddesView.setVisibility(View.VISIBLE);
        cloudtextview.setTypeface(type);
        // Upper-cases the first character only, so "broken clouds" becomes "Broken clouds"; the
        // string needs at least one character for substring(0, 1).
        cloudtextview.setText(weatherXML.getCloud().substring(0, 1).toUpperCase() + weatherXML.getCloud().substring(1));
        cloudtextview.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        cloudtextview.setVisibility(View.VISIBLE);
        pressuretextview.setTypeface(type);
        pressuretextview.setText("Pressure: " + weatherXML.getPressure() + " hPa");
        pressuretextview.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        pressuretextview.setVisibility(View.VISIBLE);
        humiditytextview.setTypeface(type);
        humiditytextview.setText("Humidity: " + weatherXML.getHumidity() + "%");
        humiditytextview.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        humiditytextview.setVisibility(View.VISIBLE);

        sunrisetextview.setTypeface(type);
        // With a yyyy-MM-ddTHH:mm:ss value, substring(11, 16) keeps HH:mm; the time is labelled
        // UTC as given, with no conversion.
        sunrisetextview.setText("Sunrise: " + weatherXML.getSunrise().substring(11, 16) + " UTC");
        sunrisetextview.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        sunrisetextview.setVisibility(View.VISIBLE);
        sunsettextview.setTypeface(type);
        sunsettextview.setText("Sunset: " + weatherXML.getSunset().substring(11, 16) + " UTC");
        sunsettextview.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        sunsettextview.setVisibility(View.VISIBLE);
    }

    private void getForecastWeatherData() {
        String mName = mLocalWeatherLocation.getCname();
        mName = mName.replace(" ", "+").toLowerCase();
        String mCountry = mLocalWeatherLocation.getCountry();
        mCountry = mCountry.replace(" ", "+").toLowerCase();

        // units=metric makes forecast temperatures arrive in Celsius, unlike the Kelvin of the
        // current feed; cnt=7 asks for seven days, of which entries 1 to 3 are shown.
        String url = "http://api.openweathermap.org/data/2.5/forecast/daily?q=" + mName + "+" + mCountry +
                "&mode=xml&units=metric&cnt=7";

        StringRequest forecastRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a non-empty body is parsed; a failed or empty response leaves the
                        // forecast views hidden.
                        if (response != null && response.length() > 0) {
                            Log.d("resp", response);
                            parseForecastWeather(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // 3000 ms timeout and up to 2 retries, growing to 6000 and then 12000 ms with multiplier
        // 1.0.
        forecastRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 1.0f));
        forecastRequest.setTag(this);
        MainActivity.queue.add(forecastRequest);
    }

    private void parseForecastWeather(String input) {

        // A null input means no forecast text was stored yet, so a download is started and this
        // call returns; the response comes back into this method with text.
        if (input == null) getForecastWeatherData();
        else {
            mLocalWeatherLocation.setForecastWeatherXml(input);

            // Uses the separate shared parser MainActivity.mForecastXml, fed a new reader before
            // each parse.
            ForecastXML forecastXML = new ForecastXML("");
            try {
                StringReader reader = new StringReader(input);
                MainActivity.mForecastXml.setInput(reader);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            forecastXML.parseXMLAndStoreIt(MainActivity.mForecastXml);
            // wait for the parser to finish
            while (forecastXML.parsingComplete) ;
            dayone.setTypeface(type);
            daytwo.setTypeface(type);
            daythree.setTypeface(type);
            dayone.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
            daytwo.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
            daythree.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
            // Entries 1, 2 and 3 fill the three day slots; entry 0 is never shown.
            dayone.setText(getparsedate(forecastXML.getDate().get(1).toString()));
            daytwo.setText(getparsedate(forecastXML.getDate().get(2).toString()));
            daythree.setText(getparsedate(forecastXML.getDate().get(3).toString()));
            dayone.setVisibility(View.VISIBLE);
            daytwo.setVisibility(View.VISIBLE);
            daythree.setVisibility(View.VISIBLE);

            // Each day sits in its own try, so a missing or unparsable temperature leaves only
            // that day's label hidden while the others still appear.
            try {
                Double temp = Double.parseDouble(forecastXML.getTemperature().get(1).toString());
                // Celsius rounds to whole degrees, but String.valueOf of a double keeps one
                // decimal, so 21.46 shows as "21.0°C"; Fahrenheit first rounds to 21.5, then
                // 21.5*1.8+32 = 70.7 rounds to "71.0°F".
                if (prefs.getInt("cfpref", 0) == 0)
                    dayonetemp.setText(String.valueOf(round(temp, 0)) + "°C");

                else {
                    Double x = round(temp, 1);
                    x = ((x * 1.8) + 32);
                    dayonetemp.setText(String.valueOf(round(x, 0)) + "°F");
                }
                // The location stores the whole-degree Celsius value regardless of the display
                // unit.
                mLocalWeatherLocation.setTemperatureOne(String.valueOf(round(temp, 0)));


                dayonetemp.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
                dayonetemp.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            try {
                Double temp = Double.parseDouble(forecastXML.getTemperature().get(2).toString());
                if (prefs.getInt("cfpref", 0) == 0)
                    daytwotemp.setText(String.valueOf(round(temp, 0)) + "°C");
                else {
                    Double x = round(temp, 1);
                    x = ((x * 1.8) + 32);
                    daytwotemp.setText(String.valueOf(round(x, 0)) + "°F");
                }

                mLocalWeatherLocation.setTemperatureTwo(String.valueOf(round(temp, 0)));

                daytwotemp.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
                daytwotemp.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            try {
                Double temp = Double.parseDouble(forecastXML.getTemperature().get(3).toString());
                if (prefs.getInt("cfpref", 0) == 0)
                    daythreetemp.setText(String.valueOf(round(temp, 0)) + "°C");
                else {
                    Double x = round(temp, 1);
                    x = ((x * 1.8) + 32);
                    daythreetemp.setText(String.valueOf(round(x, 0)) + "°F");
                }
                mLocalWeatherLocation.setTemperatureThree(String.valueOf(round(temp, 0)));
                daythreetemp.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
                daythreetemp.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            // getIcon maps each code to a bundled drawable, so any code, known or not, yields an
            // image.
            try {
                iconone.setImageBitmap(getIcon(forecastXML.getIconType().get(1).toString()));
                iconone.setVisibility(View.VISIBLE);
                icontwo.setImageBitmap(getIcon(forecastXML.getIconType().get(2).toString()));
                icontwo.setVisibility(View.VISIBLE);
                iconthree.setImageBitmap(getIcon(forecastXML.getIconType().get(3).toString()));
                iconthree.setVisibility(View.VISIBLE);
            } catch (NullPointerException e1) {
            }
        }
    }

    private void getBackgroundImages() {
        // Picks one of five photos per city, numbered 0 to 4.
        Random generator = new Random();
        int randomNum = generator.nextInt(5) + 0;
        // Country and city are lower-cased with spaces as underscores, so "United States" and "New
        // York" with pick 3 give the path united_states_new_york/united_states_new_york3.jpeg.
        String urlString = "http://backgrounds.example/weathertv/" + mLocalWeatherLocation.getCountry().replace(" ", "_").toLowerCase() + "_"
                + mLocalWeatherLocation.getCname().replace(" ", "_").toLowerCase() +
                "/" + mLocalWeatherLocation.getCountry().replace(" ", "_").toLowerCase() +
                "_" + mLocalWeatherLocation.getCname().replace(" ", "_").toLowerCase() + String.valueOf(randomNum) + ".jpeg";
        mImageLoader.get(urlString, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                try {
                    // The ImageLoader can call this first with isImmediate true and a null bitmap
                    // before the download ends, then again with the image; isGeneric is cleared on
                    // either call.
                    background.setImageBitmap(response.getBitmap());
                    isGeneric = false;
                } catch (NullPointerException ignore) {
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // fall back to the first image of the city, then to a bundled generic background
                String nurlString = "http://backgrounds.example/weathertv/" + mLocalWeatherLocation.getCountry().replace(" ", "_").toLowerCase() + "_"
                        + mLocalWeatherLocation.getCname().replace(" ", "_").toLowerCase() +
                        "/" + mLocalWeatherLocation.getCountry().replace(" ", "_").toLowerCase() +
                        "_" + mLocalWeatherLocation.getCname().replace(" ", "_").toLowerCase() + "0.jpeg";
                // Second try uses photo 0, the one number every city folder is asked for here.
                mImageLoader.get(nurlString, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        try {
                            background.setImageBitmap(response.getBitmap());
                            isGeneric = false;
                        } catch (NullPointerException ignore) {
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Draws a generic number from 1 to 8 and redraws at most twice when it is
                        // already in MainActivity.randombackground; the third draw is used even if
                        // taken, so repeats across pages are less likely but possible.
                        Random generator = new Random();
                        int i = generator.nextInt(8) + 1;
                        if (MainActivity.randombackground.contains(String.valueOf(i))) {
                            i = generator.nextInt(8) + 1;

                            if (MainActivity.randombackground.contains(String.valueOf(i))) {
                                i = generator.nextInt(8) + 1;
                            }
                        }
                        String name = "generic" + String.valueOf(i);
                        MainActivity.randombackground.add(String.valueOf(i));
                        try {
                            // getIdentifier turns a name such as generic5 into its drawable id;
                            // any exception here leaves the current background and isGeneric
                            // unchanged.
                            int resID = getResources().getIdentifier(name, "drawable", getActivity().getPackageName());

                            background.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), resID));
                            isGeneric = true;
                        } catch (Exception ignored) {
                        }

                    }
                });

            }
        });
    }

    /**
     * Turns a forecast date into a short label without the year; the input is expected as exactly
     * yyyy-MM-dd, which substring(5) cuts to MM-dd and replace turns into MM/dd before a fixed
     * year 00 is appended for the MM/dd/yy pattern.
     */
    private String getparsedate(String mdate) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        Date date = null;
        // drop the year
        mdate = mdate.substring(5, mdate.length());
        mdate = mdate.replace("-", "/");
        try {
            date = sdf.parse(mdate + "/00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The flags ask DateUtils for a date with an abbreviated weekday and no year, in the
        // device locale.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NO_YEAR;
        return DateUtils.formatDateTime(getActivity(), date.getTime(), flags);
    }

    /**
     * Hides every data view plus the result list and search box; the background and progress bar
     * keep their state.
     */
    private void hideUi() {
        citytextview.setVisibility(View.INVISIBLE);
        temptextview.setVisibility(View.INVISIBLE);
        windtextView.setVisibility(View.INVISIBLE);
        winddesView.setVisibility(View.INVISIBLE);
        cloudtextview.setVisibility(View.INVISIBLE);
        pressuretextview.setVisibility(View.INVISIBLE);
        humiditytextview.setVisibility(View.INVISIBLE);
        sunrisetextview.setVisibility(View.INVISIBLE);
        sunsettextview.setVisibility(View.INVISIBLE);
        dayone.setVisibility(View.INVISIBLE);
        daytwo.setVisibility(View.INVISIBLE);
        daythree.setVisibility(View.INVISIBLE);
        dayonetemp.setVisibility(View.INVISIBLE);
        daytwotemp.setVisibility(View.INVISIBLE);
        daythreetemp.setVisibility(View.INVISIBLE);
        iconone.setVisibility(View.INVISIBLE);
        icontwo.setVisibility(View.INVISIBLE);
        iconthree.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);
        search.setVisibility(View.INVISIBLE);

    }

    /**
     * Rounds half up through a BigDecimal built from the exact binary value of the double, so
     * round(20.46, 1) is 20.5 and round(-0.05, 1) is -0.1, but round(2.345, 2) is 2.34 because the
     * stored double lies just below 2.345; negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Maps a forecast icon code to a bundled drawable; the d and n forms of each code give the
     * same picture, and any unlisted code gets the cloud image. A new bitmap is decoded on every
     * call, and onDestroy later recycles the three it set.
     */
    private Bitmap getIcon(String input) {
        Bitmap bitmap;
        switch (input) {
            case "01d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.sun);
                break;
            case "02d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.sun_cloud);
                break;
            case "03d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cloud);
                break;
            case "04d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cloud);
                break;
            case "09d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.rain);
                break;
            case "10d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.sun_rain);
                break;
            case "11d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cloud_lightning);
                break;
            case "13d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.snow);
                break;
            case "50d":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.mist);
                break;
            case "01n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.sun);
                break;
            case "02n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.sun_cloud);
                break;
            case "03n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cloud);
                break;
            case "04n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cloud);
                break;
            case "09n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.rain);
                break;
            case "10n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.sun_rain);
                break;
            case "11n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cloud_lightning);
                break;
            case "13n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.snow);
                break;
            case "50n":
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.mist);
                break;
            default:
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cloud);
                break;
        }
        return bitmap;
    }

    /**
     * Shrinks the image by BITMAP_SCALE without filtering, blurs the small copy on RenderScript
     * and returns it at the reduced size; the input bitmap is not modified.
     */
    public static Bitmap blur(Context ctx, Bitmap image) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // createBitmap copies the scaled input, giving an output of identical size and config,
        // which the two allocations need to match.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);


        RenderScript rs = RenderScript.create(ctx);
        // Element.U8_4 expects four 8-bit channels, which the ARGB_8888 snapshot from
        // getBitmapFromView provides.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blur writes into the output allocation; copyTo moves the pixels back into
        // outputBitmap before the RenderScript context is destroyed.
        tmpOut.copyTo(outputBitmap);
        rs.destroy();
        return outputBitmap;
    }





    private String convertTemp(String value, String pref) {
        Double x = Double.parseDouble(value);
        if (pref == "F") {
            Double y = ((x) * 9 / 5) + 32;
            value = String.valueOf(round(y, 0));
        } else value="0";
        return value;
    }

    /**
     * Snapshots the page, fades from the sharp snapshot to a blurred copy over 300 ms, hides the
     * data views and the MainActivity page indicator, and shows an empty, enabled search box with
     * the keyboard.
     */
    public void openSearch() {
        Drawable backgroundDrawable = background.getDrawable();
        // Only a BitmapDrawable background is saved, so the pick handler in parseSearch can put it
        // back after the transition drawable replaces it.
        if (backgroundDrawable instanceof BitmapDrawable) mNonBlurBit = ((BitmapDrawable) backgroundDrawable).getBitmap();
        // rootView must already be laid out, since getBitmapFromView sizes its bitmap from the
        // view's width and height and a zero size makes createBitmap throw.
        Bitmap currBit = getBitmapFromView(rootView);
        Bitmap blurredBitmap = blur(getActivity(), currBit);
        Drawable[] layers = new Drawable[2];
        layers[0] = new BitmapDrawable(getResources(), currBit);
        layers[1] = new BitmapDrawable(getResources(), blurredBitmap);
        // Layer 0 is the sharp snapshot and layer 1 the blurred one; startTransition fades layer 1
        // in over the given 300 ms.
        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        background.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(300);
        background.postInvalidate();


        citytextview.setVisibility(View.INVISIBLE);
        temptextview.setVisibility(View.INVISIBLE);
        windtextView.setVisibility(View.INVISIBLE);
        winddesView.setVisibility(View.INVISIBLE);
        cloudtextview.setVisibility(View.INVISIBLE);
        pressuretextview.setVisibility(View.INVISIBLE);
        humiditytextview.setVisibility(View.INVISIBLE);
        sunrisetextview.setVisibility(View.INVISIBLE);
        sunsettextview.setVisibility(View.INVISIBLE);
        dayone.setVisibility(View.INVISIBLE);
        daytwo.setVisibility(View.INVISIBLE);
        daythree.setVisibility(View.INVISIBLE);
        dayonetemp.setVisibility(View.INVISIBLE);
        daytwotemp.setVisibility(View.INVISIBLE);
        daythreetemp.setVisibility(View.INVISIBLE);
        iconone.setVisibility(View.INVISIBLE);
        icontwo.setVisibility(View.INVISIBLE);
        iconthree.setVisibility(View.INVISIBLE);
        MainActivity.titleIndicator.setVisibility(View.INVISIBLE);
        search.setVisibility(View.VISIBLE);
        search.setText("");
        search.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        isSearchopen = true;
    }

    private void beginsearch(String query) {
        // Uri.encode percent-escapes the raw query, so "san jose" becomes san%20jose, unlike the
        // '+' joining used for saved places.
        String reformatString = Uri.encode(query);
        String searchString = "http://api.openweathermap.org/data/2.5/find?q=" + reformatString +
                "&type=like&mode=xml";
        progressBar.setVisibility(View.VISIBLE);
        StringRequest searchRequest = new StringRequest(Request.Method.GET, searchString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseSearch(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner is hidden and closeSearch restores the data views.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), "Search failed", Toast.LENGTH_LONG).show();
                closeSearch();
            }
        });
        searchRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        searchRequest.setTag(this);
        MainActivity.queue.add(searchRequest);
    }

    /**
     * Handles the search XML: with at least one match it fills the result list and wires the pick
     * handler, otherwise it shows a "No results" dialog whose OK button closes the search.
     */
    private void parseSearch(String input) {
        progressBar.setVisibility(View.INVISIBLE);
        search.setVisibility(View.INVISIBLE);
        // The search reuses the forecast parser MainActivity.mForecastXml, fed a fresh reader
        // first.
        final SearchXML searchXML = new SearchXML("");
        try {
            StringReader reader = new StringReader(input);
            MainActivity.mForecastXml.setInput(reader);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        searchXML.parseXMLAndStoreIt(MainActivity.mForecastXml);
        // wait for the parser to finish
        while (searchXML.parsingComplete) ;
        // At least one country entry counts as a hit; SearchXML's name and country lists are read
        // by the same row position, so they must stay aligned.
        if (searchXML.getCountry().size() > 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);



            // runOnUiThread runs the Runnable at once when already on the UI thread, and posts it
            // otherwise.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    // Each row shows one string from getListformat in the countrydetail view of
                    // the searchrow layout.
                    listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.searchrow, R.id.countrydetail, searchXML.getListformat()));
                    listView.invalidate();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            String name = searchXML.getName().get(position);
                            String country = searchXML.getCountry().get(position);

                            // short values are country codes
                            if(country.length()<4){
                                // new Locale("", code).getDisplayCountry() turns a code such as
                                // "DE" into the country name in the device language; values of
                                // four or more characters are kept as given.
                                Locale loc = new Locale("", country);
                                country = loc.getDisplayCountry();
                            }
                            // Any name containing both "united" and "states" is stored as "usa".
                            if(country.toLowerCase().contains("united")
                                    && country.toLowerCase().contains("states"))country="usa";

                            citytextview.setVisibility(View.VISIBLE);
                            temptextview.setVisibility(View.VISIBLE);
                            windtextView.setVisibility(View.VISIBLE);
                            winddesView.setVisibility(View.VISIBLE);
                            cloudtextview.setVisibility(View.VISIBLE);
                            pressuretextview.setVisibility(View.VISIBLE);
                            humiditytextview.setVisibility(View.VISIBLE);
                            sunrisetextview.setVisibility(View.VISIBLE);
                            sunsettextview.setVisibility(View.VISIBLE);
                            search.setVisibility(View.INVISIBLE);
                            dayone.setVisibility(View.VISIBLE);
                            daytwo.setVisibility(View.VISIBLE);
                            daythree.setVisibility(View.VISIBLE);
                            dayonetemp.setVisibility(View.VISIBLE);
                            daytwotemp.setVisibility(View.VISIBLE);
                            daythreetemp.setVisibility(View.VISIBLE);
                            iconone.setVisibility(View.VISIBLE);
                            icontwo.setVisibility(View.VISIBLE);
                            iconthree.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.INVISIBLE);

                            MainActivity.titleIndicator.setVisibility(View.VISIBLE);

                            MainActivity.isSearchopen = false;
                            isSearchopen = false;
                            // Puts back the bitmap saved by openSearch in place of the blurred
                            // transition.
                            background.setImageBitmap(mNonBlurBit);
                            // Compares by exact city and country strings; proceed ends true only
                            // when the loop finds no match, and an entry with a null city is
                            // passed over.
                            boolean proceed = false;
                            for (WeatherLocation d : MainActivity.place) {
                                if (d.getCname() != null &&
                                        d.getCname().equals(name) &&
                                        d.getCountry().equals(country)) {
                                    Toast.makeText(getActivity(), "Already exists", Toast.LENGTH_LONG).show();
                                    proceed = false;
                                    break;
                                } else proceed = true;
                            }
                            if (proceed) {
                                WeatherLocation
                                        weatherLocation = new WeatherLocation();
                                weatherLocation.setCname(name);
                                weatherLocation.setCountry(country);
                                MainActivity.titleIndicator.setVisibility(View.VISIBLE);
                                // The new place goes to the end of the list, the adapter is told
                                // to refresh, and setCurrentItem with size(), one past the last
                                // index, lets the pager clamp to the new last page.
                                MainActivity.place.add(weatherLocation);
                                MainActivity.mPagerAdapter.notifyDataSetChanged();
                                MainActivity.mPager.setCurrentItem(MainActivity.place.size());
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                Gson gson = new Gson();
                                // Gson serializes the whole place list into the "favorites" key;
                                // commit writes synchronously and returns whether it succeeded.
                                String jsonx = gson.toJson(MainActivity.place);
                                prefsEditor.putString("favorites", jsonx);
                                prefsEditor.commit();
                            }

                        }
                    });

                }
            });
        } else {
            // No matches: the keyboard is hidden and a dialog is shown, whose OK hides the list
            // and calls closeSearch.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle("Oops");
                    alertDialog.setMessage("No results found!");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    listView.setVisibility(View.INVISIBLE);
                                    closeSearch();
                                }
                            });
                    alertDialog.show();
                }
            });
        }
    }


    /**
     * Draws the view's background, or white when it has none, and then the view itself into a new
     * ARGB_8888 bitmap of the view's size, so transparent areas come out white.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }


    /**
     * Undoes openSearch: shows the data views and page indicator, clears both search flags, and
     * replaces the blurred background with a generic drawable picked as in the image fallback
     * rather than the saved mNonBlurBit.
     */
    private void closeSearch() {
        citytextview.setVisibility(View.VISIBLE);
        temptextview.setVisibility(View.VISIBLE);
        windtextView.setVisibility(View.VISIBLE);
        winddesView.setVisibility(View.VISIBLE);
        cloudtextview.setVisibility(View.VISIBLE);
        pressuretextview.setVisibility(View.VISIBLE);
        humiditytextview.setVisibility(View.VISIBLE);
        sunrisetextview.setVisibility(View.VISIBLE);
        sunsettextview.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
        dayone.setVisibility(View.VISIBLE);
        daytwo.setVisibility(View.VISIBLE);
        daythree.setVisibility(View.VISIBLE);
        dayonetemp.setVisibility(View.VISIBLE);
        daytwotemp.setVisibility(View.VISIBLE);
        daythreetemp.setVisibility(View.VISIBLE);
        iconone.setVisibility(View.VISIBLE);
        icontwo.setVisibility(View.VISIBLE);
        iconthree.setVisibility(View.VISIBLE);

        MainActivity.titleIndicator.setVisibility(View.VISIBLE);

        // The activity's flag is cleared here, and this class's static isSearchopen at the end of
        // the method.
        MainActivity.isSearchopen = false;
        // Same pick as the image fallback: a number from 1 to 8, redrawn at most twice while it is
        // already listed in MainActivity.randombackground.
        Random generator = new Random();
        int i = generator.nextInt(8) + 1;
        if (MainActivity.randombackground.contains(String.valueOf(i))) {
            i = generator.nextInt(8) + 1;

            if (MainActivity.randombackground.contains(String.valueOf(i))) {
                i = generator.nextInt(8) + 1;
            }
        }
        String name = "generic" + String.valueOf(i);
        MainActivity.randombackground.add(String.valueOf(i));

        try {
            int resID = getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
            background.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), resID));
        } catch (Exception ignored) {
        }
        // Marks the background as generic so onDestroy recycles it.
        isGeneric = true;
        isSearchopen = false;
    }

}
