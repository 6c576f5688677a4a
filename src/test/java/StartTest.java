import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheDefaultRatesWithTheMenu() throws Exception {
        Currex midlet = Phone.start();
        RateCanvas screen = Currex.getMainScreen(midlet);
        assertSame(screen, Currex.getDisplay(midlet).getCurrent());
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector carried = (Vector) commands.invoke(screen);
        assertEquals(10, carried.size());
        assertTrue(carried.contains(Currex.getApplyCommand(midlet)));
        assertTrue(carried.contains(Currex.getExitCommand(midlet)));
        String[] codes = {"EUR", "USD", "HUF", "GBP", "SEK"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], midlet.clock.getSlot(i).getCode());
        }
        assertEquals(1463, midlet.clock.getSlot(1).toLocal(1000));
    }
}
