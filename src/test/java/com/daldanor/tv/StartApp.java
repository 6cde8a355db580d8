package com.daldanor.tv;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn test -Dtest=StartApp): opens the launcher under Robolectric
 * against the stand-ins in stubs/ and prints the texts on the screen. Not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        MainActivity main = launch(MainActivity.class);
        LinearLayout entries = main.findViewById(R.id.packages_container);
        waitFor("packages", () -> entries.getChildCount() > 3);
        System.out.println("Screen: " + texts(main.getWindow().getDecorView()));
    }
}
