/**
 * Performs one background rate download for p: waits on p's monitor while an update check is
 * marked, then marks one and sets the static refreshing flag, which finally resets. A successful
 * fetch pushes the selected value to the main screen; the mark is then cleared, one waiter
 * notified and the screen repainted, unless p is destroyed first.
 */
final class RefreshThread extends Thread {
		private final Currex p;

		RefreshThread(final Currex p) {
			this.p = p;
		}
		
		public final void run() {
			synchronized(Currex.getSelf(p)) {
				if (Currex.isUpdateChecking(p)) try {
					Currex.getSelf(p).wait();
				}
				catch (Exception e) {}
				Currex.setUpdateChecking(p, true);
			}
			
			try {			
				Currex.refreshing = true;
				
				if (Currex.isDestroyed(p))
					return;
				
				try { Thread.sleep(100); } catch (Exception e) { }
				
				if (Currex.isDestroyed(p))
					return;
				
				if (p.rateTable.fetchRates())
					Currex.getMainScreen(p).propagateValue(Settings.selected);
				
				if (Currex.isDestroyed(p))
					return;
				
				synchronized(Currex.getSelf(p)) {
					Currex.setUpdateChecking(p, false);
					Currex.getSelf(p).notify();
				}
				
				Currex.getMainScreen(p).repaint();
			}
			finally {
				Currex.refreshing = false;
			}
			
		}
	}
