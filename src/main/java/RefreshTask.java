import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	/** Canvas to drive. */
	private RateCanvas that;
	
		/** Setup task given a canvas to drive. */
		public RefreshTask(RateCanvas that) {
			this.that = that;
	}
	
		public final void run () {
			that.repeatHeldKey();
		}
	}
