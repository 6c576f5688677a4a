/*
 * Runs the MIDlet that shows a rate table: on first start it launches a splash screen and a
 * startup thread, and commandAction dispatches every menu command by the current screenState. It
 * builds option lists and forms, writes choices into the static Settings and returns to the main
 * RateCanvas. A lazily built Updater serves the variant choice and the update check, which runs on
 * an UpdateChecker thread. Rate refreshes run on RefreshThread instances, started only while the
 * static refreshing flag is clear. The static accessors at the end let those helper classes reach
 * this instance's private fields.
 */
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Currex extends MIDlet implements CommandListener {
    private Display display;
    /**
     * Until this is true, commandAction ignores every command and startApp starts the startup
     * thread instead of showing the main screen.
     */
    protected boolean ready;

    /**
     * Slot 0 holds the command fired by dispatchDefaultCommand.
     */
    private Command commands[] = new Command[11];
    private Command exitCommand;
    private Command applyCommand;
    private Command taxCommand;
    private Command autorefreshCommand;
    private Command refreshCommand;
    private Command variantsCommand;
    private Command checkUpdateCommand;
    private Command aboutCommand;
    private Command helpCommand;
    private Command rowsCommand;
    private Command backCommand;
    private Command selectCommand;

    private TextField taxField = null;

    public RateTable rateTable = null;
    private RateCanvas mainScreen;

    /**
     * Set on every startApp by probing for the net.rim UiApplication class; when true no splash
     * thread is started.
     */
    private static boolean runningOnRim = false;

    private List currentList;
    private Form  currentForm;

    private Updater updater;
    private Settings settings;

    /**
     * Which screen is up, and so how commandAction reads a command: 0 main, 1 update result, 2
     * about or help, 3 variants, 4 autorefresh, 6 tax, 7 variant warning, 8 rows.
     */
    private int screenState = 0;

    /**
     * Guards startApp so that a resume after pauseApp does not rerun startup.
     */
    private boolean started = false;

    /**
     * Monitor shared with UpdateChecker and destroyApp for handing over update checks and for
     * waking threads at shutdown.
     */
    private Currex self;

    /**
     * Static and set for the whole of commandAction, so dispatchDefaultCommand skips
     * default-command requests made while another command is being handled.
     */
    private static boolean handlingCommand = false;

    private boolean destroyed = false;
    private boolean updateChecking = false;

    /**
     * Screen sizes per variant index; slot 0 is overwritten with the screen's short side and
     * stands for auto.
     */
    private static int variantSizes[] = {
        0, 128, 176, 220, 240, 320
    };
    /**
     * Days between automatic refreshes, indexed by Settings.refreshIndex in the order of the
     * Autorefresh list; index 0 means off.
     */
    private static int refreshIntervals[] = {
        0, 1, 2, 3, 7, 14, 30
    };

    /**
     * Highest variant index offered for this screen, computed when the Updater is built.
     */
    private static int maxVariant = 0;

    private Thread splashThread;

    /**
     * True while a refresh is running; checked here before another RefreshThread is started.
     */
    public static boolean refreshing = false;

    public Currex() {
        display = Display.getDisplay(this);
    }

    private static boolean detectRim() {
        try {
            Class.forName("net.rim.device.api.ui.UiApplication");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    protected void startApp() {
        runningOnRim = detectRim();

        destroyed = false;
        updateChecking = false;

        if (started) {
            return;
        }

        started = true;
        self = this;

        screenState = 0;

        if(!ready) {
            if (!runningOnRim) {
                // The splash runs on its own thread while StartupThread prepares the app.
                splashThread = new Thread(new SplashCanvas(display, this));
                splashThread.start();
            }
            StartupThread startup = new StartupThread(this);
            startup.start();
        } else {
            showMainScreen();
        }
    }

    private void showMainScreen() {
        screenState = 0;
        display.setCurrent(mainScreen);
        // The canvas is paused whenever a command is handled or the app is paused, and is resumed
        // only here.
        mainScreen.resume();
        mainScreen.repaint();
    }

    public final void dispatchDefaultCommand(final int keyCode) {
        if (!handlingCommand) {
            // Runs the first registered command as if chosen on the main screen, unless a command
            // is already being handled.
            commandAction(commands[0], mainScreen);
        }
    }

    protected void pauseApp() {
        mainScreen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        mainScreen.pause();
        rateTable.save();
        destroyed = true;
        // Wakes any UpdateChecker waiting on the shared monitor; it then sees destroyed and
        // returns.
        synchronized (self) {
            self.notifyAll();
        }
        Settings.saveSettings();
        // The 250 ms pause gives threads woken above a chance to run before the MIDlet exits.
        try { Thread.sleep(250); } catch (Exception e) {};
        mainScreen.pause();
    }

    public final void refreshIfDue() {
        Date d = new Date();
        long uxtime = d.getTime();
        // Whole days since the table's date; 86400 * 1000 is milliseconds per day and fits an int.
        // Example: refreshIndex 4 gives an interval of 7, so a refresh starts once 8 full days
        // have passed, since delta must exceed it.
        long delta = (uxtime - rateTable.date.getTime()) / (86400 * 1000);
        if (Settings.refreshIndex > 0 && delta > refreshIntervals[Settings.refreshIndex]) {
            if (!refreshing) {
                startAutoRefresh();
            }
        }
    }

    public void commandAction(Command command, Displayable screen) {
        if (!ready) return;

        handlingCommand = true;
        // The canvas stays paused until showMainScreen resumes it.
        mainScreen.pause();

        // The Updater is built on the first accepted command, sized from the canvas's short side.
        if (null == updater) {
            int shortSide = mainScreen.shortSide();
            variantSizes[0] = shortSide;

            maxVariant = 5;
            // Keeps the smallest variant at least as large as the short side, or 5 if none is.
            // Example: a short side of 176 passes 320, 240, 220 and 176 but not 128, so maxVariant
            // is 2 and only auto, 128 px and 176 px are offered.
            for (int i = 5; i > 0; --i) {
                if (variantSizes[i] >= shortSide) {
                    maxVariant = i;
                }
            }

            // A stored choice beyond what this screen allows falls back to auto.
            if (Settings.variantIndex > maxVariant) {
                Settings.variantIndex = 0;
            }

            updater = new Updater(variantSizes[Settings.variantIndex], this);
       }

        // Commands are interpreted by screenState, not by the screen argument.
        switch(screenState) {
        default:
            break;
        case 0:
            if (command == exitCommand) {
                destroyApp(false);
                notifyDestroyed();
            } else if (command == checkUpdateCommand) {
                currentForm = new Form("Wait");
                currentForm.append("Checking update...");
                display.setCurrent(currentForm);
                // The wait form stays up until UpdateChecker replaces it with the result.
                startUpdateCheck();
            } else if (command == refreshCommand) {
                if (!refreshing) {
                    startAutoRefresh();
                    mainScreen.repaint();
                }
            } else if (command == checkUpdateCommand) {
                currentForm = new Form("Wait");
                currentForm.append("Checking update...");
                display.setCurrent(currentForm);
                startUpdateCheck();
            } else if (command == rowsCommand) {
                selectCommand = new Command("Select", Command.OK, 1);
                backCommand = new Command("Back", Command.BACK, 2);
                currentList = new List("Rows", Choice.IMPLICIT);
                currentList.setSelectCommand(selectCommand);
                currentList.append("2", null);
                currentList.append("3", null);
                currentList.append("4", null);
                currentList.append("5", null);
                currentList.append("6", null);
                currentList.append("7", null);
                currentList.append("8", null);
                currentList.append("9", null);
                currentList.append("10", null);
                // List index 0 stands for 2 rows, so rowCount 5 preselects index 3.
                currentList.setSelectedIndex(Settings.rowCount - 2, true);
                currentList.addCommand(selectCommand);
                currentList.addCommand(backCommand);
                screenState = 8;
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else if (command == taxCommand) {
                selectCommand = new Command("Ok", Command.OK, 1);
                backCommand = new Command("Back", Command.BACK, 2);
                currentForm = new Form("Tax amount");
                // Numeric field of at most 3 characters, prefilled with the current tax.
                taxField = new TextField("Tax", Integer.toString(Settings.taxAmount), 3, TextField.NUMERIC);
                currentForm.append(taxField);
                screenState = 6;
                currentForm.setCommandListener(this);
                currentForm.addCommand(selectCommand);
                currentForm.addCommand(backCommand);
                display.setCurrent(currentForm);
            } else if (command == autorefreshCommand) {
                selectCommand = new Command("Select", Command.OK, 1);
                backCommand = new Command("Back", Command.BACK, 2);
                currentList = new List("Autorefresh", Choice.IMPLICIT);
                currentList.setSelectCommand(selectCommand);
                currentList.append("off", null);
                currentList.append("daily", null);
                currentList.append("2 days", null);
                currentList.append("3 days", null);
                currentList.append("weekly", null);
                currentList.append("2 weeks", null);
                currentList.append("monthly", null);
                // List positions match refreshIntervals indexes, so the selected index is stored
                // as it is.
                currentList.setSelectedIndex(Settings.refreshIndex, true);
                currentList.addCommand(selectCommand);
                currentList.addCommand(backCommand);
                screenState = 4;
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else if (command == variantsCommand) {
                selectCommand = new Command("Select", Command.OK, 1);
                backCommand = new Command("Back", Command.BACK, 2);
                currentList = new List("Variants", Choice.IMPLICIT);
                currentList.setSelectCommand(selectCommand);
                currentList.append("auto", null);
                // Entries are appended in index order up to maxVariant, so a list position equals
                // a variant index.
                if (maxVariant > 0) {
                    currentList.append("128 px", null);
                }
                if (maxVariant > 1) {
                    currentList.append("176 px", null);
                }
                if (maxVariant > 2) {
                    currentList.append("220 px", null);
                }
                if (maxVariant > 3) {
                    currentList.append("240 px", null);
                }
                if (maxVariant > 4) {
                    currentList.append("320 px", null);
                }
                currentList.setSelectedIndex(Settings.variantIndex > maxVariant ? 0 : Settings.variantIndex, true);
                currentList.addCommand(selectCommand);
                currentList.addCommand(backCommand);
                screenState = 3;
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else if (command == aboutCommand) {
                backCommand = new Command("Back", Command.BACK, 0);
                currentForm = new Form("About");
                try {
                    // The icon and logo are optional; a failed load leaves them off the form.
                    Image ic = Image.createImage(getAppProperty("MIDlet-Icon"));
                    ImageItem icon = new ImageItem(getAppProperty("MIDlet-Name"), ic, ImageItem.LAYOUT_LEFT, "icon");
                    currentForm.append(icon);
                } catch (Exception e) {
                }
                String version = getAppProperty("MIDlet-Version");
                // The version line joins MIDlet-Version with the gg-version application property.
                String msg = new String(
                    "\n(c) Sample Author 2008\nauthor@mail.example\n" +
                    "Version: v" + version + " (" + getAppProperty("gg-version") + "px)" + "\n" +
                    getAppProperty("MIDlet-Info-URL") + "\n" +
                    "This program is distributed under the terms of the GNU General Public License GPL v3"
                );
                currentForm.append(msg);
                try {
                    Image ic = Image.createImage("/gglogo.png");
                    ImageItem icon = new ImageItem("", ic, ImageItem.LAYOUT_CENTER, "logo");
                    currentForm.append(icon);
                } catch (Exception e) {
                }
                currentForm.addCommand(backCommand);
                screenState = 2;
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            } else if (command == helpCommand) {
                backCommand = new Command("Back", Command.BACK, 0);
                currentForm = new Form("Help");
                String msg = new String(
                    "tbd"
                );
                currentForm.append(msg);
                currentForm.addCommand(backCommand);
                screenState = 2;
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            } else if (command == applyCommand) {
                // Acts directly on the main screen; screenState stays 0.
                mainScreen.applyGrowth(Settings.taxAmount);
            }
            break;
        case 8:
            if (command == selectCommand) {
                // The inverse of the preselection, index + 2, so index 8 gives 10 rows; Back
                // leaves rowCount as it was.
                Settings.rowCount = ((List)display.getCurrent()).getSelectedIndex() + 2;
                // Marking the settings dirty makes saveSettings write them at exit.
                Settings.markDirty();
            }
            showMainScreen();
            break;
        case 7:
        case 2:
            // Any command on these screens returns to the main screen.
            showMainScreen();
            break;
        case 1:
            if (command == selectCommand) {
                // getNote supplies the URL passed to platformRequest; once the request succeeds
                // the app saves and exits. With no URL, or if the request throws, the result form
                // stays up.
                String upd_url = updater.getNote();
                if (null != upd_url) {
                    try {
                        platformRequest(upd_url);
                        destroyApp(false);
                        notifyDestroyed();                        
                    } catch (Exception e) {
                    }
                }
				// Select never returns to the main screen here; only the other command does.
				break;
            }
            showMainScreen();
            break;
        case 3:
            if (command == selectCommand) {
                // The Updater switches to the new size at once, and a warning list in state 7 says
                // the change applies after the next Update.
                Settings.variantIndex = ((List)display.getCurrent()).getSelectedIndex();
                updater.swapMode(variantSizes[Settings.variantIndex]);
                Settings.markDirty();
                selectCommand = new Command("Ok", Command.OK, 1);
                currentList = new List("Warning", Choice.IMPLICIT);
                currentList.setSelectCommand(selectCommand);
                currentList.append("This setting will take effect after the next 'Update'!", null);
                currentList.addCommand(selectCommand);
                screenState = 7;
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
                break;
            }
            showMainScreen();
            break;
        case 6:
            if (command == selectCommand) {
                try {
                    // Only values from 0 to 199 are stored; other numbers leave the tax unchanged.
                    int newValue = Integer.parseInt(taxField.getString());
                    if (newValue >= 0 && newValue < 200) {
                        Settings.taxAmount = newValue;
                        Settings.markDirty();
                    }
                } catch (NumberFormatException e) {
                    // empty or incomplete input keeps the previous tax amount
                }
            }
            showMainScreen();
            break;
        case 4:
            if (command == selectCommand) {
                Settings.refreshIndex = ((List)display.getCurrent()).getSelectedIndex();
                Settings.markDirty();
            }
            // Runs after either command, so picking an interval that the table's age already
            // exceeds starts a refresh at once.
            refreshIfDue();
            showMainScreen();
            break;
        }
        handlingCommand = false;
    }

    private void startUpdateCheck() {
        // Each request starts a new checker; checkers queue behind one another through the
        // updateChecking flag.
        UpdateChecker checker = new UpdateChecker(this);
        checker.start();
    }

    private void startAutoRefresh() {
        // Each refresh gets a new thread; both callers check refreshing first.
        RefreshThread refresher = new RefreshThread(this);
        refresher.start();
    }

    static boolean isRunningOnRim() {
        return runningOnRim;
    }

    /**
     * These static helpers take the instance explicitly and give other classes such as
     * UpdateChecker read and write access to the private fields; each setter returns the value it
     * stored.
     */
    static Settings setSettings(Currex c, Settings settings) {
        c.settings = settings;
        return settings;
    }

    static Currex getSelf(Currex c) {
        return c.self;
    }

    static Command[] getCommands(Currex c) {
        return c.commands;
    }

    static Command setExitCommand(Currex c, Command exitCommand) {
        c.exitCommand = exitCommand;
        return exitCommand;
    }

    static Command setApplyCommand(Currex c, Command applyCommand) {
        c.applyCommand = applyCommand;
        return applyCommand;
    }

    static Command setRefreshCommand(Currex c, Command refreshCommand) {
        c.refreshCommand = refreshCommand;
        return refreshCommand;
    }

    static Command setCheckUpdateCommand(Currex c, Command checkUpdateCommand) {
        c.checkUpdateCommand = checkUpdateCommand;
        return checkUpdateCommand;
    }

    static Command setTaxCommand(Currex c, Command taxCommand) {
        c.taxCommand = taxCommand;
        return taxCommand;
    }

    static Command setRowsCommand(Currex c, Command rowsCommand) {
        c.rowsCommand = rowsCommand;
        return rowsCommand;
    }

    static Command setAutorefreshCommand(Currex c, Command autorefreshCommand) {
        c.autorefreshCommand = autorefreshCommand;
        return autorefreshCommand;
    }

    /**
     * Returns the command unchanged without storing it.
     */
    static Command passCommand(Currex c, Command command) {
        return command;
    }

    static Command setVariantsCommand(Currex c, Command variantsCommand) {
        c.variantsCommand = variantsCommand;
        return variantsCommand;
    }

    static Command setAboutCommand(Currex c, Command aboutCommand) {
        c.aboutCommand = aboutCommand;
        return aboutCommand;
    }

    static Command setHelpCommand(Currex c, Command helpCommand) {
        c.helpCommand = helpCommand;
        return helpCommand;
    }

    static RateCanvas setMainScreen(Currex c, RateCanvas mainScreen) {
        c.mainScreen = mainScreen;
        return mainScreen;
    }

    static Command getExitCommand(Currex c) {
        return c.exitCommand;
    }

    static RateCanvas getMainScreen(Currex c) {
        return c.mainScreen;
    }

    static Command getRefreshCommand(Currex c) {
        return c.refreshCommand;
    }

    static Command getApplyCommand(Currex c) {
        return c.applyCommand;
    }

    static Command getTaxCommand(Currex c) {
        return c.taxCommand;
    }

    static Command getCheckUpdateCommand(Currex c) {
        return c.checkUpdateCommand;
    }

    static Command getAboutCommand(Currex c) {
        return c.aboutCommand;
    }

    static Command getAutorefreshCommand(Currex c) {
        return c.autorefreshCommand;
    }

    static Command getRowsCommand(Currex c) {
        return c.rowsCommand;
    }

    static Command getVariantsCommand(Currex c) {
        return c.variantsCommand;
    }

    static Command getHelpCommand(Currex c) {
        return c.helpCommand;
    }

    static Display getDisplay(Currex c) {
        return c.display;
    }

    static Thread getSplashThread(Currex c) {
        return c.splashThread;
    }

    /**
     * Lets other classes return to the main screen, which resets screenState to 0 and resumes the
     * canvas.
     */
    static void redrawMainScreen(Currex c) {
        c.showMainScreen();
    }

    /**
     * Setting false lets the next startApp run its startup again.
     */
    static boolean resetStarted(Currex c, boolean started) {
        c.started = started;
        return started;
    }

    static boolean isUpdateChecking(Currex c) {
        return c.updateChecking;
    }

    static boolean setUpdateChecking(Currex c, boolean updateChecking) {
        c.updateChecking = updateChecking;
        return updateChecking;
    }

    static boolean isDestroyed(Currex c) {
        return c.destroyed;
    }

    static Updater getUpdater(Currex c) {
        return c.updater;
    }

    static Command setSelectCommand(Currex c, Command selectCommand) {
        c.selectCommand = selectCommand;
        return selectCommand;
    }

    static Command setBackCommand(Currex c, Command backCommand) {
        c.backCommand = backCommand;
        return backCommand;
    }

    static Form setCurrentForm(Currex c, Form currentForm) {
        c.currentForm = currentForm;
        return currentForm;
    }

    static Form getCurrentForm(Currex c) {
        return c.currentForm;
    }

    static int setScreenState(Currex c, int screenState) {
        c.screenState = screenState;
        return screenState;
    }

    static Command getSelectCommand(Currex c) {
        return c.selectCommand;
    }

    static Command getBackCommand(Currex c) {
        return c.backCommand;
    }
}
