/*
 * Drives MainActivity under Robolectric against StubServer and checks the pager's pages, the city
 * search, the units button and the favorites kept in shared preferences. start seeds the stored
 * favorites, then builds the activity. runUntil steps the main looper while network threads
 * answer, and loaded uses it to wait until a page has drawn everything. The tests share state
 * through MainActivity's static fields, StubServer.asked and the preferences, and a test clears
 * StubServer.asked right before the steps whose requests it counts.
 */
package com.wellania.weathertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two favorites written in the stored JSON form: London makes page 0 and Paris, France makes
     * page 1.
     */
    static final String LONDON_PARIS = "[{\"cname\":\"London\",\"country\":\"United Kingdom\"},"
            + "{\"cname\":\"Paris\",\"country\":\"France\"}]";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any activity exists, because pages ask for
        // weather while the activity starts.
        StubServer.start();
    }

    // runs the main looper while the network threads work, until the condition holds
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 200 rounds moves the Robolectric clock on by 100 ms and then really sleeps
        // 25 ms, so the background threads get at least about 5 s of real time before the wait
        // gives up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // Checking once more after the loop lets a condition first met in the last round pass, and
        // any other ending fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static NewWeatherFragment page(int position) {
        // Asked afresh on each call and never cached, so a fragment the pager has rebuilt is the
        // one found.
        return (NewWeatherFragment) MainActivity.mPagerAdapter.instantiateItem(MainActivity.mPager, position);
    }

    static Bitmap bitmap(ImageView view) {
        // Null when no drawable is set or it isn't a bitmap, which lets waits treat "background
        // set" as a non-null check.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    // the page's current weather, forecast and background are all shown
    static NewWeatherFragment loaded(int position) throws InterruptedException {
        // Visible temperature text stands for the current answer and a visible third forecast icon
        // for the forecast answer. Each check fetches the page by position again.
        runUntil(() -> page(position).temptextview.getVisibility() == View.VISIBLE
                && page(position).iconthree.getVisibility() == View.VISIBLE
                && bitmap(page(position).background) != null);
        return page(position);
    }

    static SharedPreferences prefs() {
        // The file the tests seed "favorites" into and read "favorites" and "cfpref" back from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.wellania.weathertv", Context.MODE_PRIVATE);
    }

    static MainActivity start(String favorites) {
        // commit writes before the activity is built, so the seeded list is the one it reads. Null
        // leaves any stored list as it is, which is how a second start keeps a place added
        // earlier.
        if (favorites != null) prefs().edit().putString("favorites", favorites).commit();
        // setup() runs the activity through create, start and resume, so its pager and pages exist
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // the fave button, a city typed and Done: the result list, the dialog or the search closed
    static void search(NewWeatherFragment page, String city) throws InterruptedException {
        // Each search first checks that the fave button swapped the city label for an enabled,
        // visible search box.
        page.fave.performClick();
        assertEquals(View.VISIBLE, page.search.getVisibility());
        assertTrue(page.search.isEnabled());
        assertEquals(View.INVISIBLE, page.citytextview.getVisibility());
        page.search.setText(city);
        // Sends the keyboard's Done action to the box, which is what submits the search.
        page.search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The box leaves the screen after results, after the no-results dialog and after a
        // failure, so this one wait fits every outcome.
        runUntil(() -> page.search.getVisibility() != View.VISIBLE);
    }

    static void tapRow(NewWeatherFragment page, int row) {
        // performItemClick needs a row view, so the adapter builds one; the row index is passed as
        // both position and id.
        page.listView.performItemClick(page.listView.getAdapter().getView(row, null, page.listView), row, row);
    }

    static boolean askedWeather() {
        // Only request paths under /data/ count as weather requests; other paths the stub serves
        // are ignored.
        return StubServer.asked.stream().anyMatch(path -> path.startsWith("/data/"));
    }

    @Test
    public void startOpensAPageForLondon() throws Exception {
        start(null);
        assertEquals(1, MainActivity.mPagerAdapter.getCount());
        assertEquals("United Kingdom", MainActivity.place.get(0).getCountry());
        boolean titled = false;
        for (int i = 0; i < MainActivity.titleIndicator.getChildCount(); i++)
            titled |= "London".equals(((TextView) MainActivity.titleIndicator.getChildAt(i)).getText().toString());
        assertTrue(titled);
        assertEquals(View.VISIBLE, loaded(0).citytextview.getVisibility());
    }

    @Test
    public void pageShowsCurrentWeather() throws Exception {
        start(null);
        NewWeatherFragment page = loaded(0);
        assertEquals("London, GB", page.citytextview.getText().toString());
        assertEquals("12.5°C", page.temptextview.getText().toString());
        assertEquals("Gentle Breeze - 4.1m/s", page.windtextView.getText().toString());
        assertEquals("80° E", page.winddesView.getText().toString());
        assertEquals("Overcast clouds", page.cloudtextview.getText().toString());
        assertEquals("Pressure: 1012 hPa", page.pressuretextview.getText().toString());
        assertEquals("Humidity: 81%", page.humiditytextview.getText().toString());
        assertEquals("Sunrise: 07:43 UTC", page.sunrisetextview.getText().toString());
        assertEquals("Sunset: 16:02 UTC", page.sunsettextview.getText().toString());
    }

    @Test
    public void pageShowsTheNextThreeDays() throws Exception {
        start(null);
        NewWeatherFragment page = loaded(0);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MMMM d", Locale.US);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertEquals(today.plusDays(1).format(format), page.dayone.getText().toString());
        assertEquals(today.plusDays(3).format(format), page.daythree.getText().toString());
        assertEquals("11.0°C", page.dayonetemp.getText().toString());
        assertEquals("9.0°C", page.daythreetemp.getText().toString());
        // getCreatedFromResId gives the drawable resource a bitmap was decoded from, so the icon
        // choice is checked without comparing pixels.
        assertEquals(R.drawable.sun_rain, shadowOf(bitmap(page.iconone)).getCreatedFromResId());
        assertEquals(R.drawable.rain, shadowOf(bitmap(page.iconthree)).getCreatedFromResId());
    }

    @Test
    public void backgroundIsTheCityPhotoElseGeneric() throws Exception {
        start(LONDON_PARIS);
        assertFalse(loaded(0).isGeneric);
        // The London page shows the city photo, 160 px wide. Paris has none, so it gets one of the
        // resources generic1 to generic8, matched by its shadow description.
        assertEquals(160, bitmap(page(0).background).getWidth());
        assertTrue(loaded(1).isGeneric);
        String resource = shadowOf(bitmap(page(1).background)).getDescription();
        assertTrue(resource, resource.matches(".*drawable/generic[1-8]"));
    }

    @Test
    public void pageMadeAgainShowsItsStoredAnswers() throws Exception {
        // Adds a third favorite, Paris with country "usa", so three pages exist.
        start(LONDON_PARIS.replace("]", ",{\"cname\":\"Paris\",\"country\":\"usa\"}]"));
        NewWeatherFragment first = loaded(0);
        // a search left before its answer has come
        first.fave.performClick();
        first.search.setText("paris");
        first.search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Jumping two pages away makes page 0 get rebuilt later, as assertNotSame confirms.
        MainActivity.mPager.setCurrentItem(2, false);
        loaded(1);
        loaded(2);
        // Clearing the record here means only requests made after returning to page 0 count. None
        // are expected, because the rebuilt page reuses the stored XML answers even though a
        // search on the old page never finished.
        StubServer.asked.clear();
        MainActivity.mPager.setCurrentItem(0, false);
        NewWeatherFragment again = loaded(0);
        assertNotSame(first, again);
        assertEquals("London, GB", again.citytextview.getText().toString());
        assertEquals("11.0°C", again.dayonetemp.getText().toString());
        assertFalse(askedWeather());
    }

    @Test
    public void searchAddsAPlaceAndMovesToIt() throws Exception {
        start(null);
        NewWeatherFragment page = loaded(0);
        Bitmap before = bitmap(page.background);
        // search() clicks fave a second time, and its checks require the box to stay open and
        // enabled.
        page.fave.performClick(); // the search opened twice
        search(page, "paris");
        ListAdapter rows = page.listView.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Paris, FR", rows.getItem(0));
        assertEquals("Paris, US", rows.getItem(1));
        // The analytics Tracker logs each hit under the tag "Analytics"; the hit's label carries
        // the typed search text.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("label=paris"));
        tapRow(page, 0);
        assertEquals(2, MainActivity.place.size());
        assertEquals("France", MainActivity.place.get(1).getCountry());
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        assertTrue(prefs().getString("favorites", "").contains("\"country\":\"France\""));
        // The same bitmap object means adding a place didn't redraw the searching page's
        // background.
        assertSame(before, bitmap(page.background));
        assertEquals(View.VISIBLE, page.citytextview.getVisibility());
        assertEquals("Paris, FR", loaded(1).citytextview.getText().toString());
    }

    @Test
    public void searchWithNoResultsOrAPlaceSavedAlready() throws Exception {
        start(null);
        NewWeatherFragment page = loaded(0);
        search(page, "atlantis");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops", shadowOf(dialog).getTitle().toString());
        assertEquals("No results found!", shadowOf(dialog).getMessage().toString());
        // The dialog's neutral button closes it, and the city label only comes back after that.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        runUntil(() -> page.citytextview.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, page.search.getVisibility());
        assertTrue(page.isGeneric);

        // Clears the dialog record, so a later check can't pick up the "Oops" dialog again.
        ShadowAlertDialog.reset();
        search(page, "london");
        // Row 0 for "london" is the place already saved, so it gets a toast and no second page.
        tapRow(page, 0);
        assertEquals("Already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.place.size());
        assertEquals(1, MainActivity.mPagerAdapter.getCount());

        String port = System.getProperty("http.proxyPort");
        // Requests made while the proxy port is 1 can't reach the stub. The finally block restores
        // the port for the tests that follow.
        System.setProperty("http.proxyPort", "1"); // the service can't be reached
        try {
            search(page, "paris");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals("Search failed", ShadowToast.getTextOfLatestToast());
        // A failed search hides the progress bar and brings the city label back, just as an empty
        // result does.
        assertEquals(View.INVISIBLE, page.progressBar.getVisibility());
        assertEquals(View.VISIBLE, page.citytextview.getVisibility());
    }

    @Test
    public void unitsButtonFlipsEveryTemperature() throws Exception {
        start(LONDON_PARIS);
        loaded(0);
        MainActivity.mPager.setCurrentItem(1);
        NewWeatherFragment paris = loaded(1);
        StubServer.asked.clear();
        // Clicked on page 1, but the check below shows it changes page 0 as well.
        paris.cf.performClick();
        runUntil(() -> page(1).temptextview.getText().toString().endsWith("°F"));
        assertEquals("59.0°F", page(1).temptextview.getText().toString());
        assertEquals("63.0°F", page(1).dayonetemp.getText().toString());
        assertEquals("°F/°C", page(1).cf.getText().toString());
        // London's 12.5°C becomes 12.5 × 9/5 + 32 = 54.5°F.
        assertEquals("54.5°F", page(0).temptextview.getText().toString());
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        // The unit choice is saved as 1 under "cfpref". askedWeather staying false shows the
        // conversion uses the stored answers without a new request.
        assertEquals(1, prefs().getInt("cfpref", 0));
        assertFalse(askedWeather());
    }

    @Test
    public void placeAddedIsThereAtTheNextStart() throws Exception {
        start(null);
        NewWeatherFragment page = loaded(0);
        search(page, "paris");
        // Row 1 is "Paris, US", so the saved country is "usa".
        tapRow(page, 1);
        // No "Xml" in the saved JSON confirms the two transient answer fields stay out of storage.
        assertFalse(prefs().getString("favorites", "").contains("Xml"));

        StubServer.asked.clear();
        // The second start reads the stored list, so two pages exist.
        start(null);
        assertEquals(2, MainActivity.mPagerAdapter.getCount());
        assertEquals("usa", MainActivity.place.get(1).getCountry());
        MainActivity.mPager.setCurrentItem(1);
        assertEquals("Paris, US", loaded(1).citytextview.getText().toString());
        assertEquals("Wind speed - 7.2m/s", page(1).windtextView.getText().toString());
        // With no answers saved, the new start must ask the service again, and the added place's
        // request goes through the find path.
        assertTrue(StubServer.asked.contains("/data/2.5/find"));
    }
}
