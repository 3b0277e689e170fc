/*
 * Stand-in for the phone's MascotCapsule micro3d v3 renderer, so that the program runs in
 * MicroEmulator. It keeps only the members the program calls, draws nothing and reads no files.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public final void bind(Graphics graphics) {
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public final void flush() {
    }

    public final void release(Graphics graphics) {
    }
}
