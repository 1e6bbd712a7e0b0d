/*
 * Plays the recommend screen's entries with sends made to go through. start selects the recommend
 * entry once, and every test ends back on the first screen with that entry still selected, so each
 * one opens the screen from the same place. The list of sent messages is cleared before each test.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;

/**
 * One MIDlet serves all tests and they build on each other: c expects the score 20 that b saved,
 * so the name order must hold.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecommendTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Connection.paid = true;
        // One DOWN moves the menu choice to the recommend entry, where openMenu's FIRE then leads.
        Phone.press(Phone.DOWN);
    }

    @Before
    public void clearSent() {
        Connection.sent.clear();
    }

    /**
     * downs picks the entry by its place in the expected list: 0 leaderboard, 1 latest games, 2
     * recommend a friend.
     */
    private static void openMenu(int downs) throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(">玩家龙虎榜|最新游戏|推荐好友", Phone.waitFor("玩家龙虎榜"));
        for (int i = 0; i < downs; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    /**
     * The first FIRE sends and waits for the result text; the second leaves it and waits for the
     * score line of the first screen.
     */
    private static void send(String result) throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(result);
        Phone.press(Phone.FIRE);
        Phone.waitFor("积分");
    }

    @Test
    public void a_leaderboardSendsTheScore() throws Exception {
        openMenu(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("查看一下龙虎榜吧");
        send("发送成功");
        // The leaderboard message ends with the current score, still 0 here.
        assertEquals(Arrays.asList("sms://5550123456 BXRK20 CV0001 0"), Connection.sent);
    }

    @Test
    public void b_recommendingAFriendSendsTwoMessagesAndSavesTheBonusOnce() throws Exception {
        openMenu(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("推荐朋友一起来《CyteVia》");
        // The twelfth digit is over the limit; * deletes the digit before the cursor.
        Phone.press('1', '3', '8', '0', '0', '1', '3', '8', '0', '0', '9', '7', '*', '0');
        Phone.waitFor("13800138000");
        send("发送成功");
        // One message goes to the friend and one to the service number.
        assertEquals(2, Connection.sent.size());
        assertTrue(Connection.sent.get(0), Connection.sent.get(0).startsWith(
                "sms://13800138000 强烈推荐手机游戏《CyteVia》看似简单"));
        assertEquals("sms://5550123456 BXTJ00 CV0001 13800138000", Connection.sent.get(1));
        // 20 is the bonus: the engine copies the bonus into its score when it differs and saves
        // the record.
        assertTrue(Phone.screen().contains("积分：20"));

        RecordStore store = (RecordStore) Phone.get("unnamed.GameEngine", "recordStore");
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record holds the activation flag and then the score, in the order saveRecord writes
        // them; no activation has happened here.
        assertEquals(false, record.readBoolean());
        assertEquals(20, record.readInt());
    }

    @Test
    public void c_anEmptyNumberFailsToSend() throws Exception {
        openMenu(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("推荐朋友");
        send("发送失败");
        // Nothing reaches the stub, and the bonus from the previous test is kept.
        assertEquals(0, Connection.sent.size());
        assertTrue(Phone.screen().contains("积分：20"));
    }

    @Test
    public void d_latestGamesAsksForTheSiteAndBackReturns() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // The emulator's message listener gathers the texts it reports; the link entry is expected
        // to end with a request to open the site.
        Message.addListener((level, title, text, e) -> requests.add(text));
        openMenu(1);
        Phone.press(Phone.FIRE);
        // No screen text marks this step, so a fixed pause stands in for waitFor.
        Thread.sleep(300);
        assertTrue(requests.toString(), requests.toString().endsWith(
                "following URL: http://wap.gamesite.example]"));
        Phone.press(Phone.BACK);
        // The first screen comes back with the recommend entry still selected.
        assertTrue(Phone.waitFor("积分").startsWith("CyteVia|开启完整游戏|>推荐与排行|"));
    }
}
