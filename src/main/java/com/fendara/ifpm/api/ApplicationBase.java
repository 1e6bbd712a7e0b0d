/*
 * A MIDlet base that drives a full-screen canvas and reads packed resources. On the first startApp
 * it loads the resource index from "/0", creates the canvas, calls the subclass init and shows the
 * canvas. The canvas thread then calls update and repaint every 20 ms while the canvas is shown.
 * Each resource is an offset and length inside a numbered bank file. The bank is read whole into
 * static fields and reused until another bank is needed. A decoded string table is also kept, and
 * sounds play through a fixed array of Player slots with their data cached.
 */
package com.fendara.ifpm.api;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class ApplicationBase extends MIDlet {
    /**
     * With a single slot, every new sound id closes and replaces the one current player.
     */
    private static final int SOUND_PIECES = 1;
    public static Display display;
    public GameCanvas gameCanvas;
    public static String[] strings;
    /**
     * Row i holds the offset [0] and length [1] of resource i inside its bank, as unpacked by
     * loadIndex.
     */
    public static int resourceIndex[][];
    /**
     * Starts at 0 and selectBank never yields 0, so the first lookup always loads a bank file.
     */
    public static int currentBank;
    public static byte currentData[];
    public static int dataOffset;
    public static int dataLength;
    public static Player players[] = new Player[SOUND_PIECES];
    public static int playerIds[] = new int[SOUND_PIECES];
    public static long playerTimes[] = new long[SOUND_PIECES];
    public static Hashtable soundCache = new Hashtable();

    public abstract void init();

    public abstract void show();

    public abstract void pause();

    public abstract void hide();

    public abstract void exit();

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void keyPressed(int keyCode);

    public abstract void keyRepeated(int keyCode);

    public abstract void keyReleased(int keyCode);

    public ApplicationBase() {
        display = Display.getDisplay(this);
    }

    /**
     * Returns null for an empty entry. When the resource fills its whole bank, the cached bank
     * array itself is returned rather than a copy, so writes to it change later reads from that
     * bank. Synchronized because selection goes through shared static fields.
     */
    public static final synchronized byte[] readResource(int id)
            throws IOException {
        selectBank(id);
        if (dataLength == 0 || dataOffset == -1) {
            return null;
        }
        if (currentData.length == dataLength) {
            return currentData;
        }
        byte resource[] = new byte[dataLength];
        System.arraycopy(currentData, dataOffset, resource, 0, dataLength);
        return resource;
    }

    /**
     * The stream reads directly from the cached bank array, covering only this resource's slice.
     */
    public static final synchronized DataInputStream openResource(int id)
            throws IOException {
        selectBank(id);
        return new DataInputStream(new ByteArrayInputStream(currentData, dataOffset, dataLength));
    }

    /**
     * Layout is an unsigned-short count followed by that many UTF strings. An IOException is
     * swallowed, which can leave the table partly filled with nulls.
     */
    public static final void loadStrings(int id) {
        try {
            DataInputStream in = openResource(id);
            strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }

            in.close();
        } catch (IOException e) {
        }
    }

    public static final String getString(int string) {
        return strings[string];
    }

    /**
     * If the id already owns a slot, that player is restarted with the new loop count. Otherwise
     * the slot with the smallest start time is reused, which is the least recently started one. A
     * loop count of -1 repeats without end. Every Throwable is printed and dropped.
     */
    public final void playSound(int id, boolean looped, String format) {
        try {
            long oldest = Long.MAX_VALUE;
            int slot = -1;

            for (int i = 0; i < SOUND_PIECES; i++) {
                if (playerIds[i] == id) {
                    players[i].stop();
                    players[i].setLoopCount(looped ? -1 : 1);
                    players[i].start();
                    playerTimes[i] = System.currentTimeMillis();
                    return;
                }
                if (slot == -1 || playerTimes[i] < oldest) {
                    slot = i;
                    oldest = playerTimes[slot];
                }
            }

            if (slot >= 0) {
                byte sndData[];
                // Data is cached per id for the life of the class, so each sound is read from its
                // bank only once.
                if ((sndData = (byte[]) soundCache.get(new Integer(id))) == null) {
                    soundCache.put(new Integer(id), sndData = readResource(id));
                }
                // The old player is closed before replacement so its media resources are freed.
                if (players[slot] != null) {
                    players[slot].close();
                }
                playerIds[slot] = id;
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(
                        sndData), format);
                players[slot].setLoopCount(looped ? -1 : 1);
                players[slot].start();
                playerTimes[slot] = System.currentTimeMillis();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Players are stopped but not closed. Any failure, such as a slot that has never held a
     * player, ends the loop silently.
     */
    public final void stopSounds() {
        try {
            for (int i = 0; i < SOUND_PIECES; i++) {
                players[i].stop();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The null check makes a resume after pauseApp skip setup. The index must load before init so
     * the engine can read resources. init must run before setCurrent because canvas callbacks use
     * the engine. Any failure destroys the MIDlet.
     */
    public final void startApp() {
        if (gameCanvas == null) {
            try {
                loadIndex();
                gameCanvas = new GameCanvas();
                init();
                display.setCurrent(gameCanvas);
            } catch (Throwable e) {
                e.printStackTrace();
                notifyDestroyed();
            }
        }
    }

    public final void pauseApp() {
        pause();
    }

    public final void destroyApp(boolean unconditional) {
        exit();
    }

    /**
     * An absolute resource lookup done through a system class. A missing name throws instead of
     * returning null.
     */
    public static final InputStream getResource(String name) {
        InputStream in = System.out.getClass().getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("Resource " + name + " not found.");
        } else {
            return in;
        }
    }

    /**
     * Each entry is an int plus a flag byte. The top 20 bits of the int are the offset; the low 12
     * bits shifted left 8, ORed with the byte, give a 20-bit length. Example: 0x00003005 and 0x10
     * give offset 3 and length 0x510 = 1296. Unlike loadStrings, string errors here reach
     * startApp.
     */
    private static void loadIndex() throws IOException {
        DataInputStream in = new DataInputStream(getResource("/0"));
        resourceIndex = new int[in.readUnsignedShort()][2];
        for (int i = 0; i < resourceIndex.length; i++) {
            int resource = in.readInt();
            byte flags = in.readByte();
            resourceIndex[i][0] = resource >>> 12 & 0xfffff;
            resourceIndex[i][1] = (resource & 0xfff) << 8
                    | flags & 0xff;
        }

        in.close();
        DataInputStream stringsIn = openResource(0);
        strings = new String[stringsIn.readUnsignedShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = stringsIn.readUTF();
        }
        stringsIn.close();
    }

    /**
     * Reads as many bytes as available() reports for the whole resource stream.
     */
    private static byte[] readBytes(String name, int size) throws IOException {
        DataInputStream in = new DataInputStream(getResource(name));
        byte bytes[] = new byte[in.available()];
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    // The bank number is the count of index entries with offset 0 up to and including the resource.
    private static void selectBank(int resource) throws IOException {
        int bank = 0;
        // Example: offsets 0, 100, 0, 50 put resources 0 and 1 in bank 1 and resources 2 and 3 in
        // bank 2. An id past the index end throws ArrayIndexOutOfBounds.
        for (int i = 0;; i++) {
            if (resourceIndex[i][0] == 0) {
                bank++;
            }
            if (i == resource) {
                break;
            }
        }

        dataOffset = resourceIndex[resource][0];
        dataLength = resourceIndex[resource][1];
        // A bank is read again only when the bank changes, so reads within one bank share
        // currentData.
        if (bank != currentBank) {
            currentBank = bank;
            currentData = readBytes("/" + bank,
                    resourceIndex[resource][0] + resourceIndex[resource][1]);
        }
    }

    // Maps device key codes to game action codes.
    public final int mapKeyCode(int code) {
        // Each action has a digit key and sometimes a negative device code as well; for example -1
        // and KEY_NUM2 both give 1. Unlisted codes give 0.
        switch (code) {
            case -20:
            case Canvas.KEY_NUM5:
                return 5;

            case -6:
            case Canvas.KEY_NUM8:
                return 2;

            case -5:
            case Canvas.KEY_NUM6:
                return 4;

            case -2:
            case Canvas.KEY_NUM4:
                return 3;

            case -1:
            case Canvas.KEY_NUM2:
                return 1;

            case Canvas.KEY_POUND:
                return 14;

            case Canvas.KEY_STAR:
                return 12;

            case Canvas.KEY_NUM0:
                return 13;

            case Canvas.KEY_NUM1:
                return 6;

            case Canvas.KEY_NUM3:
                return 7;

            case Canvas.KEY_NUM7:
                return 8;

            case Canvas.KEY_NUM9:
                return 9;

            case -21:
                return 11;

            case -22:
                return 10;
        }
        return 0;
    }

    //CANVAS
    final class GameCanvas extends Canvas
            implements Runnable {

        /**
         * The loop runs only while this field holds the running thread. hideNotify clears it to
         * end the loop, and showNotify starts a fresh thread.
         */
        public Thread thread;
        public final ApplicationBase owner;

        public GameCanvas() {
            owner = ApplicationBase.this;
            setFullScreenMode(true);
        }

        public final void paint(Graphics g) {
            owner.render(g);
        }

        public final void showNotify() {
            if (thread == null) {
                thread = new Thread(this);
                // owner.show runs before the thread starts, so the engine is notified before the
                // next update.
                owner.show();
                thread.start();
            }
        }

        public final void hideNotify() {
            thread = null;
            owner.hide();
        }

        public final void keyPressed(int keyCode) {
            owner.keyPressed(keyCode);
        }

        public final void keyRepeated(int keyCode) {
            owner.keyRepeated(keyCode);
        }

        public final void keyReleased(int keyCode) {
            owner.keyReleased(keyCode);
        }

        /**
         * repaint only queues a paint; owner.render, with its 40 ms throttle, runs later on the
         * display thread.
         */
        public final void run() {
            while (thread == Thread.currentThread()) {
                owner.update();
                repaint();
                try {
                    Thread.sleep(20);
                } catch (Throwable e) {
                }
            }
        }

    }

}
