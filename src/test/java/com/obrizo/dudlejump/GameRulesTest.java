/*
 * Tests the rules under the jobs by calling the game view's methods directly on a freshly launched
 * activity, without touches. It covers platform spawning against the highest reachable bounce,
 * choice of a landing platform among several crossed in one step, steering and overlap across the
 * horizontal wrap, slider rounding and clamping, and where closing settings returns to. Each test
 * sets the fields it needs before one step or call.
 */
package com.obrizo.dudlejump;

import static com.obrizo.dudlejump.GameActivity.GameView.BOX;
import static com.obrizo.dudlejump.GameActivity.GameView.GRAVITY;
import static com.obrizo.dudlejump.GameActivity.GameView.JUMP;
import static com.obrizo.dudlejump.GameActivity.GameView.STATE_HOME;
import static com.obrizo.dudlejump.GameActivity.GameView.STATE_PLAY;
import static com.obrizo.dudlejump.GameActivity.GameView.STEP;
import static com.obrizo.dudlejump.GameActivity.GameView.VW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: spawning, landing, steering over the wrap, sliders, settings. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameHarness {
    @Before
    public void start() {
        launch();
    }

    @Test
    public void spawnNeverGivesThreeHardPlatformsInARowNorAGapOutOfReach() {
        // A normal bounce is lowest at the fastest game speed, 1.5.
        float launch = JUMP * (0.85f + 0.15f * 1.5f);
        float reach = launch * launch / (2f * GRAVITY * 1.5f);
        for (float height : new float[]{0f, 14000f, 28000f, 60000f}) {
            game.resetGame();
            game.height = height;
            // Placing the camera far above makes spawnAbove fill a long column at each sampled
            // height.
            game.camY = -40000f;
            game.spawnAbove();
            int streak = 0;
            for (int i = 1; i < game.plats.size(); i++) {
                GameActivity.GameView.Plat pl = game.plats.get(i);
                // Platforms are spawned upward in list order, so each gap is the previous y minus
                // this y.
                assertTrue(game.plats.get(i - 1).y - pl.y <= reach);
                streak = pl.type == 0 ? 0 : streak + 1;
                assertTrue("three hard platforms in a row at height " + height, streak <= 2);
                // Springs sit only on type 0 platforms.
                assertFalse(pl.spring && pl.type != 0);
            }
        }
    }

    @Test
    public void landsOnlyWhileFallingOnTheLowestUnbrokenPlatformCrossed() {
        game.start();
        game.plats.clear();
        game.vel = -100f;
        game.plats.add(plat(0, 300f, feet() - 1.5f, 152f));
        // While rising, a platform just above the feet must not cause a bounce, so speed only
        // changes by gravity.
        game.step(STEP);
        assertTrue(game.vel > -100f);

        game.vel = 1300f;
        float f = feet();
        GameActivity.GameView.Plat low = plat(0, 300f, f + 6f, 152f), broken = plat(2, 300f, f + 9f, 120f);
        broken.dead = true;
        game.plats.clear();
        game.plats.add(broken);
        game.plats.add(plat(0, 300f, f + 3f, 152f));
        game.plats.add(low);
        game.plats.add(plat(0, 300f, f + 4.5f, 152f));
        // At 1300 downward, one step crosses tops 3, 4.5 and 6 below the feet. The lowest, at 6,
        // must win and the dead platform at 9 must be skipped. Speed is set to JUMP and the feet
        // snap to its top.
        game.step(STEP);
        assertEquals(JUMP, game.vel, 0.01f);
        assertEquals(low.y, feet(), 0.01f);
    }

    @Test
    public void touchSteeringAndCollisionTakeTheShorterWayRoundTheWrap() {
        game.start();
        game.plats.clear();
        game.px = 700f;
        game.touchX = 20f;
        // From 700 to a target at 20, the shorter way is rightward across the wrap; the reverse
        // case steers left.
        game.step(STEP);
        assertTrue(game.vx > 0);
        game.vx = 0f;
        game.px = 20f;
        game.touchX = 700f;
        game.step(STEP);
        assertTrue(game.vx < 0);

        GameActivity.GameView.Plat edge = plat(0, 650f, 0f, 100f);
        // A platform from 650 to 750 is caught at x 5 through the wrap but not at 560.
        assertTrue(game.overlapX(5f, edge));
        assertFalse(game.overlapX(560f, edge));
        assertTrue(game.overlapX(VW - 5f, plat(0, 0f, 0f, 30f)));
        // A player at BOX does not reach a thin platform near the right edge.
        assertFalse(game.overlapX(BOX, plat(0, VW - 20f, 0f, 10f)));
    }

    @Test
    public void slidersRoundToFiveHundredthsAndClampToTheirRanges() {
        // The numbers fit a track starting at 100 and 100 wide: 0.3 of the way from 0.5 to 1.6
        // gives 0.83, which rounds to 0.85. For speed, 0.43 of the way from 0.5 to 1.5 gives 0.93,
        // which rounds to 0.95.
        game.onSlider(1, 130f, 100f, 100f);
        assertEquals(0.85f, game.sensitivity, 1e-6f);
        game.onSlider(1, 500f, 100f, 100f);
        assertEquals(1.6f, game.sensitivity, 1e-6f);
        game.onSlider(2, 0f, 100f, 100f);
        assertEquals(0.5f, game.gameSpeed, 1e-6f);
        game.onSlider(2, 143f, 100f, 100f);
        assertEquals(0.95f, game.gameSpeed, 1e-6f);
        // A slider change is saved at once under speed.
        assertEquals(0.95f, prefs().getFloat("speed", 0f), 1e-6f);
    }

    @Test
    public void settingsReturnToARunButNotToAFinishedOne() {
        game.start();
        game.touchX = 100f;
        game.openSettings();
        game.closeSettings();
        assertEquals(STATE_PLAY, game.state);
        // Returning to a run clears any held finger target.
        assertEquals(-1f, game.touchX, 0f);
        game.die();
        game.openSettings();
        game.closeSettings();
        // After death, closing settings goes home instead of back to the run.
        assertEquals(STATE_HOME, game.state);
    }
}
