package com.belrarex.zula.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.splash_slides.IntroSlideShowActivity;
import com.belrarex.zula.model.caches.CacheMaintenance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The launcher: intro slides on the first run, then the landing screen; later starts skip the slides. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheSlidesThenTheLandingScreenAndTheNextStartSkipsThem() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ShadowActivity.IntentForResult slides = shadowOf(landing).getNextStartedActivityForResult();
        // Only the first start launches the slides, and it asks for a result.
        assertEquals(IntroSlideShowActivity.class.getName(), slides.intent.getComponent().getClassName());

        ActivityController<IntroSlideShowActivity> slideShow =
                Robolectric.buildActivity(IntroSlideShowActivity.class, slides.intent).setup();
        IntroSlideShowActivity show = slideShow.get();
        ViewPager top = show.findViewById(R.id.topPager);
        ViewPager bottom = show.findViewById(R.id.bottomPager);
        // Right, right, then left moves from page 0 to 2 and back to 1. Both pagers end on 1, so
        // they move together.
        show.findViewById(R.id.rightButton).performClick();
        show.findViewById(R.id.rightButton).performClick();
        show.findViewById(R.id.leftButton).performClick();
        assertEquals(1, bottom.getCurrentItem());
        assertEquals(1, top.getCurrentItem());

        show.findViewById(R.id.getStartedHotSpot).performClick();
        // Looper time is advanced by a full second so that any delayed finish runs before the
        // assertions.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(show.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());

        // The landing screen acts only on the slides' OK result, which reveals the sign-up and
        // login buttons.
        shadowOf(landing).receiveResult(slides.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, landing.findViewById(R.id.newAccountButton).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.alreadyHaveAccountButton).getVisibility());

        LandingActivity second = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // No intent for a result means the slides are skipped. The first run's completion was kept
        // outside the activity instance.
        assertNull(shadowOf(second).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, second.findViewById(R.id.newAccountButton).getVisibility());
    }

    @Test
    public void theFirstStartClearsFilesCachedUnderTheOldSchemeAndLaterStartsKeepTheirs() throws Exception {
        // File saving needs mounted external storage. Without it, the save path could not be
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File old = FileSystemUtils.getFileInSavePath("old.jpg");
        Files.write(old.toPath(), new byte[] {1});
        Robolectric.buildActivity(LandingActivity.class).setup();
        // The scheme version is recorded at "1.0", and files from before it are cleared.
        assertEquals("1.0", new CacheMaintenance().getCacheSchemeVersion(RuntimeEnvironment.getApplication()));
        assertFalse(old.exists());

        File kept = FileSystemUtils.getFileInSavePath("new.jpg");
        Files.write(kept.toPath(), new byte[] {1});
        // The scheme version is already recorded, so this start leaves the new file in place.
        Robolectric.buildActivity(LandingActivity.class).setup();
        assertTrue(kept.exists());
    }
}
