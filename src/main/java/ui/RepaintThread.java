/*
 * Runs one shared background thread that merges repaint requests into one. requestRepaint sets a
 * deadline about 145 ms ahead and sets the latch. After waiting on the latch, the thread sleeps in
 * 20 ms steps until the deadline has passed and no key is held, then resets the latch and repaints
 * the canvas once. obtain creates the thread on first use; later calls only swap its screen and
 * key repeater.
 */
package ui;

import javax.microedition.lcdui.Canvas;

import phone.BaseCanvas;

import util.BooleanLatch;

public final class RepaintThread
        extends Thread {

    /**
     * Returns the shared thread, rebinding it to the given screen and key repeater.
     */
    public static RepaintThread obtain(BaseCanvas screen, KeyRepeater controller) {
        if (singleton == null) {
            singleton = new RepaintThread(screen, controller);
        } else {
            singleton.screen = screen;
            singleton.owner = controller;
        }
        return singleton;
    }

    private RepaintThread(BaseCanvas screen, KeyRepeater controller) {
        waiter = new BooleanLatch(false);
        running = true;
        this.screen = screen;
        owner = controller;
        start();
    }

    public final void run() {
        while (running) {
            try {
                waiter.waitUntilTrue(0L);
                for (; System.currentTimeMillis() < wakeTime
                        || owner != null && owner.isKeyHeld();) {
                    Thread.sleep(20L);
                }
                waiter.setValue(false);
                ((Canvas) screen).repaint();
            } catch (InterruptedException _ex) {
            }
        }
    }

    public final void requestRepaint() {
        // Each call pushes the deadline further out, so a burst of calls ends in a single repaint.
        wakeTime = System.currentTimeMillis() + 120L + 25L;
        waiter.setValue(true);
    }

    protected BaseCanvas screen;

    protected KeyRepeater owner;

    private volatile long wakeTime;

    private BooleanLatch waiter;

    private volatile boolean running;

    private static RepaintThread singleton;

}
