/*
 * Runs a vertical endless jumper inside one full-screen view. The activity keeps the system bars
 * hidden, creates GameView, and passes pause, resume and back presses to it. GameView keeps every
 * piece of game state in fields measured in a 720×1280 virtual space. Each onDraw advances physics
 * in fixed 1/120 s steps, spawns platforms above the camera as the player climbs, and paints the
 * world and then a button layer for the current state. Touches are hit-tested against the buttons
 * that layoutUi rebuilds whenever uiReady is cleared. Settings and the best score go into the
 * private SharedPreferences file "dj". Frames keep coming only after resume() sets running.
 */
package com.obrizo.dudlejump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Hosts a single GameView and passes it the activity lifecycle and the back key; all game logic
 * lives in the nested view.
 */
public class GameActivity extends Activity {
    /**
     * Created in onCreate. onResume, onPause and onBackPressed dereference it directly, so they
     * rely on onCreate having run first.
     */
    GameView game;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The title feature must be requested before setContentView, which is why this runs ahead
        // of creating and attaching the view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while this window is shown; the view also calls setKeepScreenOn
        // in its constructor.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        game = new GameView(this);
        setContentView(game);
        // Called after setContentView so the decor view already exists when the immersive flags
        // are set on it.
        hideSystemUi();
    }

    /**
     * Sets immersive-sticky fullscreen flags on the decor view. Any Throwable is swallowed, so a
     * failure only leaves the bars visible instead of ending the activity. The system can clear
     * these flags when bars are revealed, so the method is called again on resume and whenever
     * focus returns.
     */
    private void hideSystemUi() {
        try {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the flags only when the window gains focus, e.g. after a dialog closes or
        // after the user swipes the bars into view.
        if (hasFocus) hideSystemUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        // Restarts the view's frame loop, sensor listener and music; without this call running
        // stays false and onDraw never schedules another frame.
        game.resume();
    }

    @Override
    protected void onPause() {
        // Stops the sensor listener, the frame loop and the music before the activity finishes
        // pausing.
        game.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the native music player and sound pool; the view is not used again.
        if (game.music != null) game.music.release();
        game.soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes settings (saving them and returning to the saved state), leaves the activity
        // from the home screen, and otherwise abandons the run through goHome, which also resets
        // the world.
        if (game.state == GameView.STATE_SETTINGS) game.closeSettings();
        else if (game.state == GameView.STATE_HOME) super.onBackPressed();
        else game.goHome();
    }

    /**
     * Simulates and draws the whole game and listens to the accelerometer for tilt control. World
     * positions use the VW×VH virtual space; they are multiplied by scaleX/scaleY only when
     * drawing. The UI, by contrast, is laid out directly in screen pixels using uiScale.
     */
    static class GameView extends View implements SensorEventListener {
        /**
         * Game screens. SETTINGS is drawn over the frozen world and, when closed, returns to the
         * state saved in returnFromSettings. Control modes select how step() computes the target
         * horizontal speed.
         */
        static final int STATE_HOME = 0, STATE_PLAY = 1, STATE_DEAD = 2, STATE_SETTINGS = 3;
        static final int CTRL_TOUCH = 0, CTRL_TILT = 1, CTRL_BUTTONS = 2;

        /**
         * Virtual world size. Every game coordinate lives in this space and renderAll maps it to
         * the real view size each frame.
         */
        static final float VW = 720f, VH = 1280f;
        /**
         * Fixed physics step of 1/120 s, so the simulation does the same thing at any frame rate.
         */
        static final float STEP = 1f / 120f;
        /**
         * Downward acceleration in virtual units per second squared. Worked number at gameSpeed 1:
         * a normal bounce peaks at 1210² / (2·2100) ≈ 349 units, above the widest gap spawnAbove
         * can produce (212·1.12 ≈ 237).
         */
        static final float GRAVITY = 2100f;
        /**
         * Upward launch speed; negative because screen y grows downward. On landing it is scaled
         * by 0.85 + 0.15·gameSpeed.
         */
        static final float JUMP = -1210f;
        /**
         * Spring launch speed. At gameSpeed 1 it peaks at 1850² / 4200 ≈ 815 units, more than
         * twice a normal bounce.
         */
        static final float SPRING_JUMP = -1850f;
        /**
         * Terminal fall speed before gameSpeed scaling. At 1300 units/s the feet move about 10.8
         * units per step, which the swept landing test in step() can still catch.
         */
        static final float MAX_FALL = 1300f;
        /**
         * Screen-space y above which the player is never shown; climbing past it scrolls the
         * camera instead.
         */
        static final float CAM_LINE = 512f;
        /**
         * Avatar diameter. Collision uses feet 0.40·BOX below the centre and a half-width of
         * 0.30·BOX.
         */
        static final float BOX = 92f;
        static final float PLAT_H = 30f;

        /**
         * Platforms in spawn order, so the last element is always the most recently spawned
         * (highest) one. spawnAbove centres the next platform on it, and removals elsewhere in the
         * list do not change this order.
         */
        final ArrayList<Plat> plats = new ArrayList<>();
        final ArrayList<Particle> parts = new ArrayList<>();
        final Random rnd = new Random();
        /**
         * px is the player centre in world x. py is the centre in screen y, so world y is py +
         * camY. camY becomes more negative as the player climbs. touchX below 0 means no finger is
         * down. vel is vertical velocity and vx is the smoothed horizontal velocity.
         */
        float px, py, vx, vel, tilt, touchX = -1, camY;
        /**
         * Total distance the camera has scrolled upward. It only grows, and the score is this
         * value divided by 30.
         */
        float height;
        int score, best, state = STATE_HOME;
        boolean running;
        /**
         * Real time not yet consumed by fixed steps; carried from frame to frame in onDraw.
         */
        float physicsAcc;
        /**
         * Shake is a screen-shake amplitude in virtual units. It decays at 55 units per second and
         * offsets only the world layer.
         */
        float scaleX = 1, scaleY = 1, shake;
        /**
         * World y of the highest platform spawned so far. spawnAbove keeps it at least a quarter
         * screen above the camera top.
         */
        float platTop;
        /**
         * landSquashT runs from 1 down to 0 in 0.25 s after a landing. squash sets how deep that
         * landing squash is. animT is running time used for the bobbing on the home screen.
         */
        float squash, landSquashT, animT;
        /**
         * Number of consecutive moving or breakable platforms spawned; spawnAbove uses it to allow
         * at most two in a row.
         */
        int hardStreak;

        /**
         * Control mode, sensitivity, speed, vibration, sound and background are all persisted by
         * saveSettings and restored by loadSettings.
         */
        int controlMode = CTRL_TOUCH;
        /**
         * Multiplies the maximum horizontal speed. Kept within 0.5–1.6 by the slider and the
         * minus/plus buttons.
         */
        float sensitivity = 1.0f;
        /**
         * Multiplies gravity, terminal speed, moving-platform speed and bounce strength, but not
         * horizontal steering. Range 0.5–1.5.
         */
        float gameSpeed = 1.0f;
        boolean vibration = true;
        boolean soundOn = true;
        /**
         * Direction held in button control mode: −1 left, 0 none, 1 right.
         */
        int btnDir = 0;

        /**
         * The smaller of the two axis scales, so UI elements keep their proportions when the
         * view's aspect ratio differs from 9:16.
         */
        float uiScale = 1f;

        /**
         * Any of these bitmaps may be null because decodeBitmap returns null on failure, so
         * drawing code checks before using them.
         */
        Bitmap avatar;
        Bitmap icGear, icBack, icTouch, icTilt, icArrows, icPlay, icRestart, icHome;
        Bitmap icSoundOn, icSoundOff, icMusic, icCheck, icPlus, icMinus;
        Bitmap bgAiPaper, bgAiCity, bgAiSpace, bgAiSunset;
        /**
         * Button fills, filled in the constructor in the order green, blue, purple, orange, gray,
         * red. Layout code uses index 0 for active or primary buttons, 4 for inactive ones and 5
         * for the reset button.
         */
        Bitmap[] btnAi = new Bitmap[6];
        Bitmap thAiPaper, thAiCity, thAiSpace, thAiSunset;

        /**
         * Shared paints that many draw methods reconfigure. Most methods set the style and colour
         * they need, and several restore p to FILL or alpha 255 afterwards, so later calls can
         * assume those defaults.
         */
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shared scratch path and source rectangle; every user resets or sets them before drawing.
         */
        Path path = new Path();
        Rect srcRect = new Rect();

        /**
         * Zero means the next onDraw measures a zero-length frame instead of counting time spent
         * paused.
         */
        long lastNano;
        MediaPlayer music;
        Vibrator vibrator;
        SoundPool soundPool;
        /**
         * SoundPool sample ids. They stay −1 until load returns, and playSfx skips any id that is
         * not positive.
         */
        int sFlap = -1, sPoint = -1, sHit = -1;

        SensorManager sm;
        Sensor accel;
        boolean hasAccel;

        /**
         * Rebuilt by layoutUi for the current state. drawUi paints from this list and onTouchEvent
         * hit-tests against it, so what is drawn and what is touchable always match.
         */
        final ArrayList<Btn> btns = new ArrayList<>();
        /**
         * Clearing this forces layoutUi to run at the next draw or touch; every state or label
         * change clears it.
         */
        boolean uiReady = false;
        float sliderDragX = -1;
        /**
         * Which slider a drag is moving: 1 sensitivity, 2 speed, 0 or below none.
         */
        int sliderDragId = -1;
        /**
         * State to restore when settings close. openSettings sets it.
         */
        int returnFromSettings = STATE_HOME;

        /**
         * One platform. x is its left edge and y its top in world y. vx is used only by moving
         * platforms. type 0 is normal, 1 moving, 2 breakable. dead is set once a breakable one is
         * stepped on. springT is the spring-compression animation, running from 1 to 0.
         */
        static class Plat {
            float x, y, w, vx;
            int type;
            boolean spring, dead;
            float springT;
        }

        /**
         * A short-lived dot in world coordinates. life counts down in seconds from max, and their
         * ratio drives both fade and shrink in drawParts.
         */
        static class Particle {
            float x, y, vx, vy, life, max, size;
            int color;
        }

        /**
         * A UI button in screen pixels. onButton dispatches on id, and small selects the smaller
         * label font.
         */
        static class Btn {
            RectF r; String text; Bitmap icon; Bitmap fill; int id; boolean small;
            /**
             * Copies the rectangle into a new RectF, so moving the copy does not move the
             * original; bitmaps and text are shared.
             */
            Btn copy() {
                Btn b = new Btn();
                b.r = new RectF(r); b.text = text; b.icon = icon; b.fill = fill; b.id = id; b.small = small;
                return b;
            }
        }

        /**
         * Loads all bitmaps and sounds, configures the paints, finds the vibrator and
         * accelerometer, restores saved settings and builds the first world. Nothing is simulated
         * until resume() sets running.
         */
        public GameView(Context c) {
            super(c);
            setFocusable(true);
            setKeepScreenOn(true);
            avatar = decodeBitmap(R.drawable.mell_avatar);
            icGear = decodeBitmap(R.drawable.ic_gear);
            icBack = decodeBitmap(R.drawable.ic_back);
            icTouch = decodeBitmap(R.drawable.ic_touch);
            icTilt = decodeBitmap(R.drawable.ic_tilt);
            icArrows = decodeBitmap(R.drawable.ic_arrows);
            icPlay = decodeBitmap(R.drawable.ic_play);
            icRestart = decodeBitmap(R.drawable.ic_restart);
            icHome = decodeBitmap(R.drawable.ic_home);
            icSoundOn = decodeBitmap(R.drawable.ic_sound_on);
            icSoundOff = decodeBitmap(R.drawable.ic_sound_off);
            icMusic = decodeBitmap(R.drawable.ic_music);
            icCheck = decodeBitmap(R.drawable.ic_check);
            icPlus = decodeBitmap(R.drawable.ic_plus);
            icMinus = decodeBitmap(R.drawable.ic_minus);
            bgAiPaper = decodeBitmap(R.drawable.bg_ai_paper);
            bgAiCity = decodeBitmap(R.drawable.bg_ai_city);
            bgAiSpace = decodeBitmap(R.drawable.bg_ai_space);
            bgAiSunset = decodeBitmap(R.drawable.bg_ai_sunset);
            btnAi[0] = decodeBitmap(R.drawable.btn_ai_green);
            btnAi[1] = decodeBitmap(R.drawable.btn_ai_blue);
            btnAi[2] = decodeBitmap(R.drawable.btn_ai_purple);
            btnAi[3] = decodeBitmap(R.drawable.btn_ai_orange);
            btnAi[4] = decodeBitmap(R.drawable.btn_ai_gray);
            btnAi[5] = decodeBitmap(R.drawable.btn_ai_red);
            thAiPaper = decodeBitmap(R.drawable.thumb_ai_paper);
            thAiCity = decodeBitmap(R.drawable.thumb_ai_city);
            thAiSpace = decodeBitmap(R.drawable.thumb_ai_space);
            thAiSunset = decodeBitmap(R.drawable.thumb_ai_sunset);
            tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
            // May be null; every vibration call checks it and hasVibrator first.
            vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Allows up to eight effects to play at once. load() returns immediately and decodes
            // in the background, so a sound played right after startup may be silent.
            soundPool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(aa).build();
            sFlap = soundPool.load(c, R.raw.sfx_flap, 1);
            sPoint = soundPool.load(c, R.raw.sfx_point, 1);
            sHit = soundPool.load(c, R.raw.sfx_hit, 1);
            sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
            // accel stays null when there is no accelerometer. hasAccel then makes tilt mode
            // produce zero horizontal speed.
            if (sm != null) accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            hasAccel = accel != null;
            // Settings are restored before resetGame, although resetGame itself reads none of
            // them.
            loadSettings();
            resetGame();
        }

        /**
         * Returns null instead of throwing on any failure, including running out of memory, so one
         * missing image does not stop the view from being created.
         */
        Bitmap decodeBitmap(int res) {
            try {
                return BitmapFactory.decodeResource(getResources(), res);
            } catch (Throwable t) {
                return null;
            }
        }

        boolean isHome() {
            return state == STATE_HOME;
        }

        /**
         * Missing keys fall back to the defaults given here; stored values are taken as they are,
         * with no range checks.
         */
        void loadSettings() {
            SharedPreferences prefs = getContext().getSharedPreferences("dj", Context.MODE_PRIVATE);
            best = prefs.getInt("best", 0);
            controlMode = prefs.getInt("ctrl", CTRL_TOUCH);
            sensitivity = prefs.getFloat("sens", 1f);
            gameSpeed = prefs.getFloat("speed", 1f);
            vibration = prefs.getBoolean("vib", true);
            soundOn = prefs.getBoolean("snd", true);
            bgIndex = prefs.getInt("bg", 0);
        }

        /**
         * Writes every setting except best. The best score is written on its own wherever it
         * changes. apply() commits asynchronously.
         */
        void saveSettings() {
            getContext().getSharedPreferences("dj", Context.MODE_PRIVATE).edit()
                    .putInt("ctrl", controlMode)
                    .putFloat("sens", sensitivity)
                    .putFloat("speed", gameSpeed)
                    .putBoolean("vib", vibration)
                    .putBoolean("snd", soundOn)
                    .putInt("bg", bgIndex)
                    .apply();
        }

        /**
         * Remembers where to go back to: a live run resumes, a finished run goes to home instead
         * of the death panel, and home returns to home.
         */
        void openSettings() {
            // While settings are open, step() still moves platforms and returns early, so moving
            // platforms keep sliding but the player stays where it is.
            returnFromSettings = (state == STATE_PLAY ? STATE_PLAY : (state == STATE_DEAD ? STATE_HOME : state));
            state = STATE_SETTINGS;
            uiReady = false;
        }

        /**
         * Saves, restores the earlier state and clears timing and input, so the first frame back
         * has zero elapsed time and the player is not steered by a touch or arrow held from the
         * settings screen.
         */
        void closeSettings() {
            saveSettings();
            state = returnFromSettings;
            uiReady = false;
            // With lastNano at 0, onDraw treats the next frame as having zero duration.
            lastNano = 0;
            physicsAcc = 0;
            // Dropping touchX and btnDir stops a finger still held from settings from steering the
            // player.
            touchX = -1;
            btnDir = 0;
        }

        /**
         * Puts the world back to its starting layout: player centred at screen y 980, camera at 0,
         * and one wide platform whose top is at 1110. It then fills the area above. With feet at
         * 980 + 36.8 = 1016.8, the player stands about 93 units above that platform.
         */
        void resetGame() {
            plats.clear();
            parts.clear();
            px = VW / 2f;
            py = 980f;
            vel = 0f;
            vx = 0f;
            camY = 0f;
            height = 0f;
            score = 0;
            hardStreak = 0;
            touchX = -1;
            btnDir = 0;
            squash = 0f;
            landSquashT = 0f;
            // The starting platform is wider (220) than any spawned one, centred at x 250..470.
            Plat start = new Plat();
            start.x = VW / 2f - 110f;
            start.y = 1110f;
            start.w = 220f;
            start.type = 0;
            plats.add(start);
            // Spawning starts from the starting platform's top, so the first generated gap is
            // measured from y 1110.
            platTop = start.y;
            // At height 0 the gaps are 135–168 units, so filling up to y −320 adds about nine or
            // ten platforms.
            spawnAbove();
        }

        /**
         * Also rebuilds the world, so the home screen always shows a fresh layout behind the menu.
         */
        void goHome() {
            state = STATE_HOME;
            uiReady = false;
            resetGame();
        }

        /**
         * Resets first, then gives an immediate jump, so the run opens with the player rising off
         * the starting platform.
         */
        void start() {
            resetGame();
            state = STATE_PLAY;
            uiReady = false;
            // Starting with an upward velocity also keeps the landing test, which only runs while
            // falling, from acting on the first step.
            vel = JUMP;
            playSfx(0);
            postInvalidateOnAnimation();
        }

        /**
         * Ends a run, with vibration if it is enabled, then final score, best update and a burst
         * of 26 particles at the player's world position. After this, step() lets the player keep
         * falling off screen under plain gravity.
         */
        void die() {
            // Guards against being called twice or outside a run; only the first call in a run has
            // any effect.
            if (state != STATE_PLAY) return;
            state = STATE_DEAD;
            uiReady = false;
            shake = 14f;
            playSfx(2);
            if (vibration && vibrator != null && vibrator.hasVibrator()) {
                try {
                    vibrator.vibrate(160);
                } catch (Exception ignored) {
                }
            }
            // Recomputes the score the same way step() does, e.g. height 4500 gives 150.
            score = (int) (height / 30f);
            if (score > best) {
                best = score;
                getContext().getSharedPreferences("dj", Context.MODE_PRIVATE).edit().putInt("best", best).apply();
            }
            // Burst directions are uniform over a full turn with speeds of 120–440 units/s.
            // Colours cycle through the four entries by index.
            int[] cols = {0xFF3A4A22, 0xFF4CD964, 0xFF8FD14F, 0xFFC97A3B};
            for (int i = 0; i < 26; i++) {
                Particle pp = new Particle();
                pp.x = px;
                pp.y = py + camY;
                float a = rnd.nextFloat() * 6.2832f;
                float speed = 120f + rnd.nextFloat() * 320f;
                pp.vx = (float) Math.cos(a) * speed;
                pp.vy = (float) Math.sin(a) * speed;
                pp.life = pp.max = 0.6f + rnd.nextFloat() * 0.5f;
                pp.size = 5f + rnd.nextFloat() * 12f;
                pp.color = cols[i % cols.length];
                parts.add(pp);
            }
        }

        /**
         * Maps 0 to the flap sound, 1 to the point sound and anything else to the hit sound.
         * Nothing plays when sound is off.
         */
        void playSfx(int id) {
            if (!soundOn || soundPool == null) return;
            int s = (id == 0 ? sFlap : (id == 1 ? sPoint : sHit));
            // Plays at 0.85 volume on both channels, once, at normal rate. Ids that are still −1
            // or otherwise not positive are skipped.
            if (s > 0) soundPool.play(s, 0.85f, 0.85f, 1, 0, 1f);
        }

        /**
         * Adds platforms upward until the highest one is a quarter screen above the camera top.
         * Difficulty rises linearly with height and caps at height 28000, widening gaps, raising
         * the share of moving and breakable platforms, speeding up moving ones and narrowing
         * horizontal spread.
         */
        void spawnAbove() {
            // Example: height 14000 gives diff 0.5, a base gap of 181, gaps of 163–203, and a 24%
            // chance each of moving and breakable platforms.
            float diff = Math.min(1f, height / 28000f);
            float base = 150f + 62f * diff;
            // Because platTop and camY both become more negative as the player climbs, this loop
            // runs only while the topmost platform is lower than camY − 320.
            while (platTop > camY - VH * 0.25f) {
                float gap = base * (0.90f + rnd.nextFloat() * 0.22f);
                platTop -= gap;
                Plat pl = new Plat();
                pl.y = platTop;
                pl.w = 152f;
                // One random number chooses the type: below movP means moving, below movP + breakP
                // means breakable, otherwise normal. At diff 0 that is 10% moving, 12% breakable,
                // 78% normal.
                float movP = 0.10f + 0.28f * diff;
                float breakP = 0.12f + 0.24f * diff;
                float r = rnd.nextFloat();
                if (r < movP) {
                    pl.type = 1;
                    pl.w = 134f;
                    pl.vx = (rnd.nextBoolean() ? 1 : -1) * (80f + 110f * diff);
                } else if (r < movP + breakP) {
                    pl.type = 2;
                    pl.w = 120f;
                } else {
                    pl.type = 0;
                }
                // Trace: hard, hard → streak 2; a third hard platform makes it 3, which turns it
                // into a normal 152-wide platform and resets the streak. So no more than two
                // non-normal platforms ever come in a row.
                if (pl.type != 0) {
                    hardStreak++;
                    if (hardStreak > 2) {
                        pl.type = 0;
                        pl.w = 152f;
                        pl.vx = 0;
                        hardStreak = 0;
                    }
                } else hardStreak = 0;
                // The new platform is placed near the horizontal centre of the previous one, which
                // keeps consecutive platforms within steering reach.
                float center = plats.isEmpty() ? VW / 2f
                        : (plats.get(plats.size() - 1).x + plats.get(plats.size() - 1).w / 2f);
                // Spread shrinks from 330 at diff 0 to 240 at diff 1.
                float spread = 240f + (1f - diff) * 90f;
                // The centre is clamped so the platform stays 10 units from each edge; for width
                // 152 the centre ends up in 86..634.
                float x = clamp(center + (rnd.nextFloat() * 2f - 1f) * spread, 10f + pl.w / 2f, VW - 10f - pl.w / 2f);
                pl.x = x - pl.w / 2f;
                // Springs appear only on normal platforms, including ones forced normal by the
                // streak rule, with a chance of 8% rising to 13%.
                pl.spring = (pl.type == 0) && rnd.nextFloat() < 0.08f + 0.05f * diff;
                plats.add(pl);
            }
        }

        /**
         * The frame loop: it measures real time, runs the fixed steps, ages particles and shake,
         * draws, and then schedules the next frame while running is true.
         */
        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            long now = System.nanoTime();
            // The first frame after a reset of lastNano gets a zero delta instead of the time
            // since the view was last active.
            if (lastNano == 0) lastNano = now;
            float frame = (now - lastNano) / 1_000_000_000f;
            lastNano = now;
            // Caps one frame at 0.1 s so a stall does not cause a huge jump; 0.1 s is exactly 12
            // steps.
            if (frame > 0.1f) frame = 0.1f;
            if (running) {
                physicsAcc += frame;
                int it = 0;
                // Runs at most 12 steps per frame; any leftover time under STEP is carried over to
                // the next frame.
                while (physicsAcc >= STEP && it < 12) {
                    step(STEP);
                    physicsAcc -= STEP;
                    it++;
                    if (!running) break;
                }
                // Hitting the cap throws away the backlog so a slow device does not keep falling
                // further behind.
                if (it >= 12) physicsAcc = 0;
                // Animation time, shake decay and particles use the variable frame time instead of
                // fixed steps, since they do not affect gameplay.
                animT += frame;
                if (shake > 0f) shake = Math.max(0f, shake - 55f * frame);
                updateParticles(frame);
            }
            renderAll(c);
            // When running is false, no new frame is scheduled; onButton calls invalidate so the
            // screen still reacts to taps.
            if (running) postInvalidateOnAnimation();
        }

        /**
         * Ages each particle, removes expired ones and applies 900 units/s² of gravity. It walks
         * backward so removal does not skip elements.
         */
        void updateParticles(float dt) {
            // Reverse index order keeps the remaining indices valid after remove(i).
            for (int i = parts.size() - 1; i >= 0; i--) {
                Particle pp = parts.get(i);
                pp.life -= dt;
                if (pp.life <= 0) {
                    parts.remove(i);
                    continue;
                }
                // Velocity is updated before position (semi-implicit Euler).
                pp.vy += 900f * dt;
                pp.x += pp.vx * dt;
                pp.y += pp.vy * dt;
            }
        }

        /**
         * One fixed physics step. Moving platforms and spring animations advance in every state,
         * and platforms 160 units below the screen are removed. After that, only DEAD (free fall)
         * and PLAY continue: PLAY applies steering, gravity, swept landing, camera scroll,
         * spawning, scoring and the death check.
         */
        void step(float dt) {
            for (Plat pl : plats) {
                if (pl.type == 1) {
                    pl.x += pl.vx * dt * gameSpeed;
                    if (pl.x < 0f) {
                        pl.x = 0f;
                        pl.vx = -pl.vx;
                    }
                    if (pl.x + pl.w > VW) {
                        pl.x = VW - pl.w;
                        pl.vx = -pl.vx;
                    }
                }
                // Spring compression relaxes at 3 per second, so a full press is gone in about
                // 0.33 s.
                if (pl.springT > 0f) pl.springT = Math.max(0f, pl.springT - dt * 3f);
            }
            // Removes platforms more than 160 units below the bottom of the screen; the player
            // dies before reaching them anyway.
            for (int i = plats.size() - 1; i >= 0; i--)
                if (plats.get(i).y - camY > VH + 160f) plats.remove(i);
            // Home and settings freeze the player. Death lets it fall with unscaled gravity and no
            // collisions until it leaves the screen.
            if (state != STATE_PLAY) {
                if (state == STATE_DEAD) {
                    vel += GRAVITY * dt;
                    py += vel * dt;
                }
                return;
            }
            if (landSquashT > 0f) landSquashT = Math.max(0f, landSquashT - dt * 4f);
            // Full steering speed, e.g. 280 at sensitivity 0.5 and 896 at 1.6.
            float maxVx = 560f * sensitivity;
            float targetVx;
            switch (controlMode) {
                case CTRL_TILT:
                    targetVx = hasAccel ? clamp(tilt, -1f, 1f) * maxVx : 0f;
                    break;
                case CTRL_BUTTONS:
                    targetVx = btnDir * maxVx;
                    break;
                default:
                    // Touch steering always moves at full speed toward the finger, with a 6-unit
                    // dead zone. dx is folded into ±VW/2 so the player takes the shorter way
                    // around the wrapping edge: px 700 and touchX 20 give dx −680 → +40, so it
                    // moves right.
                    if (touchX >= 0) {
                        float dx = touchX - px;
                        // The two folds can never both apply, because dx is always within ±VW.
                        if (dx > VW / 2f) dx -= VW;
                        if (dx < -VW / 2f) dx += VW;
                        targetVx = Math.abs(dx) > 6f ? Math.signum(dx) * maxVx : 0f;
                    } else targetVx = 0f;
                    break;
            }
            // Moves vx toward the target by dt·20 of the remaining gap, i.e. one sixth per 1/120 s
            // step, which gives a quick but smooth start and stop.
            vx += (targetVx - vx) * Math.min(1f, dt * 20f);
            // Snaps tiny leftover speeds to zero so the smoothing does not drift forever.
            if (Math.abs(vx) < 2f) vx = 0f;
            px += vx * dt;
            // Wraps only after the centre is half a box past the edge, so the avatar has fully
            // left one side before it reappears on the other.
            if (px < -BOX / 2f) px += VW;
            if (px > VW + BOX / 2f) px -= VW;
            // Feet positions in world y before and after the move form a swept segment, so a fast
            // fall cannot pass through a platform between two steps.
            float feetOld = py + camY + BOX * 0.40f;
            // Both gravity and terminal speed scale with gameSpeed. Combined with the bounce
            // scaling, a bounce peaks at about 597 units at speed 0.5 and about 269 at speed 1.5.
            vel += GRAVITY * gameSpeed * dt;
            if (vel > MAX_FALL * gameSpeed) vel = MAX_FALL * gameSpeed;
            py += vel * dt;
            float feetNew = py + camY + BOX * 0.40f;
            // Landing is tested only while falling; a rising player passes up through platforms.
            if (vel > 0) {
                Plat land = null;
                float landY = -1e9f;
                for (int i = 0; i < plats.size(); i++) {
                    Plat pl = plats.get(i);
                    if (pl.dead) continue;
                    // A platform is landed on when the feet cross its top during this step, with 2
                    // units of tolerance above, and the player overlaps it horizontally. If
                    // several are crossed, the one with the largest y (lowest on screen) wins.
                    // Dead platforms are ignored.
                    if (feetNew >= pl.y && feetOld <= pl.y + 2f && overlapX(px, pl) && pl.y > landY) {
                        landY = pl.y;
                        land = pl;
                    }
                }
                if (land != null) {
                    // A breakable platform still gives a normal bounce, but it is marked dead so
                    // it cannot be landed on again. It is then drawn faded, sheds debris and plays
                    // the hit sound.
                    if (land.type == 2) {
                        py = land.y - camY - BOX * 0.40f;
                        // The bounce strength factor is 0.85 + 0.15·gameSpeed, e.g. 0.925 at speed
                        // 0.5 and 1.075 at speed 1.5.
                        vel = JUMP * (0.85f + 0.15f * gameSpeed);
                        land.dead = true;
                        land.springT = 0;
                        landSquashT = 1f;
                        squash = 0.7f;
                        debris(land);
                        playSfx(2);
                        if (vibration && vibrator != null && vibrator.hasVibrator()) {
                            try {
                                vibrator.vibrate(35);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        py = land.y - camY - BOX * 0.40f;
                        // Feet are snapped exactly onto the top before the bounce is applied, so
                        // the landing height does not depend on how far into the platform the step
                        // reached.
                        vel = (land.spring ? SPRING_JUMP : JUMP) * (0.85f + 0.15f * gameSpeed);
                        land.springT = land.spring ? 1f : 0f;
                        landSquashT = 1f;
                        // Springs give a stronger launch, a deeper squash (0.55 against 0.85 in
                        // the squash formula), a small shake and the point sound.
                        squash = land.spring ? 0.55f : 0.85f;
                        if (land.spring) shake = 5f;
                        playSfx(land.spring ? 1 : 0);
                    }
                }
            }
            // Pins the player at the camera line and moves the camera by the overshoot. height
            // grows by the same amount, so it only ever increases.
            if (py < CAM_LINE) {
                float d = CAM_LINE - py;
                py = CAM_LINE;
                camY -= d;
                height += d;
            }
            // Same condition as spawnAbove's loop; checked here so the call is skipped when no
            // platform is needed.
            if (platTop > camY - VH * 0.25f) spawnAbove();
            score = (int) (height / 30f);
            // The best score is raised and written to preferences during play, on every step where
            // the current score is higher than the stored best.
            if (score > best) {
                best = score;
                getContext().getSharedPreferences("dj", Context.MODE_PRIVATE).edit().putInt("best", best).apply();
            }
            // The player dies once its centre falls a full box below the screen bottom.
            if (py > VH + BOX) die();
            // While rising, about 6% of steps leave a faint dust particle just below the avatar.
            if (vel < 0 && rnd.nextFloat() < 0.06f) {
                Particle pp = new Particle();
                pp.x = px + rnd.nextFloat() * 24f - 12f;
                pp.y = py + BOX * 0.36f + camY;
                pp.vx = -20f - rnd.nextFloat() * 30f;
                pp.vy = 40f + rnd.nextFloat() * 30f;
                pp.life = pp.max = 0.4f;
                pp.size = 3f + rnd.nextFloat() * 5f;
                pp.color = 0x55334A22;
                parts.add(pp);
            }
        }

        /**
         * Horizontal hit test using a half-width of 27.6 units (0.30·BOX). It also tests the
         * platform shifted by ±VW, so collision matches the wrapped copies drawn by drawPlats.
         */
        boolean overlapX(float cx, Plat pl) {
            float l = cx - BOX * 0.30f, r = cx + BOX * 0.30f;
            return (r > pl.x && l < pl.x + pl.w) || (r > pl.x - VW && l < pl.x + pl.w - VW)
                    || (r > pl.x + VW && l < pl.x + pl.w + VW);
        }

        /**
         * Ten brown chips spread along the broken platform's width and thrown upward at 100–240
         * units/s.
         */
        void debris(Plat pl) {
            for (int i = 0; i < 10; i++) {
                Particle pp = new Particle();
                pp.x = pl.x + rnd.nextFloat() * pl.w;
                pp.y = pl.y;
                pp.vx = (rnd.nextFloat() * 2f - 1f) * 150f;
                pp.vy = -100f - rnd.nextFloat() * 140f;
                pp.life = pp.max = 0.55f;
                pp.size = 4f + rnd.nextFloat() * 6f;
                pp.color = 0xFFB07B4A;
                parts.add(pp);
            }
        }

        /**
         * Returns lo below the range and hi above it; it assumes lo ≤ hi.
         */
        float clamp(float v, float lo, float hi) {
            return v < lo ? lo : (v > hi ? hi : v);
        }

        // ================= RENDER =================

        void renderAll(Canvas c) {
            // Scales are recomputed every frame, so resizes and rotations are picked up
            // automatically. The world layer is drawn inside save/translate so only it shakes; the
            // UI is drawn after restore and stays still.
            scaleX = getWidth() / VW;
            scaleY = getHeight() / VH;
            uiScale = Math.min(scaleX, scaleY);
            c.drawColor(0xFFFBF7EC);
            float sx = 0, sy = 0;
            if (shake > 0f) {
                sx = (rnd.nextFloat() * 2f - 1f) * shake * scaleX;
                sy = (rnd.nextFloat() * 2f - 1f) * shake * scaleY;
            }
            // Shake offset in screen pixels, a random amount up to shake·scale along each axis.
            c.save();
            c.translate(sx, sy);
            drawBackground(c);
            drawPaperOverlayIfNeeded(c);
            drawDoodles(c);
            drawPlats(c);
            drawParts(c);
            if (state == STATE_HOME) drawPlayerHome(c);
            else if (state == STATE_PLAY || state == STATE_DEAD) drawPlayer(c);
            c.restore();
            // Buttons are laid out after the scales for this frame are known, because the layout
            // depends on uiScale.
            if (!uiReady) layoutUi();
            drawUi(c);
        }

        /**
         * Returns green, blue or red in that priority order, and gray when none is requested.
         */
        Bitmap pickBtn(boolean green, boolean blue, boolean red) {
            if (green) return btnAi[0];
            if (blue) return btnAi[1];
            if (red) return btnAi[5];
            return btnAi[4];
        }

        /**
         * Background choice: 0 paper, 1 city, 2 space, 3 sunset. Set by buttons 50–53 and by
         * loadSettings.
         */
        int bgIndex = 0;

        /**
         * Draws the chosen background bitmap under a dark veil, lighter for paper and darker for
         * the others. If the bitmap failed to load, it falls back to drawing a ruled grid with a
         * margin line.
         */
        void drawBackground(Canvas c) {
            int w = getWidth(), h = getHeight();
            Bitmap bg = bgIndex == 3 ? bgAiSunset : (bgIndex == 2 ? bgAiSpace : (bgIndex == 1 ? bgAiCity : bgAiPaper));
            if (bg != null && bgIndex != 0) {
                drawScrollingBg(c, bg);
                p.setColor(0x22000000);
                c.drawRect(0, 0, w, h, p);
                return;
            }
            // Paper background with its bitmap present; this branch is only reached when bgIndex
            // is 0.
            if (bg != null) {
                drawScrollingBg(c, bg);
                p.setColor(0x0D000000);
                c.drawRect(0, 0, w, h, p);
                return;
            }
            // Fallback grid. Vertical lines stay fixed while horizontal lines scroll with the
            // camera.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, 1.6f * scaleX));
            p.setColor(0xFFD5E2EE);
            float spacing = 60f * scaleX;
            float spacingY = 60f * scaleY;
            for (float x = 0; x <= w + 1; x += spacing) c.drawLine(x, 0, x, h, p);
            // Java's % keeps the sign of the left operand, so a negative remainder is moved into
            // [0, spacingY). For example camY −100 at scale 1 gives 100 % 60 = 40.
            float startY = -camY * scaleY % spacingY;
            if (startY < 0) startY += spacingY;
            for (float y = startY - spacingY; y <= h + spacingY; y += spacingY) c.drawLine(0, y, w, y, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33E08B7A);
            c.drawRect(42f * scaleX, 0, 46f * scaleX, h, p);
            p.setShader(new LinearGradient(0, 0, 90f * scaleX, 0, 0x14000000, 0x00000000, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, 90f * scaleX, h, p);
            p.setShader(null);
        }

        /**
         * Scales the bitmap to cover the view, centres it horizontally and tiles it vertically
         * with 0.55 parallax. Each tile is one pixel taller than needed so no seam shows, and at
         * most four copies are drawn.
         */
        void drawScrollingBg(Canvas c, Bitmap bg) {
            int w = getWidth(), h = getHeight();
            // Cover scaling: a 1000×2000 image on a 1080×1920 view uses max(1.08, 0.96) = 1.08.
            float scale = Math.max((float) w / bg.getWidth(), (float) h / bg.getHeight());
            float iw = bg.getWidth() * scale;
            float ih = bg.getHeight() * scale;
            // Parallax offset, wrapped into [0, ih) and then moved up by one tile, so the first
            // tile starts at or above the top edge.
            float offset = -camY * 0.55f * scaleY % ih;
            float y = offset < 0 ? offset + ih : offset;
            y -= ih;
            srcRect.set(0, 0, bg.getWidth(), bg.getHeight());
            int copies = 0;
            while (y < h && copies < 4) {
                // A new Rect is created for every tile on every frame.
                Rect dst = new Rect((int) ((w - iw) / 2f), (int) y, (int) ((w + iw) / 2f), (int) (y + ih + 1f));
                c.drawBitmap(bg, srcRect, dst, p);
                y += ih;
                copies++;
            }
        }

        void drawPaperOverlayIfNeeded(Canvas c) {
        }

        /**
         * Dark text on the light paper background and white text on the picture backgrounds.
         */
        int colorForBg() {
            return bgIndex == 0 ? 0xFF2F3A24 : 0xFFFFFFFF;
        }

        /**
         * Scatters small doodles that scroll with the world, one per 420-unit band of world y.
         * Each band's position and shape come from its index, so a band looks the same every time
         * it comes into view.
         */
        void drawDoodles(Canvas c) {
            int col = bgIndex == 0 ? 0xFFC9D7E4 : 0x33FFFFFF;
            // The band range runs from one below (camY − 60)/420 to one above (camY + VH)/420. Of
            // these, only bands whose screen y lies within 160 units of the view are drawn.
            int cell0 = (int) Math.floor((camY - 60f) / 420f) - 1;
            int cell1 = (int) Math.ceil((camY + VH) / 420f) + 1;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.6f * scaleX);
            p.setColor(col);
            for (int ch = cell0; ch <= cell1; ch++) {
                float yy = ch * 420f - camY;
                if (yy < -160f || yy > VH + 160f) continue;
                // deterministic pseudo-random placement per cell
                int h = ((ch * 1103515245 + 12345) & 0x7fffffff);
                float cx = (h % 560) + 70f;
                // Picks one of five shapes from another part of the same hash.
                int kind = (h / 97) % 5;
                float s = 16f * scaleX;
                path.reset();
                switch (kind) {
                    // Five-point star: points alternate between radius s and 0.45·s, starting
                    // straight up at −π/2.
                    case 0:
                        for (int i = 0; i < 5; i++) {
                            double a0 = -Math.PI / 2 + i * 2 * Math.PI / 5.0;
                            double a1 = a0 + Math.PI / 5.0;
                            float sx0 = (float) Math.cos(a0) * s + cx * scaleX;
                            float sy0 = (float) Math.sin(a0) * s + yy * scaleY;
                            float ix0 = (float) Math.cos(a1) * s * 0.45f + cx * scaleX;
                            float iy0 = (float) Math.sin(a1) * s * 0.45f + yy * scaleY;
                            if (i == 0) path.moveTo(sx0, sy0);
                            else path.lineTo(sx0, sy0);
                            path.lineTo(ix0, iy0);
                        }
                        path.close();
                        c.drawPath(path, p);
                        break;
                    // Spiral of 26 points, turning 0.42 rad per point while the radius grows by
                    // 0.7 scaled units.
                    case 1:
                        for (int i = 0; i < 26; i++) {
                            double ang = i * 0.42;
                            float rr = (0.7f * i) * scaleX + 2f;
                            float sx = (float) Math.cos(ang) * rr + cx * scaleX;
                            float sy = (float) Math.sin(ang) * rr + yy * scaleY;
                            if (i == 0) path.moveTo(sx, sy);
                            else path.lineTo(sx, sy);
                        }
                        c.drawPath(path, p);
                        break;
                    // Upward arrow: a vertical shaft with a two-stroke head.
                    case 2:
                        path.moveTo(cx * scaleX, yy * scaleY + s);
                        path.lineTo(cx * scaleX, yy * scaleY - s);
                        path.moveTo(cx * scaleX - s * 0.55f, yy * scaleY - s * 0.35f);
                        path.lineTo(cx * scaleX, yy * scaleY - s);
                        path.lineTo(cx * scaleX + s * 0.55f, yy * scaleY - s * 0.35f);
                        c.drawPath(path, p);
                        break;
                    // Cloud made of three overlapping circles.
                    case 3:
                        c.drawCircle(cx * scaleX, yy * scaleY, s * 0.7f, p);
                        c.drawCircle(cx * scaleX + s * 0.9f, yy * scaleY + s * 0.15f, s * 0.55f, p);
                        c.drawCircle(cx * scaleX - s * 0.9f, yy * scaleY + s * 0.20f, s * 0.45f, p);
                        break;
                    // Check-mark stroke.
                    default:
                        path.moveTo(cx * scaleX - s, yy * scaleY);
                        path.lineTo(cx * scaleX - s * 0.4f, yy * scaleY + s * 0.6f);
                        path.lineTo(cx * scaleX + s, yy * scaleY - s * 0.8f);
                        c.drawPath(path, p);
                        break;
                }
            }
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Skips platforms more than 90 units off screen. Platforms near an edge are drawn again
         * shifted by one view width, matching the ±VW cases in overlapX.
         */
        void drawPlats(Canvas c) {
            for (Plat pl : plats) {
                float yy = pl.y - camY;
                if (yy < -90 || yy > VH + 90) continue;
                drawPlatX(c, pl, yy, 0);
                // wrapped copies near the screen edges
                if (pl.x < VW * 0.35f) drawPlatX(c, pl, yy, VW);
                if (pl.x + pl.w > VW * 0.65f) drawPlatX(c, pl, yy, -VW);
            }
        }

        /**
         * Draws one platform at horizontal offset ox, in layers: drop shadow, body, top highlight,
         * lower shade and outline. Breakable platforms get a crack, moving ones get arrows, and
         * live springs are drawn on top. The colours depend on the type, and dead platforms are
         * faded.
         */
        void drawPlatX(Canvas c, Plat pl, float yy, float ox) {
            float x = pl.x + ox, w = pl.w;
            int body, top, shadow;
            if (pl.type == 2) {
                body = 0xFFD08B4E;
                top = 0xFFEDB47B;
                shadow = 0xFF9A5A28;
            } else if (pl.type == 1) {
                body = 0xFF6FB6E8;
                top = 0xFFA9D7F7;
                shadow = 0xFF3C7FAF;
            } else {
                body = 0xFF8FD14F;
                top = 0xFFBCE983;
                shadow = 0xFF5E9B32;
            }
            // A dead (broken) platform drops to alpha 70 and its outline and shadow also fade, so
            // it reads as gone while it falls off screen.
            int a = pl.dead ? 70 : 255;
            body = withAlpha(body, a);
            top = withAlpha(top, a);
            shadow = withAlpha(shadow, a);
            p.setStyle(Paint.Style.FILL);
            p.setColor(withAlpha(0xFF2F3A24, pl.dead ? 25 : 40));
            RectF sh = new RectF((x + 3f) * scaleX, (yy + 6f) * scaleY, (x + w + 3f) * scaleX, (yy + PLAT_H + 8f) * scaleY);
            c.drawRoundRect(sh, 12f * scaleX, 12f * scaleX, p);
            p.setColor(body);
            RectF bodyRect = new RectF(x * scaleX, yy * scaleY, (x + w) * scaleX, (yy + PLAT_H) * scaleY);
            c.drawRoundRect(bodyRect, 12f * scaleX, 12f * scaleX, p);
            p.setColor(top);
            RectF t = new RectF((x + 5f) * scaleX, (yy + 4f) * scaleY, (x + w - 5f) * scaleX, (yy + PLAT_H * 0.45f) * scaleY);
            c.drawRoundRect(t, 9f * scaleX, 9f * scaleX, p);
            p.setColor(shadow);
            RectF b = new RectF((x + 5f) * scaleX, (yy + PLAT_H * 0.72f) * scaleY, (x + w - 5f) * scaleX, (yy + PLAT_H - 3f) * scaleY);
            c.drawRoundRect(b, 8f * scaleX, 8f * scaleX, p);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(3.2f * scaleX);
            ink.setColor(withAlpha(0xFF2F3A24, pl.dead ? 60 : 210));
            RectF ib = new RectF(x * scaleX, yy * scaleY, (x + w) * scaleX, (yy + PLAT_H) * scaleY);
            c.drawRoundRect(ib, 12f * scaleX, 12f * scaleX, ink);
            if (pl.type == 2) {
                ink.setStrokeWidth(2.6f * scaleX);
                ink.setColor(withAlpha(0xFF7A4318, 200));
                path.reset();
                path.moveTo((x + w * 0.36f) * scaleX, (yy + 2f) * scaleY);
                path.lineTo((x + w * 0.48f) * scaleX, (yy + 16.5f) * scaleY);
                path.lineTo((x + w * 0.38f) * scaleX, (yy + PLAT_H - 2f) * scaleY);
                c.drawPath(path, ink);
                path.reset();
                path.moveTo((x + w * 0.72f) * scaleX, (yy + 2f) * scaleY);
                path.lineTo((x + w * 0.63f) * scaleX, (yy + 15f) * scaleY);
                c.drawPath(path, ink);
            }
            if (pl.type == 1) {
                ink.setStrokeWidth(3f * scaleX);
                ink.setColor(withAlpha(0xFF1F5A80, 220));
                float cy = (yy + PLAT_H * 0.5f) * scaleY;
                path.reset();
                path.moveTo((x + w * 0.30f) * scaleX, cy - 6f * scaleY);
                path.lineTo((x + w * 0.22f) * scaleX, cy);
                path.lineTo((x + w * 0.30f) * scaleX, cy + 6f * scaleY);
                path.moveTo((x + w * 0.70f) * scaleX, cy - 6f * scaleY);
                path.lineTo((x + w * 0.78f) * scaleX, cy);
                path.lineTo((x + w * 0.70f) * scaleX, cy + 6f * scaleY);
                c.drawPath(path, ink);
            }
            if (pl.spring && !pl.dead) {
                float sx = (x + w * 0.5f) * scaleX;
                // The spring coil sinks 9 units at the moment of landing (springT 1) and rises
                // back as springT decays.
                float press = pl.springT * 9f * scaleY;
                float baseY = (yy - 2f) * scaleY + press;
                ink.setStyle(Paint.Style.STROKE);
                ink.setStrokeWidth(4.2f * scaleX);
                ink.setColor(0xFF3A4A22);
                path.reset();
                path.moveTo(sx - 13f * scaleX, baseY);
                path.lineTo(sx - 6f * scaleX, baseY - 10f * scaleY + press * 0.3f);
                path.lineTo(sx + 3f * scaleX, baseY - 2f * scaleY);
                path.lineTo(sx + 12f * scaleX, baseY - 12f * scaleY + press * 0.3f);
                c.drawPath(path, ink);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFE0574C);
                RectF coil = new RectF(sx - 19f * scaleX, baseY - 20f * scaleY + press * 0.4f,
                        sx + 19f * scaleX, baseY - 12f * scaleY + press * 0.4f);
                c.drawRoundRect(coil, 5f * scaleX, 5f * scaleX, p);
            }
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Replaces the alpha byte and keeps RGB, e.g. withAlpha(0xFF8FD14F, 70) gives 0x468FD14F.
         * a is expected to be 0..255.
         */
        int withAlpha(int color, int a) {
            return (color & 0x00FFFFFF) | (a << 24);
        }

        /**
         * Fades each particle linearly with life/max and shrinks it from full size to 40%. The
         * closing setAlpha restores p for later draws.
         */
        void drawParts(Canvas c) {
            for (Particle pp : parts) {
                p.setColor(pp.color);
                // setAlpha replaces the alpha from the particle colour, so the 0x55 alpha of dust
                // particles is overridden by the life fraction.
                p.setAlpha((int) (255 * Math.max(0, pp.life / pp.max)));
                c.drawCircle(pp.x * scaleX, (pp.y - camY) * scaleY,
                        pp.size * scaleX * (0.4f + 0.6f * pp.life / pp.max), p);
            }
            p.setAlpha(255);
        }

        /**
         * Draws the avatar with a lean and a stretch that follow its motion. Rotation is applied
         * before scaling, around the centre mapped to screen pixels.
         */
        void drawPlayer(Canvas c) {
            // Lean in degrees from vertical speed: a fresh jump of −1210 gives −22, clamped to
            // −14; falling at full speed gives 23.6, clamped to 16.
            float ang = clamp(vel / 55f, -14f, 16f);
            if (controlMode == CTRL_TOUCH && touchX >= 0) ang += clamp((touchX - px) * 0.02f, -10f, 10f);
            if (controlMode == CTRL_BUTTONS) ang += btnDir * 8f;
            float stretch = 1f;
            // Rising stretches vertically up to 1.22 (already reached at vel −1210); falling
            // compresses to at most 0.84.
            if (vel < 0) stretch = 1f + Math.min(0.22f, -vel / 5200f);
            else stretch = 1f - Math.min(0.16f, vel / 6200f);
            // Landing squash overrides the motion stretch: a spring landing starts at 1 −
            // 0.22·0.55 ≈ 0.879 and a normal one at ≈ 0.813.
            if (landSquashT > 0f) stretch = 1f - landSquashT * 0.22f * squash;
            c.save();
            c.translate(px * scaleX, py * scaleY);
            c.rotate(ang);
            // Width is the inverse of height, so the area stays roughly the same. The 0.7 floor
            // limits how wide the avatar gets.
            c.scale(1f / Math.max(0.7f, stretch), stretch);
            drawAvatarLocal(c, BOX);
            c.restore();
        }

        /**
         * Bobs the enlarged avatar 16 units up and down and ±6° in rotation, with a period of
         * 2π/2.4 ≈ 2.6 s, driven by animT.
         */
        void drawPlayerHome(Canvas c) {
            float cx = VW / 2f;
            float cy = VH * 0.42f + (float) Math.sin(animT * 2.4f) * 16f;
            c.save();
            c.translate(cx * scaleX, cy * scaleY);
            c.rotate((float) Math.sin(animT * 2.4f) * 6f);
            drawAvatarLocal(c, BOX * 1.45f);
            c.restore();
        }

        /**
         * Draws a round avatar centred at the current origin: offset shadow, white disc, bitmap
         * clipped to the circle, then an outline whose colour follows the background. The radius
         * uses scaleX only, so it stays round.
         */
        void drawAvatarLocal(Canvas c, float size) {
            float half = size / 2f * scaleX;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33000000);
            // The shadow is offset down and right in scaled units, before the clip is set.
            c.drawCircle(4f * scaleX, 7f * scaleY, half, p);
            p.setColor(0xFFFFFFFF);
            c.drawCircle(0, 0, half, p);
            // The clip is applied inside save/restore so it does not affect anything drawn
            // afterward.
            if (avatar != null) {
                c.save();
                path.reset();
                path.addCircle(0, 0, half, Path.Direction.CW);
                c.clipPath(path);
                c.drawBitmap(avatar, null, new RectF(-half, -half, half, half), p);
                c.restore();
            }
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(4f * scaleX);
            ink.setColor(bgIndex == 0 ? 0xFF2F3A24 : 0xFFFFFFFF);
            c.drawCircle(0, 0, half, ink);
            p.setStyle(Paint.Style.FILL);
        }

        // ================= UI LAYOUT =================

        void layoutUi() {
            // Sets uiReady first, then rebuilds btns for the current state in screen pixels. PLAY
            // gets no list entries: the gear and arrow pads are drawn by drawUi/drawHud and
            // hit-tested by onTouchEvent with the same numbers repeated, so all three must change
            // together.
            uiReady = true;
            btns.clear();
            float w = getWidth(), h = getHeight();
            if (state == STATE_HOME) {
                // Home ids: 10 starts a run, 12 opens settings, 13 toggles sound from the
                // top-right corner.
                addBtn(centered(w, h * 0.600f, 420f * uiScale, 116f * uiScale), "ИГРАТЬ", icPlay, btnAi[0], 10, false);
                addBtn(centered(w, h * 0.735f, 300f * uiScale, 92f * uiScale), "НАСТРОЙКИ", icGear, btnAi[1], 12, false);
                addSmall(w - 86f * uiScale, 74f * uiScale, 64f * uiScale, soundOn ? icSoundOn : icSoundOff, soundOn ? btnAi[0] : btnAi[4], 13);
            } else if (state == STATE_DEAD) {
                // The death panel is anchored at 0.34 of the height, the same anchor drawDead
                // uses. The buttons sit below the text drawn there: 11 restarts and 15 returns
                // home.
                float cx = w / 2f, panelY = h * 0.34f;
                addBtn(rect(cx - 210f * uiScale, panelY + 250f * uiScale, 420f * uiScale, 96f * uiScale), "ЕЩЁ РАЗ", icRestart, btnAi[0], 11, false);
                addBtn(rect(cx - 150f * uiScale, panelY + 362f * uiScale, 300f * uiScale, 76f * uiScale), "В МЕНЮ", icHome, btnAi[4], 15, false);
            } else if (state == STATE_SETTINGS) {
                // Settings grid: three 180-unit columns with 12-unit gaps (564·uiScale in total),
                // centred, with rows 104·uiScale apart. For example uiScale 1.5 on a
                // 1080-pixel-wide view gives totalW 846 and left 117. drawSettings and
                // onTouchEvent repeat these numbers for labels and sliders.
                float top = h * 0.155f;
                float step = 104f * uiScale;
                float bw = 180f * uiScale, bh = 84f * uiScale, gap = 12f * uiScale;
                float totalW = bw * 3 + gap * 2;
                float left = (w - totalW) / 2f;
                addBtn(rect(left, top, bw, bh), "ПАЛЕЦ", icTouch, controlMode == CTRL_TOUCH ? btnAi[0] : btnAi[4], 20, true);
                addBtn(rect(left + bw + gap, top, bw, bh), "НАКЛОН", icTilt, controlMode == CTRL_TILT ? btnAi[0] : btnAi[4], 21, true);
                addBtn(rect(left + (bw + gap) * 2, top, bw, bh), "КНОПКИ", icArrows, controlMode == CTRL_BUTTONS ? btnAi[0] : btnAi[4], 22, true);
                float y2 = top + step;
                float smallW = 62f * uiScale;
                addSmall(left, y2 + 8f * uiScale, smallW, icMinus, btnAi[4], 30);
                addSmall(left + totalW - smallW, y2 + 8f * uiScale, smallW, icPlus, btnAi[4], 31);
                float y3 = y2 + step;
                addSmall(left, y3 + 8f * uiScale, smallW, icMinus, btnAi[4], 32);
                addSmall(left + totalW - smallW, y3 + 8f * uiScale, smallW, icPlus, btnAi[4], 33);
                float row4 = y3 + step;
                addBtn(rect(left, row4, bw, bh), vibration ? "ВИБРАЦИЯ ВКЛ" : "ВИБРАЦИЯ ВЫКЛ", null, vibration ? btnAi[0] : btnAi[4], 40, true);
                addBtn(rect(left + bw + gap, row4, bw, bh), soundOn ? "ЗВУК ВКЛ" : "ЗВУК ВЫКЛ", soundOn ? icSoundOn : icSoundOff, soundOn ? btnAi[0] : btnAi[4], 41, true);
                addBtn(rect(left + (bw + gap) * 2, row4, bw, bh), "СБРОС РЕКОРДА", null, btnAi[5], 42, true);
                // Background thumbnails 50–53 form a 2×2 grid under the toggle row, each
                // 182.9·uiScale tall; the chosen one gets the green fill.
                float rowBg = row4 + step + 34f * uiScale;
                float bgW = (totalW - gap) / 2f;
                float bgH = 118f * uiScale * 1.55f;
                addBtn(rect(left, rowBg, bgW, bgH), "", thAiPaper, bgIndex == 0 ? btnAi[0] : btnAi[4], 50, true);
                addBtn(rect(left + bgW + gap, rowBg, bgW, bgH), "", thAiCity, bgIndex == 1 ? btnAi[0] : btnAi[4], 51, true);
                addBtn(rect(left, rowBg + bgH + gap, bgW, bgH), "", thAiSpace, bgIndex == 2 ? btnAi[0] : btnAi[4], 52, true);
                addBtn(rect(left + bgW + gap, rowBg + bgH + gap, bgW, bgH), "", thAiSunset, bgIndex == 3 ? btnAi[0] : btnAi[4], 53, true);
                addSmall(w - 86f * uiScale, 74f * uiScale, 64f * uiScale, icBack, btnAi[4], 16);
            }
        }

        /**
         * Builds a rectangle from its top-left corner and size.
         */
        RectF rect(float x, float y, float w, float h) {
            return new RectF(x, y, x + w, y + h);
        }

        RectF centered(float w, float y, float bw, float bh) {
            return new RectF(w / 2f - bw / 2f, y, w / 2f + bw / 2f, y + bh);
        }

        void addBtn(RectF r, String t, Bitmap ic, Bitmap fill, int id, boolean small) {
            Btn b = new Btn();
            b.r = r;
            b.text = t;
            b.icon = ic;
            b.fill = fill;
            b.id = id;
            b.small = small;
            btns.add(b);
        }

        /**
         * Square icon-only button. small is true and the text is null, so drawButton centres the
         * icon.
         */
        void addSmall(float x, float y, float s, Bitmap ic, Bitmap fill, int id) {
            addBtn(new RectF(x, y, x + s, y + s), null, ic, fill, id, true);
        }

        /**
         * Draws the screen for the current state, then the buttons on top. During play it also
         * draws the settings gear straight onto the canvas; the gear is not a Btn.
         */
        void drawUi(Canvas c) {
            int w = getWidth();
            if (state == STATE_HOME) drawHome(c);
            else if (state == STATE_PLAY) drawHud(c);
            else if (state == STATE_DEAD) drawDead(c);
            else if (state == STATE_SETTINGS) drawSettings(c);
            for (Btn b : btns) drawButton(c, b);
            // The gear rectangle must match the one in onTouchEvent's ACTION_DOWN handling.
            if (state == STATE_PLAY) {
                float gs = 54f * uiScale;
                RectF gear = rect(w - 78f * uiScale, 44f * uiScale, gs, gs);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x44000000);
                c.drawRoundRect(gear, 16f * uiScale, 16f * uiScale, p);
                if (icGear != null) {
                    RectF ic = rect(gear.left + 9f * uiScale, gear.top + 9f * uiScale, 36f * uiScale, 36f * uiScale);
                    p.setAlpha(230);
                    c.drawBitmap(icGear, null, ic, p);
                    p.setAlpha(255);
                }
            }
        }

        /**
         * Draws a shadow, then a fill cropped to cover the rectangle (or a flat green rectangle
         * when there is no fill bitmap), then the content. Icon only: thumbnails 50–53 fill the
         * whole button, other icons are centred at 56% size. Icon with text: the icon sits on the
         * left and the label is shifted right by 0.35 of the icon size.
         */
        void drawButton(Canvas c, Btn b) {
            RectF r = b.r;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33000000);
            c.drawRoundRect(new RectF(r.left + 3f * uiScale, r.top + 5f * uiScale, r.right + 3f * uiScale, r.bottom + 5f * uiScale), 22f * uiScale, 22f * uiScale, p);
            // The fill bitmap is drawn into the rectangle; it is not clipped to the rounded
            // corners of the shadow.
            if (b.fill != null) drawCover(c, b.fill, r);
            else {
                p.setColor(0xFF8FD14F);
                c.drawRoundRect(r, 22f * uiScale, 22f * uiScale, p);
            }
            // Icons are at most 52% of the button height and at most 46·uiScale.
            float iconSize = Math.min(r.height() * 0.52f, 46f * uiScale);
            float fontSize = (b.small ? 26f : 44f) * uiScale;
            if (b.icon != null) {
                // An empty string counts the same as null, so a button built with "" shows only
                // its icon.
                if (b.text == null || b.text.length() == 0) {
                    if (b.id >= 50 && b.id <= 53) {
                        drawCover(c, b.icon, r);
                    } else {
                        float s = Math.min(r.width(), r.height()) * 0.56f;
                        RectF ic = new RectF(r.centerX() - s / 2f, r.centerY() - s / 2f,
                                r.centerX() + s / 2f, r.centerY() + s / 2f);
                        p.setAlpha(245);
                        c.drawBitmap(b.icon, null, ic, p);
                        p.setAlpha(255);
                    }
                } else {
                    RectF ic = new RectF(r.left + 16f * uiScale, r.centerY() - iconSize / 2f,
                            r.left + 16f * uiScale + iconSize, r.centerY() + iconSize / 2f);
                    p.setAlpha(245);
                    c.drawBitmap(b.icon, null, ic, p);
                    p.setAlpha(255);
                    drawLabel(c, b.text, r.centerX() + iconSize * 0.35f, r.centerY() + fontSize * 0.36f, fontSize, 0xFFFFFFFF);
                }
            } else if (b.text != null && b.text.length() > 0) {
                drawLabel(c, b.text, r.centerX(), r.centerY() + fontSize * 0.36f, fontSize, 0xFFFFFFFF);
            }
        }

        /**
         * Centre-crops the bitmap to the area's aspect ratio and stretches that crop over the
         * area. For example, a 400×200 bitmap into 100×100 gives sc 0.5 and source rectangle
         * (100,0,300,200).
         */
        void drawCover(Canvas c, Bitmap bm, RectF area) {
            float bw = bm.getWidth(), bh = bm.getHeight();
            float sc = Math.max(area.width() / bw, area.height() / bh);
            float w = area.width() / sc, h = area.height() / sc;
            float l = (bw - w) / 2f, t = (bh - h) / 2f;
            srcRect.set((int) l, (int) t, (int) (l + w), (int) (t + h));
            c.drawBitmap(bm, srcRect, area, p);
        }

        /**
         * Fits the whole bitmap inside the area, keeping its aspect ratio, and centres it.
         */
        void drawInside(Canvas c, Bitmap bm, RectF area) {
            float bw = bm.getWidth(), bh = bm.getHeight();
            float sc = Math.min(area.width() / bw, area.height() / bh);
            float w = bw * sc, h = bh * sc;
            RectF dst = new RectF(area.centerX() - w / 2f, area.centerY() - h / 2f,
                    area.centerX() + w / 2f, area.centerY() + h / 2f);
            c.drawBitmap(bm, null, dst, p);
        }

        /**
         * Centred text drawn twice: first a dark outline 0.14·size wide, then the fill colour on
         * top, so it stays readable on any background.
         */
        void drawLabel(Canvas c, String t, float x, float y, float size, int color) {
            tx.setTextSize(size);
            tx.setTextAlign(Paint.Align.CENTER);
            tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            tx.setStyle(Paint.Style.STROKE);
            tx.setStrokeWidth(size * 0.14f);
            tx.setColor(0x55000000);
            c.drawText(t, x, y, tx);
            tx.setStyle(Paint.Style.FILL);
            tx.setColor(color);
            c.drawText(t, x, y, tx);
        }

        /**
         * The current score in large text with a small unit after it, the best score below, and in
         * button mode two arrow pads at the bottom corners. The pads are made with makeBtn and are
         * not added to btns.
         */
        void drawHud(Canvas c) {
            int w = getWidth();
            int col = colorForBg();
            drawLabel(c, "" + score, w / 2f, 150f * scaleY, 104f * uiScale, col);
            tx.setTextSize(36f * uiScale);
            tx.setTextAlign(Paint.Align.LEFT);
            tx.setStyle(Paint.Style.FILL);
            tx.setColor(col);
            c.drawText("м", w / 2f + 62f * uiScale, 150f * scaleY, tx);
            drawLabel(c, "РЕКОРД " + best, w / 2f, 200f * scaleY, 30f * uiScale, col);
            // The pad geometry (108·uiScale square, 40 up from the bottom, 30 in from each side)
            // is repeated in onTouchEvent.
            if (controlMode == CTRL_BUTTONS) {
                float bs = 108f * uiScale;
                float y = getHeight() - bs - 40f * uiScale;
                float mx = 30f * uiScale;
                RectF l = rect(mx, y, bs, bs);
                RectF ri = rect(getWidth() - mx - bs, y, bs, bs);
                drawButton(c, makeBtn(l, null, btnAi[4], -1));
                drawButton(c, makeBtn(ri, null, btnAi[4], 1));
                float ts = 26f * uiScale;
                drawTri(c, l.centerX(), l.centerY(), -1, ts);
                drawTri(c, ri.centerX(), ri.centerY(), 1, ts);
            }
        }

        /**
         * Solid triangle whose tip points in dir: −1 left, 1 right, tip at cx + dir·s.
         */
        void drawTri(Canvas c, float cx, float cy, int dir, float s) {
            path.reset();
            path.moveTo(cx + dir * s, cy);
            path.lineTo(cx - dir * s * 0.6f, cy - s * 0.8f);
            path.lineTo(cx - dir * s * 0.6f, cy + s * 0.8f);
            path.close();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xAA000000);
            c.drawPath(path, p);
        }

        /**
         * A temporary button with no text, used only for drawing.
         */
        Btn makeBtn(RectF r, Bitmap ic, Bitmap fill, int id) {
            Btn b = new Btn();
            b.r = r;
            b.icon = ic;
            b.fill = fill;
            b.id = id;
            return b;
        }

        /**
         * Title, subtitle, a framed square avatar with caption, the best score and a line naming
         * the current control mode and background. The frame padding and corner radii are raw
         * pixels and do not scale with uiScale.
         */
        void drawHome(Canvas c) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f;
            int tc = colorForBg();
            drawLabel(c, "МЕЛЛДЖАМП", cx, h * 0.115f, 92f * uiScale, tc);
            drawLabel(c, "прыгай, да?", cx, h * 0.168f, 42f * uiScale, bgIndex == 0 ? 0xFF3E7A2E : 0xFFB6F09A);
            if (avatar != null) {
                float as = 210f * uiScale;
                float ay = h * 0.215f;
                // The frame is 12 pixels larger on each side than the 210·uiScale avatar, and the
                // image is inset 10 pixels inside it.
                RectF frame = new RectF(cx - as / 2f - 12f, ay - 12f, cx + as / 2f + 12f, ay + as + 12f);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x33000000);
                c.drawRoundRect(new RectF(frame.left + 5f, frame.top + 7f, frame.right + 5f, frame.bottom + 7f), 16f, 16f, p);
                p.setColor(0xFFFFFFFF);
                c.drawRoundRect(frame, 16f, 16f, p);
                c.drawBitmap(avatar, null, new RectF(frame.left + 10f, frame.top + 10f, frame.right - 10f, frame.bottom - 10f), p);
                ink.setStyle(Paint.Style.STROKE);
                ink.setStrokeWidth(3f * uiScale);
                ink.setColor(tc);
                c.drawRoundRect(frame, 16f, 16f, ink);
                drawLabel(c, "он не против", cx, frame.bottom + 46f * uiScale, 30f * uiScale, tc);
            }
            drawLabel(c, "Рекорд: " + best + " м", cx, h * 0.845f, 34f * uiScale, tc);
            tx.setTextSize(22f * uiScale);
            tx.setTextAlign(Paint.Align.CENTER);
            tx.setStyle(Paint.Style.FILL);
            tx.setColor(withAlpha(tc, 170));
            // Shows the current control mode and background using the names from ctrlName and
            // bgName.
            c.drawText("Управление: " + ctrlName() + " · фон: " + bgName(), cx, h * 0.885f, tx);
        }

        /**
         * Any value other than tilt or buttons is shown as touch control, matching the default
         * branch in step().
         */
        String ctrlName() {
            switch (controlMode) {
                case CTRL_TILT:
                    return "наклон";
                case CTRL_BUTTONS:
                    return "кнопки";
                default:
                    return "палец";
            }
        }

        String bgName() {
            switch (bgIndex) {
                case 1:
                    return "город";
                case 2:
                    return "космос";
                case 3:
                    return "закат";
                default:
                    return "тетрадь";
            }
        }

        /**
         * Dims the world and draws a panel centred on 0.34 of the height, with the avatar, a
         * heading, the final score and the best score. layoutUi puts the buttons below it using
         * the same anchor.
         */
        void drawDead(Canvas c) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x55000000);
            c.drawRect(0, 0, w, h, p);
            float panelY = h * 0.34f;
            RectF panel = new RectF(40f * uiScale, panelY - 190f * uiScale, w - 40f * uiScale, panelY + 300f * uiScale);
            p.setColor(0xF2FFFDF6);
            c.drawRoundRect(panel, 30f, 30f, p);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(3.4f * uiScale);
            ink.setColor(0xFF2F3A24);
            c.drawRoundRect(panel, 30f, 30f, ink);
            if (avatar != null) {
                float s = 112f * uiScale;
                RectF av = new RectF(cx - s / 2f, panelY - 164f * uiScale, cx + s / 2f, panelY - 164f * uiScale + s);
                p.setColor(0xFFFFFFFF);
                c.drawRoundRect(new RectF(av.left - 7f, av.top - 7f, av.right + 7f, av.bottom + 7f), 14f, 14f, p);
                c.drawBitmap(avatar, null, av, p);
            }
            drawLabel(c, "УПАЛ, ДА?", cx, panelY + 26f * uiScale, 46f * uiScale, 0xFF2F3A24);
            drawLabel(c, score + " м", cx, panelY + 130f * uiScale, 88f * uiScale, 0xFF2F3A24);
            tx.setTextSize(28f * uiScale);
            tx.setTextAlign(Paint.Align.CENTER);
            tx.setStyle(Paint.Style.FILL);
            tx.setColor(0xFF7C8A6E);
            c.drawText("рекорд: " + best + " м", cx, panelY + 176f * uiScale, tx);
        }

        /**
         * Dims everything and draws section labels and the two sliders at positions recomputed
         * from the layoutUi grid numbers (top 0.155·h, rows 104·uiScale, width 564·uiScale).
         */
        void drawSettings(Canvas c) {
            int w = getWidth(), h = getHeight();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x66000000);
            c.drawRect(0, 0, w, h, p);
            drawLabel(c, "НАСТРОЙКИ", w / 2f, h * 0.095f, 62f * uiScale, 0xFFFFFFFF);
            smallText(c, "УПРАВЛЕНИЕ", (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f, h * 0.155f - 14f * uiScale, 24f * uiScale, 0xCCFFFFFF);
            // Settings are shown as rounded percentages, e.g. sensitivity 1.05 → "105%".
            String sensName = "ЧУВСТВИТЕЛЬНОСТЬ  " + Math.round(sensitivity * 100f) + "%";
            smallText(c, sensName, (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f, h * 0.155f + 104f * uiScale - 18f * uiScale, 24f * uiScale, 0xCCFFFFFF);
            String speedName = "СКОРОСТЬ  " + Math.round(gameSpeed * 100f) + "%";
            smallText(c, speedName, (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f, h * 0.155f + 208f * uiScale - 18f * uiScale, 24f * uiScale, 0xCCFFFFFF);
            // Slider track starts 74·uiScale in from the grid's left edge and is 148·uiScale
            // shorter than it, leaving room for the 62-wide minus and plus buttons. The value maps
            // sensitivity 0.5–1.6 onto 0–1, e.g. 1.0 → 0.4545; speed uses 0.5–1.5.
            drawSlider(c, (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f + 74f * uiScale, h * 0.155f + 104f * uiScale + 20f * uiScale, 180f * uiScale * 3 + 12f * uiScale * 2 - 148f * uiScale, 16f * uiScale, (sensitivity - 0.5f) / 1.1f);
            drawSlider(c, (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f + 74f * uiScale, h * 0.155f + 208f * uiScale + 20f * uiScale, 180f * uiScale * 3 + 12f * uiScale * 2 - 148f * uiScale, 16f * uiScale, (gameSpeed - 0.5f) / 1.0f);
            float row4 = h * 0.155f + 3f * (104f * uiScale);
            smallText(c, "ЗВУК И ПРОЧЕЕ", (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f, row4 - 14f * uiScale, 24f * uiScale, 0xCCFFFFFF);
            smallText(c, "ФОН ИГРЫ", (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f, row4 + 104f * uiScale + 26f * uiScale - 18f * uiScale, 24f * uiScale, 0xCCFFFFFF);
            smallText(c, "Doodle Jump: Mellstroy · open source", (w - (180f * uiScale * 3 + 12f * uiScale * 2)) / 2f, h - 40f * uiScale, 20f * uiScale, 0x88FFFFFF);
        }

        void smallText(Canvas c, String t, float x, float y, float size, int color) {
            tx.setTextSize(size);
            tx.setTextAlign(Paint.Align.LEFT);
            tx.setStyle(Paint.Style.FILL);
            tx.setColor(color);
            c.drawText(t, x, y, tx);
        }

        /**
         * Draws the track, a filled part never shorter than the track height (so the rounded end
         * always shows), and an outlined knob at the value position. The value is clamped to 0..1
         * first.
         */
        void drawSlider(Canvas c, float x, float y, float w, float h, float value) {
            value = clamp(value, 0f, 1f);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x55000000);
            c.drawRoundRect(new RectF(x, y, x + w, y + h), h / 2f, h / 2f, p);
            p.setColor(0xFF8FD14F);
            // Math.max keeps the filled part at least h wide, so a value of 0 still shows a round
            // end cap.
            c.drawRoundRect(new RectF(x, y, x + Math.max(h, w * value), y + h), h / 2f, h / 2f, p);
            p.setColor(0xFFFFFFFF);
            c.drawCircle(x + Math.max(h / 2f, w * value), y + h / 2f, h * 1.15f, p);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(3f * uiScale);
            ink.setColor(0xFF2F3A24);
            c.drawCircle(x + Math.max(h / 2f, w * value), y + h / 2f, h * 1.15f, ink);
            p.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            float x = e.getX(), y = e.getY();
            // Before the first draw scaleX is still 1, so gx equals the raw pixel x.
            float gx = x / Math.max(0.0001f, scaleX);
            // Makes sure btns reflects the current state even if no frame has been drawn since it
            // changed.
            if (!uiReady) layoutUi();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The first button containing the point takes the touch, in the order layoutUi
                    // added them.
                    for (Btn b : btns) {
                        if (b.r.contains(x, y)) {
                            onButton(b.id);
                            return true;
                        }
                    }
                    // The gear rectangle repeats the one drawn in drawUi.
                    if (state == STATE_PLAY) {
                        float gs = 54f * uiScale;
                        RectF gear = rect(getWidth() - 78f * uiScale, 44f * uiScale, gs, gs);
                        if (gear.contains(x, y)) {
                            openSettings();
                            return true;
                        }
                    }
                    if (state == STATE_SETTINGS) {
                        float top = getHeight() * 0.155f;
                        float step = 104f * uiScale;
                        float bw = 180f * uiScale, gap = 12f * uiScale;
                        float totalW = bw * 3 + gap * 2;
                        float left = (getWidth() - totalW) / 2f;
                        float sliderW = totalW - 148f * uiScale;
                        float sx = left + 74f * uiScale;
                        // Touch zones for the two sliders: 60·uiScale tall and 20 raw pixels wider
                        // on each side than the track. A touch here starts a drag and sets the
                        // value at once.
                        RectF r1 = rect(sx - 20f, top + step + 20f * uiScale - 26f * uiScale, sliderW + 40f, 60f * uiScale);
                        RectF r2 = rect(sx - 20f, top + step * 2 + 20f * uiScale - 26f * uiScale, sliderW + 40f, 60f * uiScale);
                        if (r1.contains(x, y)) {
                            sliderDragId = 1;
                            onSlider(1, x, sx, sliderW);
                            return true;
                        }
                        if (r2.contains(x, y)) {
                            sliderDragId = 2;
                            onSlider(2, x, sx, sliderW);
                            return true;
                        }
                    }
                    // During play, the arrow pads set the direction in button mode; in touch mode,
                    // any other touch becomes the steering target.
                    if (state == STATE_PLAY) {
                        if (controlMode == CTRL_BUTTONS) {
                            float bs = 108f * uiScale;
                            float by = getHeight() - bs - 40f * uiScale;
                            float mx = 30f * uiScale;
                            RectF l = rect(mx, by, bs, bs);
                            RectF r = rect(getWidth() - mx - bs, by, bs, bs);
                            if (l.contains(x, y)) {
                                btnDir = -1;
                                return true;
                            }
                            if (r.contains(x, y)) {
                                btnDir = 1;
                                return true;
                            }
                        }
                        // In tilt mode a touch on the play field has no effect.
                        if (controlMode == CTRL_TOUCH) touchX = gx;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once a drag has started, it keeps following the finger even after it leaves
                    // the slider zone, until the finger is lifted.
                    if (sliderDragId > 0 && state == STATE_SETTINGS) {
                        float bw = 180f * uiScale, gap = 12f * uiScale;
                        float totalW = bw * 3 + gap * 2;
                        float left = (getWidth() - totalW) / 2f;
                        float sliderW = totalW - 148f * uiScale;
                        float sx = left + 74f * uiScale;
                        onSlider(sliderDragId, x, sx, sliderW);
                        return true;
                    }
                    if (state == STATE_PLAY) {
                        if (controlMode == CTRL_TOUCH) touchX = gx;
                        else if (controlMode == CTRL_BUTTONS) {
                            float bs = 108f * uiScale;
                            float by = getHeight() - bs - 40f * uiScale;
                            float mx = 30f * uiScale;
                            RectF l = rect(mx, by, bs, bs);
                            RectF r = rect(getWidth() - mx - bs, by, bs, bs);
                            if (l.contains(x, y)) btnDir = -1;
                            else if (r.contains(x, y)) btnDir = 1;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the finger ends any slider drag and, during play, clears the
                    // steering inputs so the player slows to a stop.
                    sliderDragId = 0;
                    if (state == STATE_PLAY) {
                        touchX = -1;
                        btnDir = 0;
                    }
                    return true;
            }
            return true;
        }

        /**
         * Maps a touch x to the setting range and rounds to steps of 0.05. It saves on every call,
         * so a drag writes preferences on every move event.
         */
        void onSlider(int id, float x, float sx, float sw) {
            // Position along the track as a fraction, clamped so touches beyond the ends give the
            // end values.
            float v = clamp((x - sx) / sw, 0f, 1f);
            if (id == 1) {
                sensitivity = 0.5f + v * 1.1f;
                // Example: v 0.3 gives 0.83, ×20 = 16.6, rounded to 17, so 0.85.
                sensitivity = Math.round(sensitivity * 20f) / 20f;
            } else {
                gameSpeed = 0.5f + v * 1.0f;
                gameSpeed = Math.round(gameSpeed * 20f) / 20f;
            }
            uiReady = false;
            saveSettings();
        }

        /**
         * Applies the action for a button id, saving settings and requesting a relayout where
         * labels or highlights change. The final invalidate redraws even when the frame loop is
         * stopped.
         */
        void onButton(int id) {
            switch (id) {
                case 10:
                    start();
                    break;
                case 11:
                    start();
                    break;
                case 12:
                    openSettings();
                    break;
                case 15:
                    goHome();
                    break;
                case 16:
                    closeSettings();
                    break;
                case 13:
                    soundOn = !soundOn;
                    applySound();
                    saveSettings();
                    uiReady = false;
                    break;
                case 20:
                    controlMode = CTRL_TOUCH;
                    saveSettings();
                    uiReady = false;
                    break;
                case 21:
                    controlMode = CTRL_TILT;
                    saveSettings();
                    uiReady = false;
                    break;
                case 22:
                    controlMode = CTRL_BUTTONS;
                    saveSettings();
                    uiReady = false;
                    break;
                // The minus and plus buttons change a setting by 0.1 and clamp it to the same
                // range the sliders cover.
                case 30:
                    sensitivity = Math.max(0.5f, sensitivity - 0.1f);
                    saveSettings();
                    uiReady = false;
                    break;
                case 31:
                    sensitivity = Math.min(1.6f, sensitivity + 0.1f);
                    saveSettings();
                    uiReady = false;
                    break;
                case 32:
                    gameSpeed = Math.max(0.5f, gameSpeed - 0.1f);
                    saveSettings();
                    uiReady = false;
                    break;
                case 33:
                    gameSpeed = Math.min(1.5f, gameSpeed + 0.1f);
                    saveSettings();
                    uiReady = false;
                    break;
                case 40:
                    vibration = !vibration;
                    saveSettings();
                    uiReady = false;
                    break;
                case 41:
                    soundOn = !soundOn;
                    applySound();
                    saveSettings();
                    uiReady = false;
                    break;
                // Clears the best score and writes it directly, because saveSettings does not
                // store it.
                case 42:
                    best = 0;
                    getContext().getSharedPreferences("dj", Context.MODE_PRIVATE).edit().putInt("best", 0).apply();
                    uiReady = false;
                    break;
                case 50:
                    bgIndex = 0;
                    saveSettings();
                    uiReady = false;
                    break;
                case 51:
                    bgIndex = 1;
                    saveSettings();
                    uiReady = false;
                    break;
                case 52:
                    bgIndex = 2;
                    saveSettings();
                    uiReady = false;
                    break;
                case 53:
                    bgIndex = 3;
                    saveSettings();
                    uiReady = false;
                    break;
            }
            // Needed when running is false, because then onDraw schedules no further frames.
            invalidate();
        }

        // ---------- audio / sensors / lifecycle ----------

        void applySound() {
            // Mutes by setting the volume to zero instead of stopping, so the track keeps its
            // position. Turning sound back on restores the volume and restarts playback if it was
            // not playing. Does nothing before mediaInit has created the player.
            if (music == null) return;
            if (soundOn) {
                music.setVolume(0.42f, 0.42f);
                if (!music.isPlaying()) startMusic();
            } else music.setVolume(0f, 0f);
        }

        /**
         * Starts playback only when sound is on; exceptions from start() are ignored.
         */
        void startMusic() {
            if (music != null && soundOn) {
                try {
                    music.start();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Creates the looping music player once. MediaPlayer.create can return null, and then
         * music stays null and every music call is skipped.
         */
        void mediaInit() {
            if (music == null) {
                try {
                    music = MediaPlayer.create(getContext(), R.raw.music);
                    if (music != null) {
                        music.setLooping(true);
                        music.setVolume(soundOn ? 0.42f : 0f, soundOn ? 0.42f : 0f);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Brings the view back to life: music player, sensor listener, zeroed timing so the first
         * frame has no elapsed time, then running set before the first frame is requested so
         * onDraw keeps scheduling more.
         */
        void resume() {
            mediaInit();
            if (sm != null && accel != null) sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            // Without these resets, the first frame after a pause would see the whole paused
            // interval, clamped only to 0.1 s.
            lastNano = 0;
            physicsAcc = 0;
            running = true;
            startMusic();
            postInvalidateOnAnimation();
        }

        /**
         * Unregisters this listener from all sensors and stops the frame loop after the current
         * frame. Music is paused, not released, so resume can continue it.
         */
        void pause() {
            if (sm != null) sm.unregisterListener(this);
            running = false;
            if (music != null) {
                if (music.isPlaying()) music.pause();
            }
        }

        @Override
        public void onSensorChanged(SensorEvent e) {
            // Divides the x-axis reading by standard gravity and negates it, so holding the device
            // fully sideways gives magnitude 1. For example values[0] = −4.9 gives tilt ≈ 0.5,
            // which step() turns into half of maxVx.
            if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                tilt = clamp(-e.values[0] / 9.81f, -1f, 1f);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int acc) {
        }
    }
}
