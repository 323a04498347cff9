package cydarex.jrun.control;

import cydarex.jrun.util.RB;

/**
 *
 * Daemon thread that forces the VM to exit with the given return code
 * after the given number of seconds.
 *
 */
class ShutdownThread extends Thread {
    private int returnCode;
    private int time;
    
    ShutdownThread(int returnCode, int time) {
        super(new ThreadGroup("shutdown group"), "shutdown thread");
        this.returnCode = returnCode;
        this.time = time;
        // Daemon, so this thread alone does not keep the VM alive.
        this.setDaemon(true);
    }
    
    public void run() {
        try {
            // The time is in seconds: 5 sleeps 5000 ms.
            sleep(time * 1000);
            System.err.println(RB.getString(this, "ShutdownThread.ForcedShutdown"));
        } catch (InterruptedException ie) {
            // exit now if something happened
        } finally {
            // In finally, so an interrupt also exits, just sooner and without the message.
            System.exit(returnCode);
        }
    }
}
