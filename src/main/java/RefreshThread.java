import javax.microedition.lcdui.Canvas;

final class RefreshThread extends Thread {
		private final Currex p;

		RefreshThread(final Currex p) {
			this.p = p;
		}
		
		public final void run() {
			synchronized(p.getSelf()) {
				if (p.isUpdateChecking()) try {
					p.getSelf().wait();
				}
				catch (Exception e) {}
				p.setUpdateChecking(true);
			}
			
			try {			
				Currex.refreshing = true;
				
				if (p.isDestroyed())
					return;
				
				try { Thread.sleep(100); } catch (Exception e) { }
				
				if (p.isDestroyed())
					return;
				
				p.clock.fetchRates();
				
				if (p.isDestroyed())
					return;
				
				synchronized(p.getSelf()) {
					p.setUpdateChecking(false);
					p.getSelf().notify();
				}
				
				((Canvas)p.getMainScreen()).repaint();
			}
			finally {
				Currex.refreshing = false;
			}
			
		}
	}
