package com.daldanor.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=StartApp): opens the launcher under Robolectric
 * against the stand-ins in stubs/, without is_activated, prints the texts on the screen and saves
 * its picture as target/launcher.png. Not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    /** The start sets no is_activated: only tests may. */
    @Override
    protected void activate() {
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch(MainActivity.class);
        LinearLayout entries = main.findViewById(R.id.packages_container);
        waitFor("packages", () -> entries.getChildCount() > 3);
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen: " + texts(screen));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/launcher.png");
    }
}
