/*
 * Builds the application's state on a background thread in a fixed order: settings, then the rate
 * table (loaded from the record store or defaulted), then the command objects, then the main
 * canvas with its commands and Currex as listener. Off RIM it notifies a waiter on the display
 * object and joins the splash thread before the screen is sized. Only after the first due refresh
 * and redraw is ready set.
 */
import javax.microedition.lcdui.Command;

final class StartupThread extends Thread {
		private final Currex p;

		StartupThread(final Currex p) {
			this.p = p;
		}
		
		public final void run() {
			if (!p.isRunningOnRim())
				Thread.yield();
	
			Currex.setSettings(p, new Settings());
	
			p.rateTable = new RateTable(Currex.getSelf(p));
			
			// Array positions do not follow creation order: Rows goes to index 9 and Help to 10,
			// and Font, stored at 6 through passCommand, is not added to the main screen here.
			Currex.getCommands(p)[0] = Currex.setExitCommand(p, new Command("Exit", Command.EXIT, 1));
			Currex.getCommands(p)[1] = Currex.setApplyCommand(p, new Command("Tax", Command.SCREEN, 2));
			Currex.getCommands(p)[2] = Currex.setRefreshCommand(p, new Command("Refresh", Command.SCREEN, 3));
			Currex.getCommands(p)[3] = Currex.setCheckUpdateCommand(p, new Command("Update", Command.SCREEN, 4));
			Currex.getCommands(p)[4] = Currex.setTaxCommand(p, new Command("Tax setup", Command.SCREEN, 5));
			Currex.getCommands(p)[9] = Currex.setRowsCommand(p, new Command("Rows", Command.SCREEN, 6));
			Currex.getCommands(p)[5] = Currex.setAutorefreshCommand(p, new Command("Autorefresh", Command.SCREEN, 7));
			Currex.getCommands(p)[6] = Currex.passCommand(p, new Command("Font", Command.SCREEN, 8));
			Currex.getCommands(p)[7] = Currex.setVariantsCommand(p, new Command("Variant", Command.SCREEN, 9));
			Currex.getCommands(p)[8] = Currex.setAboutCommand(p, new Command("About", Command.SCREEN, 10));
			Currex.getCommands(p)[10] = Currex.setHelpCommand(p, new Command("Help", Command.SCREEN, 11));
			
			Currex.setMainScreen(p, new RateCanvas(Currex.getSelf(p)));
			Currex.getMainScreen(p).addCommand(Currex.getExitCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getRefreshCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getApplyCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getTaxCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getCheckUpdateCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getAboutCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getAutorefreshCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getRowsCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getVariantsCommand(p));
			Currex.getMainScreen(p).addCommand(Currex.getHelpCommand(p));
			Currex.getMainScreen(p).setCommandListener(Currex.getSelf(p));
			if (!p.isRunningOnRim()) {
				synchronized(Currex.getDisplay(p)) {
					Currex.getDisplay(p).notify();
				}
				try { Currex.getSplashThread(p).join(); } catch (InterruptedException e) {}
			}
			// Off RIM this runs only after the splash thread has ended.
			Currex.getMainScreen(p).sizeChanged(Currex.getDisplay(p));
			p.refreshIfDue();
			Currex.redrawMainScreen(p);
			p.ready = true;	//XXX No sync.
			Currex.resetStarted(p, false);
		}
	}
