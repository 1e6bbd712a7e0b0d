package CyteVia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {
    @Test
    public void backSoftKeyAndTheHostsDestroyAppEachEndTheMidlet() throws Exception {
        Phone.start();
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Phone.press(Phone.BACK);
        assertEquals(true, destroyed.get(Phone.midlet));

        // Called as the host calls it; a recursion through exit() would overflow the stack here.
        Phone.call(Phone.midlet, "destroyApp", true);
    }
}
