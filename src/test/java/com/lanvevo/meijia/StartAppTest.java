package com.lanvevo.meijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lanvevo.meijia.activity.SetupActivity;
import com.lanvevo.meijia.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The program's start (README): the manifest's launcher activity is started as Android starts it, the screen it leads
 * to is printed and its picture saved to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

    @Test
    public void newUserStartsOnSetupThroughTheLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        Activity first = start(launcher, main.setClassName(app, launcher.getName()));
        assertTrue(first.isFinishing());
        Activity shown = startNext();

        assertEquals(SetupActivity.class, shown.getClass());
        // the maker's config reached the requests: the app talks to the replacement
        assertEquals(backend.baseUrl() + "/meijia/api/v1", Constants.URL);

        String text = screenText(shown.getWindow().getDecorView());
        File png = screenshot(shown, "start-screen");
        System.out.println("== " + shown.getClass().getSimpleName() + " ==\n" + text + "(picture: " + png + ")");
    }
}
