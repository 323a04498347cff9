package cydarex.jrun.sql;

class PoolMonitor extends Thread {

    private final PooledDataSource pool;
    private final long count;

    PoolMonitor(PooledDataSource pool) {
        this.pool = pool;
        // Number of one-second polls between cleanups: an interval of 60000 ms gives 60.
        this.count = pool.interval/POLL;
    }

    public void run() {
        long i = 1;

        try {
            while (true) {
                Thread.sleep(POLL);

                // stop updating the timestamp when the data source is done
                //
                if (pool.isDone()) return;

                // Pool timestamps come from this coarse clock, so idle times are measured to about
                // one second.
                pool.setTime(System.currentTimeMillis());
                
                if (i == count) {
                    pool.cleanup();
                    i = 1;
                }
                else {
                    i++;
                }
            }
        }
        catch (InterruptedException excep) {}
    }

    // The interval between checking to see
    // if the current time needs to be updated.
    //
    private final long POLL = 1000L;
}
