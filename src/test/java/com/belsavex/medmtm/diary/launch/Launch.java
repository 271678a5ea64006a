package com.belsavex.medmtm.diary.launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.belsavex.medmtm.diary.HealthActivity;
import com.belsavex.medmtm.diary.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import host.Core;

/**
 * Starts the app under Robolectric outside Surefire: `mvn -q test-compile exec:exec@launch`.
 * Robolectric creates the real HealthApp from the manifest and launches HealthActivity; this prints
 * what it sees and saves target/screenshot.png. Not named *Test, so Surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
        HealthActivity activity = controller.get();
        System.out.println("LAUNCH: application=" + activity.getApplication().getClass().getName());
        System.out.println("LAUNCH: activity=" + activity.getClass().getName() + " resumed");
        ViewGroup context = activity.findViewById(R.id.context);
        for (int i = 0; i < context.getChildCount(); i++)
        {
            View child = context.getChildAt(i);
            System.out.println("LAUNCH: context[" + i + "] " + child.getClass().getName()
                    + (child.getId() == R.id.edittext ? " (edittext)" : "")
                    + " visible=" + (child.getVisibility() == View.VISIBLE));
        }
        System.out.println("LAUNCH: calls that reached the core: " + Core.calls.size());

        View root = activity.getWindow().getDecorView();
        System.out.println("LAUNCH: decor view " + root.getWidth() + "x" + root.getHeight());
        String out = System.getProperty("launch.screenshot", "target/screenshot.png");
        if (root.getWidth() > 0 && root.getHeight() > 0)
        {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(out);
            try (FileOutputStream stream = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("LAUNCH: screenshot " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
        }
        controller.pause().stop().destroy();
    }

    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
