package com.obrizo.dudlejump;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts GameActivity the way Android's launcher does and drives its view the way a player does:
 * frames drawn, touches dispatched at the buttons that layoutUi lays out.
 */
abstract class GameHarness {
    final Context app = RuntimeEnvironment.getApplication();
    final Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    ActivityController<GameActivity> controller;
    GameActivity activity;
    GameActivity.GameView game;

    /** Gives the device an accelerometer; call before launch. */
    Sensor addAccelerometer() {
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accel);
        return accel;
    }

    /** Lets MediaPlayer.create load the music; call before launch. */
    void provideMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1600, 0));
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names and draws its first frame. */
    void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        game = activity.game;
        frame();
    }

    /** One frame with more than 0.1 s behind it, so onDraw runs its full 12 fixed steps. */
    void frame() {
        game.lastNano = System.nanoTime() - 200_000_000L;
        game.draw(canvas);
    }

    void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        game.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The back key, pressed and released through the activity. */
    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    RectF button(int id) {
        if (!game.uiReady) game.layoutUi();
        for (GameActivity.GameView.Btn b : game.btns) if (b.id == id) return b.r;
        throw new AssertionError("no button " + id + " in state " + game.state);
    }

    void press(int id) {
        RectF r = button(id);
        tap(r.centerX(), r.centerY());
    }

    /** Taps the in-game gear where drawUi paints it. */
    void pressGear() {
        float u = game.uiScale;
        tap(game.getWidth() - 51f * u, 71f * u);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("dj", Context.MODE_PRIVATE);
    }

    /** A platform of the given type whose top is at world y. */
    static GameActivity.GameView.Plat plat(int type, float x, float y, float w) {
        GameActivity.GameView.Plat pl = new GameActivity.GameView.Plat();
        pl.type = type;
        pl.x = x;
        pl.y = y;
        pl.w = w;
        return pl;
    }

    /** World y of the player's feet. */
    float feet() {
        return game.py + game.camY + GameActivity.GameView.BOX * 0.40f;
    }
}
