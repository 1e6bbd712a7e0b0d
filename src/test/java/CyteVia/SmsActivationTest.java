/*
 * Runs the activation prompt through an unpaid send, a cancel, a reused prompt array and a paid
 * send, checking the record store and the SMS stub. The tests share one MIDlet in name order. The
 * unpaid and cancel cases need Connection.paid still false. The paid case comes last because it
 * sets that flag and leaves the game activated, and after that FIRE no longer opens the prompt.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsActivationTest {
    private static final String ENGINE = "unnamed.GameEngine";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void clearSent() {
        Connection.sent.clear();
    }

    private static void openPrompt() throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals("开启完整游戏|需发送一条短信|>确定发送|确定|返回", Phone.waitFor("确定发送"));
    }

    @Test
    public void a_unpaidActivationEndsOnFailureAndSavesNothing() throws Exception {
        openPrompt();
        Phone.press(Phone.CONFIRM);
        Phone.waitFor("短信发送失败");
        Phone.press(Phone.CONFIRM);
        assertTrue(Phone.waitFor("积分").startsWith("CyteVia|>开启完整游戏|"));
        assertEquals(false, Phone.get(ENGINE, "activated"));
        // A failed send leaves activated false, so saveRecord never runs and the store stays
        // empty.
        assertEquals(0, ((RecordStore) Phone.get(ENGINE, "recordStore")).getNumRecords());
    }

    @Test
    public void b_backOnThePromptCancelsWithoutSending() throws Exception {
        openPrompt();
        Phone.press(Phone.BACK);
        assertTrue(Phone.screen().startsWith("CyteVia|>开启完整游戏|"));
        assertEquals(0, Connection.sent.size());
    }

    @Test
    public void b_promptArrayReusedWithNoBackLabelStaysWholeAndDraws() throws Exception {
        openPrompt();
        // The second line is expected to be drawn in red without its leading &.
        String[] prompt = {"开启完整游戏", "&确定发送"};
        for (int round = 0; round < 2; round++) {
            Object sender = Phone.call("unnamed.SmsSender", "getInstance");
            // The same array is passed twice with a null back label. The array must come back
            // unchanged, and the screen must show no back label.
            Phone.call(sender, "setPrompt", prompt, 0, "确定", null);
        }
        assertEquals("开启完整游戏", prompt[0]);
        assertEquals("开启完整游戏|>确定发送|确定", Phone.screen());
        // Leaving the prompt lets the next test start from the first screen.
        Phone.press(Phone.BACK);
    }

    @Test
    public void c_paidActivationIsSavedReadBackAndNoLongerOffered() throws Exception {
        Connection.paid = true;
        openPrompt();
        Phone.press(Phone.CONFIRM);
        Phone.waitFor("祝贺您");
        // One message, to the service number built from the MIDlet's SMS fields.
        assertEquals(Arrays.asList("sms://5550123456 BX20 CV0001"), Connection.sent);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("积分").startsWith("CyteVia|>完整游戏已开启|"));

        // Clearing the flag in memory and reloading shows that the value comes back from the saved
        // record.
        Phone.set(ENGINE, "activated", false);
        Phone.call(ENGINE, "initRecordStore", "RMS_AOE");
        assertEquals(true, Phone.get(ENGINE, "activated"));

        // Once activated, FIRE on the first entry sets no pending screen, so the menu stays.
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertTrue(Phone.screen().startsWith("CyteVia|>完整游戏已开启|"));
    }
}
