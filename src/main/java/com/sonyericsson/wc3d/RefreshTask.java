/*
 * Timer task that calls WorldCanvas.update on each run, so a Timer drives the canvas refreshes.
 */
package com.sonyericsson.wc3d;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	private final WorldCanvas owner;

	RefreshTask(final WorldCanvas canvas) {
		this.owner = canvas;
	}

	public final void run() {
		this.owner.update();
	}
}
