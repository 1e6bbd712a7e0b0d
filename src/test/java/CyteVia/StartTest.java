/*
 * Checks, on one running MIDlet, the first screen and the MIDlet's base services. These are menu
 * drawing and selection, the resource banks and string table, the key-code map and text wrapping.
 * The music player is also followed through pause, hide and show and through playSound.
 */
package CyteVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static final String BASE = "com.fendara.ifpm.api.ApplicationBase";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void firstScreenShowsTheEntriesAndUpDownMoveTheChoice() throws Exception {
        // In drawing order: the title, the selected activation entry in red, the recommend entry,
        // the score 0, then the confirm and back labels.
        assertEquals("CyteVia|>开启完整游戏|推荐与排行|积分：0|确定|返回", Phone.screen());
        Phone.press(Phone.DOWN);
        assertTrue(Phone.screen().contains("|开启完整游戏|>推荐与排行|"));
        Phone.press(Phone.UP);
        assertTrue(Phone.screen().contains("|>开启完整游戏|推荐与排行|"));
    }

    @Test
    public void resourcesAreReadFromTheBanks() throws Exception {
        // Resource 1 is the music played at start; its 27 bytes begin with a MIDI header.
        byte[] music = (byte[]) Phone.call(BASE, "readResource", 1);
        assertEquals(27, music.length);
        assertEquals("MThd", new String(music, 0, 4, "US-ASCII"));

        DataInputStream table = (DataInputStream) Phone.call(BASE, "openResource", 0);
        // The count 10 matches the engine's string entries 0 to 9, the last three being the prompt
        // lines.
        assertEquals(10, table.readUnsignedShort());
        assertEquals("CyteVia", table.readUTF());

        Phone.call(BASE, "loadStrings", 0);
        // Entry 9 is STR_PROMPT + 2, the third prompt line.
        assertEquals("&确定发送", Phone.call(BASE, "getString", 9));
        try {
            // The RuntimeException's message is checked as call passes it through unwrapped.
            Phone.call(BASE, "getResource", "/9");
            fail("a missing resource must throw");
        } catch (RuntimeException e) {
            assertEquals("Resource /9 not found.", e.getMessage());
        }
    }

    @Test
    public void keyCodesMapToGameActions() throws Exception {
        // Pairs of key code and expected action. Digit keys 2, 8 and 5 (codes 50, 56, 53) give up,
        // down and fire like the soft keys; -7 maps to 0, no action.
        int[][] codeToAction = {{-1, 1}, {50, 1}, {-6, 2}, {56, 2}, {-2, 3}, {-5, 4}, {-20, 5},
                {53, 5}, {-22, 10}, {-21, 11}, {42, 12}, {35, 14}, {-7, 0}};
        for (int[] pair : codeToAction) {
            assertEquals("key " + pair[0], pair[1], Phone.call(Phone.midlet, "mapKeyCode", pair[0]));
        }
    }

    @Test
    public void wrapTextBreaksAtTheSeparatorAndAtTheWidth() throws Exception {
        // engine is a public field of the MIDlet.
        Object engine = Phone.midlet.getClass().getField("engine").get(Phone.midlet);
        Font font = Font.getDefaultFont();
        // 170 is wide enough for each piece, so only the separator breaks the text.
        assertArrayEquals(new String[] {"短信", "发送失败"},
                (String[]) Phone.call(engine, "wrapText", "短信^发送失败", '^', 170, font));

        String text = "祝贺您，功能已经开启，祝您玩的愉快！";
        // wrapText ends a line before the character that would go past the width. With equal-width
        // characters that is six per line, so the 18 characters give three lines.
        int width = font.stringWidth("祝贺您，功能");
        String[] lines = (String[]) Phone.call(engine, "wrapText", text, '^', width, font);
        assertEquals(3, lines.length);
        assertEquals(text, String.join("", lines));
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
        }
    }

    private static Player player() throws Exception {
        // Slot 0 of the base's player table, which holds the music.
        return ((Player[]) Phone.get(BASE, "players"))[0];
    }

    @Test
    public void musicPlaysFromTheStartStopsOnPauseAndPlaysAgainWhenShown() throws Exception {
        assertEquals(Player.STARTED, player().getState());

        // Pausing stops the music back to PREFETCHED and sets suspended, yet the canvas still
        // takes keys and paints.
        Phone.access.pauseApp();
        assertEquals(Player.PREFETCHED, player().getState());
        assertEquals(true, Phone.get("unnamed.GameState", "suspended"));
        Phone.press(Phone.DOWN);
        assertTrue("the screen stays live", Phone.screen().contains(">推荐与排行"));
        Phone.press(Phone.UP);

        // Hiding the canvas and showing it again reaches the engine's onShow, which restarts the
        // music and clears suspended.
        Displayable canvas = Phone.display.getCurrent();
        Phone.display.setCurrent(new Form("other"));
        Thread.sleep(200);
        Phone.display.setCurrent(canvas);
        Thread.sleep(200);
        assertEquals(Player.STARTED, player().getState());
        assertEquals(false, Phone.get("unnamed.GameState", "suspended"));
    }

    @Test
    public void playSoundRestartsTheSameIdInPlaceAndAnotherIdEvictsTheSlot() throws Exception {
        Player music = player();
        // The same id in the same slot restarts the player it already has.
        Phone.call(Phone.midlet, "playSound", 1, true, "audio/midi");
        assertSame(music, player());
        assertEquals(Player.STARTED, music.getState());

        // Resource 0 is the strings table, not MIDI: the slot is taken and no new player starts.
        Phone.call(Phone.midlet, "playSound", 0, false, "audio/midi");
        // Slot 0 now records id 0, and the old music player is closed.
        assertEquals(0, ((int[]) Phone.get(BASE, "playerIds"))[0]);
        assertEquals(Player.CLOSED, music.getState());

        // id 1 no longer matches the slot, so a new player is made.
        Phone.call(Phone.midlet, "playSound", 1, true, "audio/midi");
        assertNotSame(music, player());
        assertEquals(Player.STARTED, player().getState());
    }
}
