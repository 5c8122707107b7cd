/*
 * Runs the launcher intent twice in one test, so the second start sees whatever state the first
 * pass through the guide left behind. At each hop it also checks that the screen being left is
 * finishing, so that screen does not stay on the back stack.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.ttouch.pumi.ui.GuideActivity;
import com.example.ttouch.pumi.ui.SplashActivity;

import org.junit.Test;

/** Job 1: the first run goes Splash -> Guide -> Main, a later run Splash -> Main. */
public class StartTest extends AppCase {

    @Test
    public void firstRunShowsTheGuideLaterRunsGoToMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = start(SplashActivity.class, launch);
        GuideActivity guide = awaitNext(splash, GuideActivity.class);
        assertTrue(splash.isFinishing());
        click(guide, R.id.btn_experience);
        next(guide, MainActivity.class);
        assertTrue(guide.isFinishing());

        awaitNext(start(SplashActivity.class, launch), MainActivity.class);
    }
}
