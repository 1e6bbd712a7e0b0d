/*
 * Connects the MIDlet lifecycle of ApplicationBase to a GameEngine. The constructor opens a record
 * store and reads the SMS settings, and init builds and starts the engine once. The update, render
 * and key callbacks are passed straight to the engine. render sleeps so that paints come at least
 * about 40 ms apart. pause releases the shared GameState before pausing the engine.
 */
package CyteVia;

import com.fendara.ifpm.api.ApplicationBase;

import javax.microedition.lcdui.Graphics;

import unnamed.GameEngine;
import unnamed.GameState;

public final class CyteViaDeluxe extends ApplicationBase {

    public GameEngine engine;
    /**
     * Static, so it guards init across calls; pause does nothing until it is set. The engine stays
     * null until init runs.
     */
    public static boolean initialized;
    public long lastFrameTime;
    public static String smsNumber;
    public static String smsChannel;
    public static String smsGameId;
    public static String smsCommand;
    public static String smsPrice;

    public CyteViaDeluxe() {
        System.gc();
        engine = null;
        initialized = false;
        GameEngine.initRecordStore("RMS_AOE");
        loadConfig();
    }

    public final void init() {
        if (!initialized) {
            GameState.midlet = this;
            engine = new GameEngine(this);
            GameState.finished = false;
            GameState.suspended = false;
            engine.pendingState = -1;
            engine.prepare();
            engine.start();
            initialized = true;
        }
    }

    public final void exit() {
        GameState.release();
        notifyDestroyed();
    }

    public final void update() {
        engine.preUpdate();
        engine.update();
    }

    public final void render(Graphics g) {
        // Example: if the last paint was 15 ms ago, this sleeps 25 ms; at 50 ms it paints at once.
        // lastFrameTime starts at 0, so the first frame never waits.
        long dt = System.currentTimeMillis() - lastFrameTime;
        try {
            if (dt < 40L) {
                Thread.sleep(40L - dt);
            }
        } catch (Exception e) {
        }
        // Taken after the sleep, so the next delta is measured from this paint rather than from
        // before the wait.
        lastFrameTime = System.currentTimeMillis();
        engine.paint(g);
    }

    public final void keyPressed(int keyCode) {
        engine.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        engine.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        engine.keyReleased(keyCode);
    }

    public final void pause() {
        if (initialized) {
            GameState.release();
            engine.keyFlags = 0;
            engine.pause();
            GameState.suspended = true;
        }
    }

    public final void show() {
        engine.onShow();
    }

    public final void hide() {
        engine.onHide();
    }

    /**
     * Runs from the constructor. The channel and game id come from the application descriptor and
     * are null if those properties are absent; the other three values are fixed.
     */
    public final void loadConfig() {
        smsNumber = "5550123456";
        smsChannel = getAppProperty("SMS-Channel");
        smsGameId = getAppProperty("SMS-GameId");
        smsCommand = "BX";
        smsPrice = "20";
    }

}
