/*
 * Drives Currex's main rate screen with key presses and menu commands, then checks the amounts,
 * selection, settings and forms that result. Every test shares the one MIDlet that Phone.start
 * keeps, so Settings and the rate table carry over between tests. Tests that change tax, rows or
 * full screen set them back to 15, 5 and the prior mode. Keys go straight to the canvas as a press
 * and then a release. Menu choices go through commandAction, and Phone.shows waits for the screen
 * they open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class KeypadMenuTest {
    private Currex midlet;
    private RateCanvas screen;

    @Before
    public void onTheFirstRowInEuro() throws Exception {
        midlet = Phone.start();
        screen = Currex.getMainScreen(midlet);
        midlet.rateTable.setSlot(0, "EUR");
        midlet.rateTable.setSlot(1, "USD");
        midlet.rateTable.setSlot(2, "HUF");
        Settings.selected = 0;
        press(key(Canvas.FIRE));
    }

    /**
     * Sends each key as a press followed by its release, in the order given.
     */
    private void press(int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
            screen.keyReleased(key);
        }
    }

    /**
     * Game actions such as FIRE or UP have no fixed key code, so the canvas is asked which code it
     * maps to the action.
     */
    private int key(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    @Test
    public void digitsMakeTheAmountAndConvertTheOtherRows() {
        // Typing 5, 1, 0 gives 510, held in hundredths as 51000. The USD row must match that
        // amount converted.
        press(Canvas.KEY_NUM5, Canvas.KEY_NUM1, Canvas.KEY_NUM0);
        assertEquals(51000, Phone.shown(screen)[0]);
        assertEquals(midlet.rateTable.getSlot(1).toLocal(5100000) / 100, Phone.shown(screen)[1]);
        // Four more zeros make 5100000.00. The HUF row then no longer fits and shows -1.
        press(Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0);
        assertEquals(-1, Phone.shown(screen)[2]);
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrap() throws Exception {
        // UP on row 0 wraps to the last row. waitFor polls every 20 ms for up to 10 seconds
        // instead of asserting at once.
        press(key(Canvas.UP));
        Phone.waitFor(() -> Settings.selected == Settings.rowCount - 1);
        // A held DOWN, sent as keyRepeated, wraps from the last row back to row 0.
        screen.keyRepeated(key(Canvas.DOWN));
        Phone.waitFor(() -> Settings.selected == 0);
        press(key(Canvas.DOWN));
        assertEquals(1, Settings.selected);
    }

    @Test
    public void fireClearsTheSelectedRow() {
        // Types 7 on row 0, moves to row 1 and clears it with FIRE. Row 0's 7.00 drops to 0 as
        // well.
        press(Canvas.KEY_NUM7, key(Canvas.DOWN), key(Canvas.FIRE));
        assertEquals(0, Phone.shown(screen)[1]);
        assertEquals(0, Phone.shown(screen)[0]);
    }

    @Test
    public void leftAndThreeDigitsPickACurrencyAndDigitsThatFitNoneCancel() {
        // LEFT starts a currency pick on row 0. On the phone keypad, 8, 7 and 3 carry U, S and D,
        // which selects USD.
        press(key(Canvas.LEFT), Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM3);
        assertEquals("USD", midlet.rateTable.getSlot(0).getCode());
        // Once the pick is done, 4 is an amount again: 4.00, shown as 400.
        press(Canvas.KEY_NUM4);
        // Key 1 carries no letters, so no code fits and the pick is cancelled. The slot stays USD,
        // and the 1 is not added to the amount.
        press(key(Canvas.LEFT), Canvas.KEY_NUM1);
        assertEquals("USD", midlet.rateTable.getSlot(0).getCode());
        assertEquals(400, Phone.shown(screen)[0]);
    }

    @Test
    public void starTogglesFullScreen() {
        // The expected 1 - before treats fullScreen as 0 or 1. A second STAR must restore the
        // first mode.
        int before = Settings.fullScreen;
        press(Canvas.KEY_STAR);
        assertEquals(1 - before, Settings.fullScreen);
        press(Canvas.KEY_STAR);
        assertEquals(before, Settings.fullScreen);
    }

    @Test
    public void taxAddsItsPercentageToTheShownAmounts() {
        // Amount 2 is 200 hundredths. Apply adds taxAmount percent with integer division; at 15
        // percent, for example, 200 + 30 = 230.
        press(Canvas.KEY_NUM2);
        long usd = Phone.shown(screen)[1];
        midlet.commandAction(Currex.getApplyCommand(midlet), screen);
        assertEquals(200 + 200 * Settings.taxAmount / 100, Phone.shown(screen)[0]);
        assertEquals(usd + usd * Settings.taxAmount / 100, Phone.shown(screen)[1]);
    }

    private void setTax(String text, boolean ok) throws Exception {
        // Opens the Tax amount form and writes the text into its first item. It then confirms with
        // Select or dismisses with Back, and either way waits for the main screen to return.
        midlet.commandAction(Currex.getTaxCommand(midlet), screen);
        Form form = (Form) Phone.shows("Tax amount");
        ((TextField) form.get(0)).setString(text);
        midlet.commandAction(ok ? Currex.getSelectCommand(midlet) : Currex.getBackCommand(midlet), form);
        Phone.shows(null);
    }

    @Test
    public void taxSetupKeepsWholeNumbersFrom0To199() throws Exception {
        setTax("0", true);
        assertEquals(0, Settings.taxAmount);
        setTax("199", true);
        assertEquals(199, Settings.taxAmount);
        // 0 and 199 are kept. 200 and an empty entry are refused, and Back with 20 discards the
        // entry, so 199 stays.
        setTax("200", true);
        setTax("", true);
        setTax("20", false);
        assertEquals(199, Settings.taxAmount);
        // Sets tax back to 15, because Settings is shared with later tests.
        setTax("15", true);
    }

    private void chooseRows(int rows) throws Exception {
        // The Rows list starts at 2 rows, so the index is rows - 2; for example, 7 rows is index
        // 5. The list must open on the current count before the new count is selected.
        midlet.commandAction(Currex.getRowsCommand(midlet), screen);
        List list = (List) Phone.shows("Rows");
        assertEquals(Settings.rowCount - 2, list.getSelectedIndex());
        list.setSelectedIndex(rows - 2, true);
        midlet.commandAction(Currex.getSelectCommand(midlet), list);
        Phone.shows(null);
    }

    @Test
    public void rowsSetsHowManyRowsTheScreenShows() throws Exception {
        chooseRows(7);
        assertEquals(7, Settings.rowCount);
        // With 7 rows, UP from row 0 wraps to row 6.
        press(key(Canvas.UP));
        Phone.waitFor(() -> Settings.selected == 6);
        chooseRows(5);
    }

    private String form(Command command, String title) throws Exception {
        // Opens the form and joins the text of its items, writing [image] for any item that is not
        // a StringItem. It then leaves with Back and waits for the main screen.
        midlet.commandAction(command, screen);
        Form form = (Form) Phone.shows(title);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(form.get(i) instanceof StringItem ? ((StringItem) form.get(i)).getText() : "[image]");
        }
        midlet.commandAction(Currex.getBackCommand(midlet), form);
        Phone.shows(null);
        return text.toString();
    }

    @Test
    public void aboutAndHelpShowTheirFormsAndBackReturns() throws Exception {
        String about = form(Currex.getAboutCommand(midlet), "About");
        // The About form opens and closes with an image. The version line is followed by the info
        // URL, which Phone points at a loopback port, so only the URL's start is fixed.
        assertTrue(about, about.startsWith("[image]"));
        assertTrue(about, about.contains("Version: v1.0.0 (176px)\nhttp://127.0.0.1:"));
        assertTrue(about, about.endsWith("GNU General Public License GPL v3[image]"));
        assertEquals("tbd", form(Currex.getHelpCommand(midlet), "Help"));
    }

    @Test
    public void poundExitsAndTheNextStartRestoresWhatWasSet() throws Exception {
        // Changes rows, tax, row 1's currency (5, 7, 9 carry J, P, Y), the selection and full
        // screen. It then notes the JPY rate and the table's date in whole hours.
        chooseRows(10);
        setTax("42", true);
        press(key(Canvas.DOWN), key(Canvas.LEFT), Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM9);
        press(Canvas.KEY_STAR);
        int fullScreen = Settings.fullScreen;
        long yen = midlet.rateTable.getSlot(1).toLocal(1000);
        long hours = midlet.rateTable.date.getTime() / 3600000;
        press(Canvas.KEY_POUND);
        assertTrue(Currex.isDestroyed(midlet));

        // The restart keeps the in-memory record stores, so every setting, the JPY slot, its rate
        // and the date must come back as they were.
        midlet = Phone.restart();
        assertEquals(10, Settings.rowCount);
        assertEquals(42, Settings.taxAmount);
        assertEquals(1, Settings.selected);
        assertEquals(fullScreen, Settings.fullScreen);
        assertEquals("JPY", midlet.rateTable.getSlot(1).getCode());
        assertEquals(yen, midlet.rateTable.getSlot(1).toLocal(1000));
        assertEquals(hours, midlet.rateTable.date.getTime() / 3600000);
        assertEquals("HUF", midlet.rateTable.getSlot(2).getCode());
        // The restarted MIDlet's main screen is fetched again before keys go to it. Full screen,
        // tax and rows are then set back.
        screen = Currex.getMainScreen(midlet);
        press(Canvas.KEY_STAR);
        setTax("15", true);
        chooseRows(5);
    }
}
