package com.ellefen.jdbc.sljcinstaller;

/**
 * Runs construct() on a thread of its own, so the wizard's window stays responsive while the
 * work goes on.
 */
public abstract class SwingWorker {

    private Object value;

    private Thread thread;

    //Does the work; runs on the worker's thread.
    public abstract Object construct();

    //Starts the worker's thread.
    public void start() {
        thread = new Thread(new Runnable() {
            public void run() {
                value = construct();
            }
        });
        thread.start();
    }
}
