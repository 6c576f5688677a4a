/*
 * Shows one row per rate-table slot, each with a currency code and an amount, and keeps every
 * amount equivalent to the selected row's. Amounts in valuev are hundredths, so 100 means 1.00.
 * propagateValue turns the selected amount into a reference value and back into each other
 * currency. Keys edit the selected amount, move the selection through the shared
 * Settings.selected, or pick a currency for the slot by a three-digit keypad code. On devices
 * without key repeat events, a Timer runs a RefreshTask every refreshIntervalMs, and repeatHeldKey
 * replays the arrow key while keyHeld is set.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas which shows matching currency rates.
 * 
 */
final class RateCanvas extends Canvas 
{

    /** Local reference to midlet. */
    private Currex midlet; 
    
    /** Static bank of fonts. */
    private static BitmapFont[] fonts = {null, null, null};
    /** Static bank of bold fonts. */
    private static BitmapFont[] bfonts = {null, null, null};

    /** Digit buffer filled after entry of alphanumeric currency LUT key. */
    private int[] digits = {-1, -1, -1};   
    /** Number of digits that have been entered. */
    private int entryCount = 0;
    /** Current input character buffer. */
    private char[] entryChars = { ' ', ' ', ' ' };
    
    /** Flag which is used for pausing application. */
    private boolean paused = true;
    /** Flag which is set when arrow key is pressed. */
    private boolean keyHeld = false;
    /** Timer for repeating arrow events. */
    private Timer timer = null;
    /** Flag which signals existence of timer. */
    private boolean timerRunning = false;
    /** Interval between sending of repeated refresh events. */
    private int refreshIntervalMs = 200;
    /** Refresh event producer. */
    private RefreshTask refreshTask = null;
    /** Code of held repeat key. */
    private int heldKey = 0;
    
    /** Flag which indicates that device can send repeat events. */
    private boolean gotRepeats = false;
    
    /** Values that currently fit the screen. */
    private long[] valuev = new long[10];
    
    /** State variable for amount editing. */
    private int editState = 0;
    /** Entry mode for alphanumeric entry of currency LUT key. 
     * <ul>
     * <li>0 - normal</li>
     * <li>1 - entry mode</li>
     * </ul>*/
    private int entryMode = 0;
    
    /**
     * Constructor.
     * 
     * Creates empty canvas and assigns initial values to member variables.
     */
    public RateCanvas(Currex midlet)
    {
        super();
        
        // paused starts true so the resume() call at the end of the constructor has something to
        // clear, since resume only acts while paused.
        paused = true;
        
        this.midlet = midlet;
        
        editState = 0;
        entryMode = 0;
        // When the platform sends repeat events, handleKeyAction never starts its own repeat
        // timer.
        gotRepeats = hasRepeatEvents();
        Integer.parseInt(midlet.getAppProperty("gg-version"));
       
        for(int i = 0; i < 10; i++)
        {
            valuev[i] = 0;
        }
        // The selected row starts at 100, which paint shows as 1.00.
        valuev[Settings.selected] = 100;
        
        // The static banks are indexed 0 tiny, 1 small, 2 medium, and paint picks an index from
        // Settings.mode, so this order must hold.
        fonts[2] = new BitmapFont(this, "f_medium");
        fonts[1] = new BitmapFont(this, "f_small");
        fonts[0] = new BitmapFont(this, "f_tiny");

        bfonts[2] = new BitmapFont(this, "f_mediumb");
        bfonts[1] = new BitmapFont(this, "f_smallb");
        bfonts[0] = new BitmapFont(this, "f_tinyb");

        int[] h = { 0, 0, 0 };
        
        h[2] = (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)).getHeight();
        h[1] = (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)).getHeight();
        h[0] = (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
        
        timerRunning = false;
        
        // midlet.rateTable must already be usable here, because propagateValue reads its slots to
        // fill every other row from the selected row's 1.00.
        this.resume();
        propagateValue(Settings.selected);
        toggleFullScreen(false);
    }

    /**
     * Handles size change.
     */
    public final void sizeChanged(Display display)
    {
        int w = getWidth();
        int h = getHeight();
    }
    
    /**
     * Adds specified percentage to currently loaded values and repaints.
     * 
     * @param percent percentage factor to be added
     */
    public final void applyGrowth(long percent)
    {
        // Only the first Settings.rowCount rows grow, and integer division truncates, so 10
        // percent on 250 (2.50) adds 25 to give 275, while 10 percent on 5 adds nothing.
        int i;
        
        for(i = 0; i < Settings.rowCount; i++)
        {
            valuev[i] += (valuev[i] * percent / 100);
        }
        
        repaint();
    }

    
    /**
     * Resumes all activity. Resets pause flag.
     */
    protected final void showNotify()
    {
        resume();
    }
    
    /**
     * Stops all activity. Sets pause flag.
     */
    protected final void hideNotify()
    {
        pause();
    }

    /**
     * Pause operations.
     */
    public final void pause()
    {
        // Stopping the timer here keeps repeated arrow events from arriving while the canvas is
        // hidden.
        if(false == paused)
        {
            stopRepeat();
            paused = true;
        }
    }
    
    /**
     * Resume operations.
     */
    public final void resume()
    {
        if(true == paused)
        {
            paused = false;
        }
    }
    
    /**
     * Returns shorter display dimension.
     * Handles the case when screen is wider than high.
     */
    public final int shortSide()
    {
        if(getWidth() > getHeight())
        {
            return getHeight();
        }
        else
        {
            return getWidth();
        }
    }
    
    /**
     * Handles key events and takes appropriate actions.
     */
    private void handleKeyAction(int keyCode, boolean firstTime)
    {
        boolean requiresRepaint = false;
      
        // While a code is being entered, arrow keys are ignored, so the slot being edited cannot
        // change under the entry.
        if(0 != entryMode)
        {
            return;
        }

        if(Canvas.DOWN == getGameAction(keyCode))
        {
            // The index may leave the visible range here; paint wraps it to 0 or to the last shown
            // row on the next repaint.
            Settings.selected++;
            requiresRepaint = true;
            editState = 0;
            Settings.markDirty();
        }
        if(Canvas.UP == getGameAction(keyCode))
        {
            Settings.selected--;
            requiresRepaint = true;
            editState = 0;
            Settings.markDirty();
        }
        if(true == requiresRepaint)
        {
            heldKey = keyCode;
            
            // Only the first press starts a timer, and only without platform repeats. Replays from
            // repeatHeldKey pass false so they don't restart it, and stopRepeat runs first so an
            // existing timer is cancelled before it is replaced.
            if(true == firstTime && false == gotRepeats)
            {
                stopRepeat();
                
                timer = new Timer();
                refreshTask = new RefreshTask(this);
                timerRunning = true;
                // The first replay comes after refreshIntervalMs, then one every
                // refreshIntervalMs.
                timer.schedule(refreshTask, refreshIntervalMs, refreshIntervalMs);
            }
            
            keyHeld = true;
            repaint();
        }
    }
    
    /**
     * Recalculates all other values from the value at the given index.
     */
    public final void propagateValue(int index)
    {
        // The value is multiplied by 10 before conversion and divided by 10 after, which keeps an
        // extra digit through the integer arithmetic. With 5.00 (500) at rate 2000,
        // toReference(5000) gives 2500; at rate 1500, toLocal(2500) gives 3750, and 3750 / 10 is
        // 375, shown as 3.75.
        Currency c1 = midlet.rateTable.getSlot(index);
        long refVal = c1.toReference(valuev[index] * 10);
        Currency c2;
        
        for(int i = 0; i < Settings.rowCount; i++)
        {
            if(i != index)
            {
                c2 = midlet.rateTable.getSlot(i);
                valuev[i] = c2.toLocal(refVal) / 10;
                // An amount too large to show is stored as -1, which paint draws as "-".
                if(valuev[i] > 1000000000)
                {
                    valuev[i] = -1;
                }
            }
        }
    }
    
    /**
     * Handles key actions.
     */
    protected final void keyPressed(int keyCode)
    {
        Vector hits;
        
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            if(0 == entryMode)
            {
                // The first digit after a selection change or clear replaces the amount, and later
                // digits append to its whole part. For example, 4 gives 400 (4.00), then 2 gives
                // 4000 + 200 = 4200 (42.00), and the hundredths stay zero.
                if(1 != editState)
                {
                    valuev[Settings.selected] = (keyCode - KEY_NUM0) * 100;
                    propagateValue(Settings.selected);
                    editState = 1;

                    repaint();
                }
                else
                {
                    // Digits past this bound are ignored, which keeps the multiplication by 10
                    // from growing the amount without limit.
                    if(valuev[Settings.selected] < 1000000000)
                    {
                        valuev[Settings.selected] *= 10;
                        valuev[Settings.selected] += (keyCode - KEY_NUM0) * 100;
                        propagateValue(Settings.selected);
                        
                        repaint();
                    }
                }
            }
            else
            {
                if(entryCount < 3)
                {
                    // Positions not yet entered stay -1 and are passed to filter as such.
                    digits[entryCount++] = keyCode - KEY_NUM0;
                    
                    hits = midlet.rateTable.filter(digits[0], digits[1], digits[2]);
                    if(hits.size() > 0)
                    {   
                        // Only the entered positions show letters, all taken from the first
                        // match's code; the loop stops at the first -1.
                        for(int i = 0; i < 3 && digits[i] != -1; i++)
                        {
                            entryChars[i] = ((Currency) hits.elementAt(0)).getCode().charAt(i);
                        }
                    }
                    else
                    {
                        // With no match the entry is cancelled. Blanking entryChars also stops the
                        // block below from assigning a slot if this was the third digit.
                        entryChars[2] = entryChars[1] = entryChars[0] = ' ';
                        entryMode = 0;
                        editState = 0;
                    }
                    
                    repaint();
                }
                // After the third digit the slot takes the matched code, unless the entry was
                // blanked. The amounts are then recomputed with the new slot's rate.
                if(3 == entryCount)
                {
                    if(entryChars[0] != ' ')
                    {
                        midlet.rateTable.setSlot(Settings.selected, new String(entryChars));
                    }
                    entryMode = 0;
                    editState = 0;
                    
                    propagateValue(Settings.selected);  
                    repaint();
                }
            }
            return;
        }
        
        // FIRE clears the selected amount to 0 outside entry mode. In entry mode it leaves entry
        // without changing the slot.
        if(Canvas.FIRE == getGameAction(keyCode) && 0 == entryMode)
        {
            editState = 0;
            valuev[Settings.selected] = 0;
            propagateValue(Settings.selected);
            repaint();
        }
        else if(Canvas.FIRE == getGameAction(keyCode) && 1 == entryMode)
        {
            editState = 0;
            entryMode = 0;
            propagateValue(Settings.selected);
            repaint();
        }
        else if(Canvas.LEFT == getGameAction(keyCode) && 0 == entryMode)
        {
            // LEFT starts code entry with empty buffers; a zero entryCount lets the next three
            // digits fill the buffer.
            entryCount = 0;
            digits[0] = digits[1] = digits[2] = -1;
            entryChars[0] = entryChars[1] = entryChars[2] = ' ';
            entryMode = 1;
            
            editState = 0;
            repaint();
        }
        else
        {
            handleKeyAction(keyCode, true);
        }
    }
    
    /**
     * Handles platform repeat events like key presses.
     */
    protected final void keyRepeated(int keyCode)
    {
        // Devices that deliver this event have gotRepeats set, so passing true here never starts
        // the fallback timer.
        handleKeyAction(keyCode, true);
    }
    
    /**
     * Repeats key events for those devices which do not generate repeat event.
     */
    public final void repeatHeldKey()
    {
        if(true == keyHeld)
        {
            handleKeyAction(heldKey, false);
        }
    }

    /**
     * Terminates timer when an arrow key is released, handles pound and star keys.
     */
    protected final void keyReleased(int keyCode)
    {
        // Releasing either arrow clears keyHeld and cancels the timer, ending any replay.
        if(Canvas.DOWN == getGameAction(keyCode) ||  Canvas.UP == getGameAction(keyCode))
        {
            keyHeld = false;
            stopRepeat();
        }
        
        if(keyCode == KEY_POUND)
        {
            // The pound key hands command index 0 to the midlet.
            this.midlet.dispatchDefaultCommand(0);
        }
        
        if(KEY_STAR == keyCode)
        {
            toggleFullScreen(true);
        }
    }
    
    /**
     * Destroys timer.
     */
    private void stopRepeat()
    {
        if(timerRunning)
        {
            timerRunning = false;
            timer.cancel();
            timer = null;
            refreshTask = null;
        }
    }

    /**
     * Toggles fullscreen mode.
     */
    private void toggleFullScreen(boolean shouldSetNewState)
    {
        if(shouldSetNewState)
        {
            // XOR with 1 flips the stored flag between 0 and 1, and markDirty records the change
            // in Settings.
            Settings.fullScreen ^= 1;
            Settings.markDirty();
        }
        
        // The constructor calls this with false, so the stored mode is applied without being
        // flipped or repainted.
        setFullScreenMode(0 != Settings.fullScreen);
        
        if(shouldSetNewState)
        {
            repaint();
        }
    }
    
    /**
     * Paints current currency rates.
     */
    public final void paint(Graphics g)
    {
        int KOORD_X = 1;
        int ypos = 0;
        
        int vsep = 0;
        
        int fix = 0;

        int j;
        String code;
        BitmapFont font;

        int show = Settings.rowCount;
        
        int factor = 1;
        
        int ch;
        // belowv reserves a tiny-font line for the date at the top, a small-font line for the
        // status text at the bottom, and margins, leaving ch pixels for rows.
        int belowv = fonts[0].getLineHeight() + fonts[1].getLineHeight() + 2 * factor;
        
        ch = getHeight() - belowv - 2 * factor;
        
        /* Step down from the configured font size until all rows fit or the smallest is reached. */
        int size = Settings.mode + 1;
        // The pre-decrement means size starts at Settings.mode; mode 2 tries fonts[2] first, and
        // the loop stops at fonts[0].
        do 
        {
            j = fonts[--size].getLineHeight();
        } while(show * j > ch && size > 0);
        
        // If even the chosen font is too tall, rows are dropped. With ch 100 and j 12, ten rows
        // need 120, so show becomes 8.
        if(show * j > ch)
        {
            show = ch / j;
        }
        
        // With fewer than two rows nothing is drawn, not even the background.
        if(show < 2)
        {
            return;
        }

        // Each code letter sits centred in a column as wide as "M", in columns one to three from
        // the left edge.
        KOORD_X = fonts[size].stringWidth("M");
        ypos = fonts[0].getLineHeight() + 2 * factor;
        // Spare height is spread between rows but capped at half a line, so rows don't drift far
        // apart on tall screens.
        vsep = (ch - (j * show)) / show;
        
        if(vsep > j / 2)
        {
            vsep = j / 2;
        }
        
        // This wraps the selection after arrow moves, for example UP from row 0 gives -1, which
        // becomes the last shown row.
        if(Settings.selected < 0)
        {
            Settings.selected = show - 1;
        }
        if(Settings.selected >= show)
        {
            Settings.selected = 0;
        }
        
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The rate date is shown in GMT as year.month.day with two-digit month and day. Its age
        // counts whole days of 86400000 ms, and anything over 30 days shows as ">1m".
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(midlet.rateTable.date);
        int cmonth = cal.get(Calendar.MONTH) + 1;
        int cday = cal.get(Calendar.DAY_OF_MONTH);
        String dateText = new String(cal.get(Calendar.YEAR) + "." + ((cmonth < 10) ? "0" : "") + cmonth + "." + ((cday < 10) ? "0" : "") + cday + ".");
        long age;
        Date now = new Date();
        age = (now.getTime() - midlet.rateTable.date.getTime()) / 86400000L;        
        fonts[0].drawRightAligned(g, dateText, getWidth() - 1, 0);
        fonts[0].drawText(g, (age > 30 ? ">1m" : Long.toString(age) + "d"), 1, 0);

        Currency c = null;

        for(int i = 0; i < show; i++)
        {
            c  = midlet.rateTable.getSlot(i);
            code = c.getCode();
            
            // Outside entry mode the selected row gets a grey bar and the bold font.
            if(Settings.selected == i && 0 == entryMode)
            {
                g.setColor(148, 148, 148);
                g.fillRect(0, ypos, getWidth(), j);
                font = bfonts[size];
            }
            else
            {
                font = fonts[size];
            }
            
            if(1 == entryMode && Settings.selected == i)
            {
                font = bfonts[size];
            }

            // Stored code letters are drawn on every row except the selected row during entry,
            // which shows the entry buffer inside white rules instead.
            if(Settings.selected != i || 0 == entryMode)
            {
                font.drawTextClipped(g, String.valueOf(code.charAt(0)), ((KOORD_X - font.stringWidth(code.substring(0, 1))) / 2) + KOORD_X, ypos, KOORD_X);
                font.drawTextClipped(g, String.valueOf(code.charAt(1)), ((KOORD_X - font.stringWidth(code.substring(1, 2))) / 2) + KOORD_X + KOORD_X, ypos, KOORD_X);
                font.drawTextClipped(g, String.valueOf(code.charAt(2)), ((KOORD_X - font.stringWidth(code.substring(2, 3))) / 2) + KOORD_X + KOORD_X + KOORD_X, ypos, KOORD_X);
            }

            if(Settings.selected == i && 0 != entryMode)
            {
                g.setColor(255, 255, 255);
                
                g.fillRect(0, ypos - 2, getWidth(), 2);
                g.fillRect(0, ypos + j, getWidth(), 2);
                
                g.setColor(148, 148, 148);
                g.fillRect(KOORD_X, ypos, 3 * KOORD_X, j);
                
                font.drawTextClipped(g, String.valueOf(entryChars[0]), ((KOORD_X - font.stringWidth(String.valueOf(entryChars[0]))) / 2) + KOORD_X, ypos, KOORD_X);
                font.drawTextClipped(g, String.valueOf(entryChars[1]), ((KOORD_X - font.stringWidth(String.valueOf(entryChars[1]))) / 2) + KOORD_X + KOORD_X, ypos, KOORD_X);
                font.drawTextClipped(g, String.valueOf(entryChars[2]), ((KOORD_X - font.stringWidth(String.valueOf(entryChars[2]))) / 2) + KOORD_X + KOORD_X + KOORD_X, ypos, KOORD_X);
            }
            else
            {
                if(valuev[i] != -1)
                {
                    // The hundredths are split into whole and fractional parts, so 4215 is drawn
                    // as "42" + "." + "1" + "5", giving 42.15.
                    font.drawRightAligned(g, Long.toString(valuev[i] / 100) + "." + Long.toString((valuev[i] % 100) / 10) + Long.toString((valuev[i] % 100) % 10), getWidth() - 1, ypos);
                }
                else
                {
                    font.drawRightAligned(g, "-", getWidth() - 1, ypos);
                }
                
            }
            ypos += j + vsep;
        }    
    
        // The bottom line shows a fetching notice while Currex.refreshing is set, and fixed text
        // otherwise.
        if(false == Currex.refreshing)
        {
            fonts[1].drawRightAligned(g, "(c) 2008 jdoe ", getWidth() - fix, getHeight() - fonts[1].getLineHeight());
        }
        else
        {
            fonts[1].drawRightAligned(g, "fetching... ", getWidth() - fix, getHeight() - fonts[1].getLineHeight());
        } 
    }
}
