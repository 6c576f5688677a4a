import javax.microedition.lcdui.Command;

final class StartupThread extends Thread {
		private final Currex p;

		StartupThread(final Currex p) {
			this.p = p;
		}
		
		public final void run() {
			if (!p.isRunningOnRim())
				Thread.yield();
	
			p.setSettings(new Settings());
	
			p.clock = new RateTable(p.getSelf());
			
			p.getCommands()[0] = p.setExitCommand(new javax.microedition.lcdui.Command("Exit", Command.EXIT, 1));
			p.getCommands()[1] = p.setApplyCommand(new javax.microedition.lcdui.Command("Tax", Command.SCREEN, 2));
			p.getCommands()[2] = p.setRefreshCommand(new javax.microedition.lcdui.Command("Refresh", Command.SCREEN, 3));
			p.getCommands()[3] = p.setCheckUpdateCommand(new javax.microedition.lcdui.Command("Update", Command.SCREEN, 4));
			p.getCommands()[4] = p.setTaxCommand(new javax.microedition.lcdui.Command("Tax setup", Command.SCREEN, 5));
			p.getCommands()[9] = p.setRowsCommand(new javax.microedition.lcdui.Command("Rows", Command.SCREEN, 6));
			p.getCommands()[5] = p.setAutorefreshCommand(new javax.microedition.lcdui.Command("Autorefresh", Command.SCREEN, 7));
			p.getCommands()[6] = p.passCommand(new javax.microedition.lcdui.Command("Font", Command.SCREEN, 8));
			p.getCommands()[7] = p.setVariantsCommand(new javax.microedition.lcdui.Command("Variant", Command.SCREEN, 9));
			p.getCommands()[8] = p.setAboutCommand(new javax.microedition.lcdui.Command("About", Command.SCREEN, 10));
			p.getCommands()[10] = p.setHelpCommand(new javax.microedition.lcdui.Command("Help", Command.SCREEN, 11));
			
			p.setMainScreen(new RateCanvas(p.getSelf()));
			p.getMainScreen().addCommand(p.getExitCommand());
			p.getMainScreen().addCommand(p.getRefreshCommand());
			p.getMainScreen().addCommand(p.getApplyCommand());
			p.getMainScreen().addCommand(p.getTaxCommand());
			p.getMainScreen().addCommand(p.getCheckUpdateCommand());
			p.getMainScreen().addCommand(p.getAboutCommand());
			p.getMainScreen().addCommand(p.getAutorefreshCommand());
			p.getMainScreen().addCommand(p.getRowsCommand());
			p.getMainScreen().addCommand(p.getVariantsCommand());
			p.getMainScreen().addCommand(p.getHelpCommand());
			p.getMainScreen().setCommandListener(p.getSelf());
			if (!p.isRunningOnRim()) {
				synchronized(p.getDisplay()) {
					p.getDisplay().notify();
				}
				try { p.getCheckerThread().join(); } catch (InterruptedException e) {}
			}
			p.getMainScreen().sizeChanged(p.getDisplay());
			p.refreshIfDue();
			p.redrawMainScreen();
			p.ready = true;	//XXX No sync.
			p.resetStarted(false);
		}
	}
