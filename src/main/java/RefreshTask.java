import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	/** Canvas to drive. */
	private RateCanvas canvas;
	
		/** Setup task given a canvas to drive. */
		public RefreshTask(RateCanvas canvas) {
			this.canvas = canvas;
	}
	
		/**
		 * Forwards each timer tick to the canvas's repeatHeldKey.
		 */
		public final void run () {
			canvas.repeatHeldKey();
		}
	}
