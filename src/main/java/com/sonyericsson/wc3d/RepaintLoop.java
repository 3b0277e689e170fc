package com.sonyericsson.wc3d;

/*
* advances the splash animation and repaints the canvas at a fixed delay
*/
public final class RepaintLoop
    implements Runnable
{
    private final SplashCanvas canvas;
    private int delay;
    private boolean running;

    public RepaintLoop(SplashCanvas canvas, int delay)
    {
        this.canvas = canvas;
        this.delay = delay;
        running = true;
    }

    /**
     * Takes effect after the current sleep, since the flag is checked once per tick.
     */
    public final void stop()
    {
        running = false;
    }

    public final void run()
    {
        while (running) 
            try
            {
                Thread.sleep(delay);
                // update spinner
                canvas.spinAngle += 50;
                // call the canvas to handle these changes
                canvas.repaint();
            }
            catch (InterruptedException ie)
            {
                // An interrupt does not end the loop; only stop() does.
                ie.printStackTrace();
            }
    }
}
