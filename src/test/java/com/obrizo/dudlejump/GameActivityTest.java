/*
 * Checks one cold start through the launcher intent with an accelerometer and playable media in
 * place. The window must come up fullscreen, kept on and immersive, with the game view as its only
 * content. All bitmaps, sounds and the vibrator must be loaded, and the home screen must hold its
 * buttons and a first set of platforms. The sensor listener, music and frame clock must also be
 * running.
 */
package com.obrizo.dudlejump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: GameActivity launched from the manifest onto its home screen (job 1). */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends GameHarness {
    @Test
    public void launchesOntoHomeScreenWithImagesSoundsAndFrameLoop() {
        Sensor accel = addAccelerometer();
        provideMedia();
        launch();
        GameActivity.GameView g = game;

        // Only these two bits are masked out, so other window flags the platform sets do not
        // affect the check.
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                ui & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        // The view is checked as child 0 of the content frame, so it must be what setContentView
        // installed.
        assertSame(g, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

        Bitmap[] images = {g.avatar, g.icGear, g.icBack, g.icTouch, g.icTilt, g.icArrows, g.icPlay, g.icRestart,
                g.icHome, g.icSoundOn, g.icSoundOff, g.icMusic, g.icCheck, g.icPlus, g.icMinus, g.bgAiPaper,
                g.bgAiCity, g.bgAiSpace, g.bgAiSunset, g.thAiPaper, g.thAiCity, g.thAiSpace, g.thAiSunset};
        for (Bitmap b : images) assertNotNull(b);
        for (Bitmap b : g.btnAi) assertNotNull(b);
        // SoundPool load returns a positive id for each loaded sample, so a zero here means a
        // sound failed to load.
        assertTrue(g.sFlap > 0 && g.sPoint > 0 && g.sHit > 0);
        assertNotNull(g.vibrator);

        assertEquals(GameActivity.GameView.STATE_HOME, g.state);
        // These are lookups, not presses: button throws unless each id is laid out in the home
        // state.
        button(10);
        button(12);
        button(13);
        // The first platform sits at world y 1110 in a fresh game.
        assertEquals(1110f, g.plats.get(0).y, 0f);
        // World y shrinks upward, so spawning must already reach a quarter view height above the
        // camera's top.
        assertTrue(g.platTop <= g.camY - GameActivity.GameView.VH * 0.25f);

        assertTrue(g.running);
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).hasListener(g, accel));
        assertTrue(g.music.isPlaying());
        float t = g.animT;
        // frame backdates lastNano by 0.2 s, so a full set of steps runs and animT must grow.
        frame();
        assertTrue(g.animT > t);
    }
}
