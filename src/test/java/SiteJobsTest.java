/*
 * Checks the jobs Currex runs against the loopback site that Phone serves: refreshing rates,
 * automatic refresh and the update check. Each test sets Phone.rates or Phone.update to what the
 * site should answer, where null gives 404. It then starts the job through a menu command and
 * waits on Phone's request counter and Currex.refreshing. The MIDlet and its rate table are the
 * single instance Phone.start keeps, shared with the other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class SiteJobsTest {
    private final Currex midlet;
    private final RateCanvas screen;

    /**
     * JUnit builds a new instance for each test, but Phone.start hands back the same running
     * MIDlet each time.
     */
    public SiteJobsTest() throws Exception {
        midlet = Phone.start();
        screen = Currex.getMainScreen(midlet);
    }

    /**
     * Waits both for a cur.php request beyond the count seen before the command and for the
     * refresh to end. The result is then in place whatever the site answered.
     */
    private void refresh() throws Exception {
        int before = Phone.rateRequests;
        midlet.commandAction(Currex.getRefreshCommand(midlet), screen);
        Phone.waitFor(() -> Phone.rateRequests > before && !Currex.refreshing);
    }

    /**
     * Packs a date's GMT calendar day as yyyymmdd; 2 January 2020, for example, gives 20200102.
     */
    private static int day(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void refreshTakesTheSiteRatesAndAFailedOneKeepsThem() throws Exception {
        // Each rate is per 1 EUR times 1000, in hex: 3e8 is 1000 and 7d0 is 2000, so one EUR buys
        // 2 USD. FIRE clears row 0, and 5 then enters 5 EUR.
        Phone.rates = "2020-01-02\nEUR3e8\nUSD7d0\nNOK2710\n";
        Settings.selected = 0;
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        screen.keyPressed(Canvas.KEY_NUM5);
        refresh();
        assertEquals(20200102, day(midlet.rateTable.date));
        assertEquals(2000, midlet.rateTable.getSlot(1).toLocal(1000));
        // 5 EUR at 2 USD each is 10.00 USD, shown in hundredths as 1000.
        assertEquals(1000, Phone.shown(screen)[1]);
        // NOK was not in the table: now it can be picked (6-6-5)
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        screen.keyPressed(Canvas.KEY_NUM6);
        screen.keyPressed(Canvas.KEY_NUM6);
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals("NOK", midlet.rateTable.getSlot(0).getCode());
        // Puts row 0 back to EUR for the tests that follow.
        midlet.rateTable.setSlot(0, "EUR");

        // With the site answering 404, the refresh fails. The same date object and rate must stay,
        // and the USD row must be unchanged.
        Phone.rates = null;
        Date before = midlet.rateTable.date;
        long usd = Phone.shown(screen)[1];
        refresh();
        assertSame(before, midlet.rateTable.date);
        assertEquals(2000, midlet.rateTable.getSlot(1).toLocal(1000));
        assertEquals(usd, Phone.shown(screen)[1]);
    }

    private void autorefresh(int index) throws Exception {
        // Opens the Autorefresh list, selects the given index and confirms. The test below relies
        // on index 0 being off and 1 being daily.
        midlet.commandAction(Currex.getAutorefreshCommand(midlet), screen);
        List list = (List) Phone.shows("Autorefresh");
        list.setSelectedIndex(index, true);
        midlet.commandAction(Currex.getSelectCommand(midlet), list);
    }

    @Test
    public void autorefreshOffNeverFetchesAndDailyFetchesOldRates() throws Exception {
        Phone.rates = null;
        int before = Phone.rateRequests;
        autorefresh(0);
        // With autorefresh off, half a second passes with no new cur.php request. With daily, the
        // table's date lies in the past, so a fetch follows.
        Thread.sleep(500);
        assertEquals(before, Phone.rateRequests);
        autorefresh(1);
        Phone.waitFor(() -> Phone.rateRequests > before && !Currex.refreshing);
    }

    private String updateForm() throws Exception {
        // Opens the Update form and joins its texts. The form stays shown, so callers leave it
        // with Back.
        midlet.commandAction(Currex.getCheckUpdateCommand(midlet), screen);
        Form form = (Form) Phone.shows("Update");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void updateSaysUpToDateOrOffersTheNewerVersionForTheChosenVariant() throws Exception {
        // With upd.php answering 404, the check reports failure. After Back, the test waits for
        // the main screen.
        Phone.update = null;
        assertEquals("Update check failed!", updateForm());
        midlet.commandAction(Currex.getBackCommand(midlet), Phone.shows("Update"));
        Phone.shows(null);

        // ok* means the version sent is the newest.
        Phone.update = "ok*\n";
        assertEquals("You're up to date!", updateForm());
        midlet.commandAction(Currex.getBackCommand(midlet), Phone.shows("Update"));
        Phone.shows(null);

        // Picks the 128 px variant and accepts the Warning screen that follows.
        midlet.commandAction(Currex.getVariantsCommand(midlet), screen);
        List variants = (List) Phone.shows("Variants");
        assertEquals("128 px", variants.getString(1));
        variants.setSelectedIndex(1, true);
        midlet.commandAction(Currex.getSelectCommand(midlet), variants);
        midlet.commandAction(Currex.getSelectCommand(midlet), Phone.shows("Warning"));
        Phone.shows(null);

        // An answer of version, *, download URL and then release notes makes an offer. The query
        // carries the current version and the chosen 128 px width as w, and the updater keeps the
        // URL.
        Phone.update = "1.1.0*http://127.0.0.1/Currex.jad\nFaster refresh.\n";
        String offer = updateForm();
        assertTrue(offer, offer.startsWith("New version v1.1.0 is available."));
        assertTrue(offer, offer.endsWith("Release notes:\nFaster refresh.\n"));
        assertEquals("v=v1.0.0&m=Currex&w=128&c=176", Phone.lastQuery);
        assertEquals("http://127.0.0.1/Currex.jad", Currex.getUpdater(midlet).getNote());
        midlet.commandAction(Currex.getBackCommand(midlet), Phone.shows("Update"));
        Phone.shows(null);
    }
}
