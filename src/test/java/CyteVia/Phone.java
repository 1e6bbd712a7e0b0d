/*
 * Boots the MIDlet in a headless MicroEmulator and then drives it as a user would. press feeds raw
 * key codes to the display, screen paints into a recording Graphics to read back the drawn texts,
 * and waitFor polls that capture until a text appears. start fills the static midlet, access and
 * display fields that every later call uses, so it must run first in each test class. type, get,
 * set and call reach the MIDlet's own classes through its class loader, because the test's classes
 * of the same names are a different copy.
 */
package CyteVia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as its host does, with the JAD and the key-code device, and
 * plays it through the screen. The MIDlet's classes are another copy than the tests': they are
 * reached by reflection.
 */
final class Phone {
    /**
     * StartTest shows these codes mapping, in order, to game actions 1, 2, 5, 11 and 10.
     */
    static final int UP = -1, DOWN = -6, FIRE = -20, BACK = -21, CONFIRM = -22;

    static MIDlet midlet;
    static MIDletAccess access;
    static DisplayAccess display;

    static void start() throws Exception {
        Headless.main(new String[] {"-d", "org/microemu/device/default/cytevia.xml",
                "--appclasspath", "target/classes", "CyteVia.CyteViaDeluxe",
                "--propertiesjad", "CyteViaDeluxe.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        display = access.getDisplayAccess();
        // The engine only enters its first screen on a later preUpdate, so waiting for the title
        // keeps key presses from arriving before the menu exists.
        waitFor("CyteVia");
    }

    static void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            display.keyPressed(code);
            // The engine acts only on keys newly down since its last update. If a press and its
            // release both fell between two updates, the bit would be set and cleared unseen, so
            // both pauses are needed.
            Thread.sleep(120);
            display.keyReleased(code);
            Thread.sleep(80);
        }
    }

    /** The texts on the screen, in drawing order; those drawn in red start with ">". */
    static String screen() {
        final List<String> texts = new ArrayList<String>();
        // Only colour and font are kept, which lets drawColoredText save and restore the colour as
        // usual; shapes and clipping are dropped.
        display.paint(new Graphics() {
            private int color;
            private Font font = Font.getDefaultFont();

            public void setColor(int color) {
                this.color = color;
            }

            public int getColor() {
                return color;
            }

            public void setFont(Font font) {
                this.font = font;
            }

            public Font getFont() {
                return font;
            }

            public void drawString(String text, int x, int y, int anchor) {
                // 0xff0000 is the colour the engine gives the selected menu entry, so the leading
                // ">" marks the current choice.
                texts.add((color == 0xff0000 ? ">" : "") + text);
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }
        });
        return String.join("|", texts);
    }

    static String waitFor(String text) throws InterruptedException {
        String shown = screen();
        // Up to 100 tries 50 ms apart, about five seconds, before the assertion fails with the
        // last capture.
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            Thread.sleep(50);
            shown = screen();
        }
        if (!shown.contains(text)) {
            throw new AssertionError("\"" + text + "\" not shown on " + shown);
        }
        return shown;
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        // With the test's own loader, static fields such as GameEngine.activated would belong to
        // another copy and read their defaults.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        // The null target means only static fields can be read.
        return f.get(null);
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a public method of the MIDlet, or a static one of the named class. */
    static Object call(Object target, String method, Object... args) throws Exception {
        // A String names a class and selects its static methods; any other target is searched by
        // its runtime class. Only public methods are seen, and the first with the right name and
        // argument count wins, so overloads with equal counts are not told apart.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's own exception is rethrown unwrapped, so a test can check, for
                    // example, the RuntimeException of a missing resource.
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
