/*
 * Checks the state right after start, and how the bitmap font handles characters it lacks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheDefaultRatesWithTheMenu() throws Exception {
        Currex midlet = Phone.start();
        RateCanvas screen = Currex.getMainScreen(midlet);
        assertSame(screen, Currex.getDisplay(midlet).getCurrent());
        // getCommands is not public, so it is called by reflection. The main screen must carry 10
        // commands, among them Apply and Exit.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector carried = (Vector) commands.invoke(screen);
        assertEquals(10, carried.size());
        assertTrue(carried.contains(Currex.getApplyCommand(midlet)));
        assertTrue(carried.contains(Currex.getExitCommand(midlet)));
        // The first five slots must hold these default currencies in this order.
        String[] codes = {"EUR", "USD", "HUF", "GBP", "SEK"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], midlet.rateTable.getSlot(i).getCode());
        }
        assertEquals(1463, midlet.rateTable.getSlot(1).toLocal(1000));
    }

    @Test
    public void textOutsideTheFontIsMeasuredAndDrawnAsQuestionMarks() throws Exception {
        BitmapFont font = new BitmapFont(Currex.getMainScreen(Phone.start()), "f_small");
        assertEquals(2 * font.stringWidth("?"), font.stringWidth("\n\u00e9"));
        font.drawText(Image.createImage(40, 20).getGraphics(), "\u0080", 0, 0);
    }
}
