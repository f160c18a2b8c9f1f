package com.wellania.weathertv;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: `mvn test -Dtest=StartApp` opens the app in Robolectric against the stand-in server
// and prints what its screen shows once the first page has loaded.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started here because this class has no @BeforeClass.
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.loaded(0);
        System.out.println("---- WeatherTV screen ----");
        print(activity.getWindow().getDecorView());
        System.out.println("--------------------------");
    }

    private static void print(View view) {
        // The x position on screen tells pages beside the shown one apart from the shown page.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // pages beside the one shown lie off the screen's sides
        if (!view.isShown() || at[0] >= view.getRootView().getWidth() || at[0] + view.getWidth() <= 0) return;
        // Empty text views and images without a bitmap print nothing. Groups are walked in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && MainActivityTest.bitmap((ImageView) view) != null) {
            System.out.println("[" + shadowOf(MainActivityTest.bitmap((ImageView) view)).getDescription() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
