/*
 * Plays the game's jobs through the launched activity as a player would, with taps on laid-out
 * buttons, finger moves, sensor events and the back key. Each test checks both the view's fields
 * and what reaches shared preferences, the sound pool, the vibrator or the media player. Some
 * tests place platforms and set the player's position and speed directly before a frame, so that
 * one frame gives a known landing. Most tests start a run with button 10 from home, and a run is
 * left for home with back.
 */
package com.obrizo.dudlejump;

import static com.obrizo.dudlejump.GameActivity.GameView.BOX;
import static com.obrizo.dudlejump.GameActivity.GameView.JUMP;
import static com.obrizo.dudlejump.GameActivity.GameView.SPRING_JUMP;
import static com.obrizo.dudlejump.GameActivity.GameView.STATE_DEAD;
import static com.obrizo.dudlejump.GameActivity.GameView.STATE_HOME;
import static com.obrizo.dudlejump.GameActivity.GameView.STATE_PLAY;
import static com.obrizo.dudlejump.GameActivity.GameView.STATE_SETTINGS;
import static com.obrizo.dudlejump.GameActivity.GameView.VH;
import static com.obrizo.dudlejump.GameActivity.GameView.VW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 2 to 9 of the game, each played through the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest extends GameHarness {
    @Test
    public void aRunClimbsScoresAndSavesTheBest() {
        launch();
        press(10);
        assertEquals(STATE_PLAY, game.state);
        float landY = Float.MAX_VALUE;
        boolean rising = false;
        // At most 400 frames: the loop also stops at a score of 40 or when the run ends.
        for (int i = 0; i < 400 && game.score < 40 && game.state == STATE_PLAY; i++) {
            // Like a player: after each bounce, steer for the next platform above it.
            if (game.vel < 0 && !rising) landY = feet();
            rising = game.vel < 0;
            GameActivity.GameView.Plat next = null;
            for (GameActivity.GameView.Plat pl : game.plats)
                if (!pl.dead && pl.y < landY - 1f && (next == null || pl.y > next.y)) next = pl;
            // Platform centres are in world units, so scaleX turns them into screen pixels; the y
            // of 600 does not matter for steering.
            if (next != null) touch(MotionEvent.ACTION_MOVE, (next.x + next.w / 2f) * game.scaleX, 600f);
            frame();
        }
        assertEquals(STATE_PLAY, game.state);
        assertTrue(game.score >= 40);
        // Score is whole height units of 30, e.g. height 1234 gives score 41.
        assertEquals((int) (game.height / 30f), game.score);
        // The camera follows the climb: camY stays at minus the height reached.
        assertEquals(-game.camY, game.height, 0.01f);
        assertTrue(game.platTop <= game.camY - VH * 0.25f);
        assertEquals(game.score, game.best);
        // The best score is saved as it rises, not only when the run ends.
        assertEquals(game.best, prefs().getInt("best", -1));
    }

    @Test
    public void steersByFingerTiltOrArrowPadsAndIgnoresFieldTouchesOtherwise() {
        Sensor accel = addAccelerometer();
        launch();
        press(10);
        // In the default mode, a finger near the right edge pulls the player right.
        touch(MotionEvent.ACTION_DOWN, game.getWidth() * 0.95f, 300f);
        frame();
        assertTrue(game.vx > 0);
        touch(MotionEvent.ACTION_UP, game.getWidth() * 0.95f, 300f);
        // Lifting the finger sets touchX back to -1, which means no steering target.
        assertEquals(-1f, game.touchX, 0f);

        chooseControl(21);
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{4.9f, 0f, 8.5f}).build());
        touch(MotionEvent.ACTION_DOWN, game.getWidth() * 0.95f, 300f);
        assertEquals(-1f, game.touchX, 0f);
        frame();
        assertTrue(game.vx < -200f && game.vx > -560f);

        chooseControl(22);
        // The pads are 108 units square, 40 units above the bottom; the right pad's centre is 30
        // units plus half a pad in from the right edge.
        float u = game.uiScale, pad = 108f * u, padY = game.getHeight() - 40f * u - pad / 2f;
        touch(MotionEvent.ACTION_DOWN, game.getWidth() - 30f * u - pad / 2f, padY);
        frame();
        assertTrue(game.vx > 0);
        touch(MotionEvent.ACTION_UP, 0, 0);
        // A touch between the pads sets no pad direction and no finger target.
        touch(MotionEvent.ACTION_DOWN, game.getWidth() / 2f, 300f);
        assertEquals(0, game.btnDir);
        assertEquals(-1f, game.touchX, 0f);
    }

    /** Picks a control mode in settings from home and starts a new run. */
    private void chooseControl(int id) {
        // back leaves the run for home, button 12 opens settings, 16 closes them and 10 starts a
        // new run.
        back();
        press(12);
        press(id);
        press(16);
        press(10);
    }

    @Test
    public void platformsBounceSpringBreakMoveAndThePlayerWraps() {
        launch();
        press(10);
        float normal = fallOnto(plat(0, 300f, 900f, 152f));
        GameActivity.GameView.Plat spring = plat(0, 300f, 900f, 152f);
        spring.spring = true;
        // A spring adds exactly SPRING_JUMP minus JUMP to the bounce speed, give or take half a
        // unit.
        assertEquals(SPRING_JUMP - JUMP, fallOnto(spring) - normal, 0.5f);
        assertTrue(normal < 0);

        // A breakable platform still gives a bounce, then is marked dead, bursts into 7 to 13
        // particles and plays the hit sound.
        GameActivity.GameView.Plat breakable = plat(2, 300f, 900f, 120f);
        assertTrue(fallOnto(breakable) < 0);
        assertTrue(breakable.dead);
        assertEquals(10, game.parts.size(), 3);
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.sfx_hit));
        // A dead platform no longer catches the player, so speed stays downward.
        assertTrue(fallOnto(breakable) > 0);

        // Both moving platforms start at an edge and head outward; one frame must turn them back
        // while keeping them inside 0 to VW.
        GameActivity.GameView.Plat left = plat(1, 5f, 200f, 134f), right = plat(1, VW - 139f, 200f, 134f);
        left.vx = -190f;
        right.vx = 190f;
        game.plats.add(left);
        game.plats.add(right);
        frame();
        assertTrue(left.vx > 0 && left.x >= 0f);
        assertTrue(right.vx < 0 && right.x + right.w <= VW);

        game.plats.clear();
        game.vel = -900f;
        // With no platforms and an upward speed, one frame past the left edge must wrap the player
        // to the right side.
        game.px = -BOX / 2f - 1f;
        frame();
        assertTrue(game.px > VW - BOX);
    }

    /** Puts pl alone under the falling player, runs a frame and returns the player's speed. */
    private float fallOnto(GameActivity.GameView.Plat pl) {
        game.plats.clear();
        game.parts.clear();
        game.plats.add(pl);
        // The player is centred on the platform with feet 1 unit above its top and a downward
        // speed of 100, so the next frame crosses the top.
        game.px = pl.x + pl.w / 2f;
        game.vel = 100f;
        game.py = pl.y - game.camY - BOX * 0.40f - 1f;
        frame();
        return game.vel;
    }

    @Test
    public void fallingOffEndsTheRunWithVibrationAndTheDeathPanel() {
        launch();
        press(10);
        // A height of 900 gives a score of 900 / 30 = 30, which must reach both best and
        // preferences when the run ends.
        game.height = 900f;
        fallOff();
        assertEquals(STATE_DEAD, game.state);
        // Death must vibrate once for 160 ms.
        assertEquals(160L, shadowOf(game.vibrator).getMilliseconds());
        assertEquals(30, prefs().getInt("best", -1));
        // Button 11 restarts from the death panel with the score back at 0; button 15 leaves for
        // home, keeping the best.
        press(11);
        assertEquals(STATE_PLAY, game.state);
        assertEquals(0, game.score);
        fallOff();
        press(15);
        assertEquals(STATE_HOME, game.state);
        assertEquals(30, game.best);
    }

    private void fallOff() {
        game.plats.clear();
        // With no platforms the player falls; 30 frames are the limit, and the loop stops as soon
        // as the run ends.
        for (int i = 0; i < 30 && game.state == STATE_PLAY; i++) frame();
    }

    @Test
    public void settingsChangeSaveAndComeBackAtTheNextLaunch() {
        // The stored best of 77 must later be wiped by the settings buttons.
        prefs().edit().putInt("best", 77).apply();
        launch();
        press(12);
        assertEquals(STATE_SETTINGS, game.state);
        press(22);
        // Eight presses of button 30 drive sensitivity down to its floor of 0.5 and hold it there.
        for (int i = 0; i < 8; i++) press(30);
        assertEquals(0.5f, game.sensitivity, 1e-4f);
        press(33);
        press(33);
        assertEquals(1.2f, game.gameSpeed, 1e-4f);
        RectF minus = button(32), plus = button(33);
        // The speed track runs from 74 units inside the minus button to 74 units inside the plus
        // button, at 20 units below their top.
        float u = game.uiScale, y = minus.top + 20f * u;
        float x0 = minus.left + 74f * u, x1 = plus.right - 74f * u;
        touch(MotionEvent.ACTION_DOWN, x0 + (x1 - x0) * 0.5f, y);
        // The track's midpoint gives 1.0, the middle of the 0.5 to 1.5 speed range.
        assertEquals(1.0f, game.gameSpeed, 1e-4f);
        // Once grabbed, the slider keeps following the finger off the track and clamps at 1.5.
        touch(MotionEvent.ACTION_MOVE, x1 + 100f, y + 200f);
        touch(MotionEvent.ACTION_UP, x1 + 100f, y + 200f);
        assertEquals(1.5f, game.gameSpeed, 1e-4f);
        press(40);
        press(41);
        press(52);
        press(42);
        // After buttons 40, 41, 52 and 42, the best score must be 0 in preferences.
        assertEquals(0, prefs().getInt("best", -1));
        press(16);
        assertEquals(STATE_HOME, game.state);

        press(10);
        // The gear during a run opens settings, and back returns to the same run.
        pressGear();
        assertEquals(STATE_SETTINGS, game.state);
        back();
        assertEquals(STATE_PLAY, game.state);

        // Destroying and relaunching shows that every setting changed above was saved and read
        // back.
        controller.pause().stop().destroy();
        launch();
        assertEquals(GameActivity.GameView.CTRL_BUTTONS, game.controlMode);
        assertEquals(0.5f, game.sensitivity, 1e-4f);
        assertEquals(1.5f, game.gameSpeed, 1e-4f);
        assertFalse(game.vibration);
        assertFalse(game.soundOn);
        assertEquals(2, game.bgIndex);
        assertEquals(0, game.best);
    }

    @Test
    public void homeSoundButtonMutesAndUnmutesMusicAndEffects() {
        provideMedia();
        launch();
        ShadowMediaPlayer music = shadowOf(game.music);
        press(13);
        // Muting sets the music volume to 0 and stores snd as false.
        assertEquals(0f, music.getLeftVolume(), 0f);
        assertFalse(prefs().getBoolean("snd", true));
        press(10);
        // A muted run start must play no flap sound, and after unmuting the music plays at volume
        // 0.42 and the start does play it.
        assertFalse(shadowOf(game.soundPool).wasResourcePlayed(R.raw.sfx_flap));
        back();
        press(13);
        assertEquals(0.42f, music.getLeftVolume(), 1e-4f);
        assertTrue(game.music.isPlaying());
        press(10);
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.sfx_flap));
    }

    @Test
    public void backKeyClosesSettingsLeavesRunsAndExitsFromHome() {
        launch();
        press(12);
        back();
        assertEquals(STATE_HOME, game.state);
        press(10);
        frame();
        // Back during a run goes home and resets the score; only back at home finishes the
        // activity.
        back();
        assertEquals(STATE_HOME, game.state);
        assertEquals(0, game.score);
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsAndResumeRestartsFramesSensorAndMusic() {
        Sensor accel = addAccelerometer();
        provideMedia();
        launch();
        press(10);
        // Pausing must clear running, drop the sensor listener and stop the music.
        controller.pause();
        SensorManager sm = app.getSystemService(SensorManager.class);
        assertFalse(game.running);
        assertFalse(shadowOf(sm).hasListener(game));
        assertFalse(game.music.isPlaying());
        float py = game.py;
        frame();
        // A frame while paused must not move the player.
        assertEquals(py, game.py, 0f);
        controller.resume();
        assertTrue(game.running);
        assertTrue(shadowOf(sm).hasListener(game, accel));
        assertTrue(game.music.isPlaying());
        frame();
        // After resume, a frame moves the player again.
        assertTrue(game.py != py);
    }
}
