/*
 * Repeats a held key by calling the canvas's handleKey from one background thread. After
 * startRepeat, the thread waits 550 ms, then fires the key about every 340 ms until the key is
 * cleared. A single process-wide instance holds the canvas reference, and the latch wakes the idle
 * thread.
 */
package ui;

import phone.BaseCanvas;

import util.BooleanLatch;

public final class KeyRepeater {
    protected BaseCanvas screen;
    private volatile int repeatedKey;
    private BooleanLatch signal;
    private volatile boolean stopped;
    private static KeyRepeater instance;

    public static synchronized KeyRepeater getInstance(BaseCanvas crs) {
        if (crs == null) {
            // A null canvas only looks up the instance, which may still be null. A non-null canvas
            // creates the instance or rebinds the existing one to that canvas.
            return instance;
        }
        if (instance == null) {
            instance = new KeyRepeater(crs);
        } else {
            instance.screen = crs;
        }
        return instance;
    }

    private KeyRepeater(BaseCanvas crs) {
        this.repeatedKey = 0;
        this.screen = crs;
        this.repeatedKey = 0;
        this.signal = new BooleanLatch(false);
        this.stopped = false;
        Thread thread = new Thread(new Runnable(){

            public final void run() {
                KeyRepeater.this.repeatLoop();
            }
        });
        thread.start();
    }

    public final boolean isKeyHeld() {
        return this.signal.getValue();
    }

    public final void startRepeat(int keyCode) {
        // The key is stored before the latch is set, so the woken thread finds it non-zero.
        this.repeatedKey = keyCode;
        this.signal.setValue(true);
    }

    public final void stopRepeat(int keyCode) {
        // The release of a key other than the one repeating is ignored, so releasing an earlier
        // key does not stop a newer one.
        if (this.repeatedKey == keyCode) {
            this.signal.setValue(false);
            this.repeatedKey = 0;
        }
    }

    public final void stopRepeat() {
        this.signal.setValue(false);
        this.repeatedKey = 0;
    }

    private void repeatLoop() {
        while (!this.stopped) {
            try {
                this.signal.waitUntilTrue(0L);
                // initial delay before the key starts repeating
                for (int t = 0; t < 550 && this.repeatedKey != 0; t += 15) {
                    Thread.sleep(15L);
                }
                // If another key is started while this loop runs, repeating switches to that key
                // without a new initial delay.
                while (this.repeatedKey != 0) {
                    this.screen.handleKey(this.repeatedKey);
                    // wait for the repeat interval unless the key is released
                    long start = System.currentTimeMillis();
                    while (System.currentTimeMillis() - start < 340L) {
                        Thread.sleep(15L);
                        if (this.repeatedKey == 0) {
                            break;
                        }
                    }
                }
            }
            catch (InterruptedException ex) {
            }
        }
    }
}
