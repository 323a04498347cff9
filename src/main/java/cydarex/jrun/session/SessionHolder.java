package cydarex.jrun.session;

/**
 * Holds one session for the session service: the session itself while it is in memory, or only
 * its id while it is swapped out to the storage provider, in which case getSession() reads it
 * back. The holder also times the session out: it schedules itself on the service's scheduler
 * and invalidates the session once it has been idle longer than its maximum inactive interval.
 */
class SessionHolder implements Runnable
{
    /** The session is in memory. */
    static final int IN_MEMORY = 1;
    /** The session is in storage only; the holder keeps no reference to it. */
    static final int SWAPPED = 2;
    /** The session has been invalidated. */
    static final int INVALID = 3;
    /** The holder has been dropped by the service. */
    static final int REMOVED = 4;

    private JRunSessionService context;
    private String id;
    private JRunSession session;
    /**
     * lruID stays -1 until the service registers the holder in its LRU table.
     */
    private int state = IN_MEMORY;
    private int lruID = -1;
    private long lastAccess;
    private long inactiveMs;
    // time of the pending expiry check, 0 when none is pending
    private long scheduledAt;

    /**
     * Create a holder with a new session.
     *
     * @param context the session service
     * @param id the session id
     */
    SessionHolder(JRunSessionService context, String id)
    {
        this.context = context;
        this.id = id;
        session = new JRunSession(context, id, this);
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Create a holder for a session read back from storage.
     *
     * @param context the session service
     * @param restored the session
     */
    SessionHolder(JRunSessionService context, JRunSession restored)
    {
        this.context = context;
        this.id = restored.getId();
        session = restored;
        // a session never accessed has a last access time of 0
        lastAccess = Math.max(restored.getLastAccessedTime(), restored.getCreationTime());
    }

    /**
     * Return the session, reading it back from storage if it was swapped out.
     *
     * @return the session, or null if it is gone
     */
    JRunSession getSession()
    {
        JRunSession s;
        boolean lost = false;
        synchronized (this)
        {
            // Only a swapped session is read back. In any other state the current reference is
            // returned, which is null once the holder is invalid or removed.
            if (state == SWAPPED)
            {
                // retrieve also registers the LRU id, the access time and the timeout,
                // and drops the stored copy
                s = context.retrieve(this, id);
                if (s != null)
                {
                    session = s;
                    state = IN_MEMORY;
                    // The session went off the in-memory count when it was swapped, so it goes
                    // back on.
                    context.updateInMemoryCount(1);
                }
                else
                {
                    state = REMOVED;
                    lost = true;
                }
            }
            s = session;
        }

        // This is handled after the holder's lock is released, so invalidateSession runs without
        // it.
        if (lost)
        {
            // The stored copy cannot be read: drop the holder. The session was already off the
            // in-memory count, which invalidateSession decrements once more.
            context.invalidateSession(id);
            context.updateInMemoryCount(1);
            return null;
        }

        // touched outside the holder's lock: the swapper locks the holders table first
        if (s != null)
        {
            context.setMostRecentlyUsed(lruID);
        }
        return s;
    }

    /**
     * Return the session id.
     */
    String getSessionID()
    {
        return id;
    }

    void setLRUID(int lruID)
    {
        this.lruID = lruID;
    }

    int getLRUID()
    {
        return lruID;
    }

    /**
     * Set the state. Any state other than IN_MEMORY releases the session.
     *
     * @param state IN_MEMORY, SWAPPED, INVALID or REMOVED
     */
    synchronized void setState(int state)
    {
        this.state = state;
        // Dropping the reference lets a swapped-out session be collected; getSession reads it back
        // when needed.
        if (state != IN_MEMORY)
        {
            session = null;
        }
    }

    synchronized boolean isInMemory()
    {
        return state == IN_MEMORY;
    }

    synchronized boolean isSwapped()
    {
        return state == SWAPPED;
    }

    /**
     * This does not reschedule. The pending check sees the newer time when it runs and schedules
     * again.
     */
    synchronized void setLastAccessTime(long time)
    {
        lastAccess = time;
    }

    /**
     * Set the inactive interval and make sure an expiry check is scheduled for it.
     *
     * @param inactiveMs the interval in milliseconds; 0 or less means the session never expires
     */
    synchronized void reschedule(long inactiveMs)
    {
        // The interval is stored even when it is 0 or less, so run and scheduleCheck stop
        // scheduling.
        this.inactiveMs = inactiveMs;
        scheduleCheck();
    }

    /**
     * Called after the session has been invalidated and unbound.
     */
    synchronized void invalidate()
    {
        if (state == SWAPPED)
        {
            // invalidated through an old reference: drop the stored copy, and undo the
            // in-memory decrement the session was already off
            context.remove(id, true);
            context.updateInMemoryCount(1);
        }
        // INVALID makes run and scheduleCheck return at once, so entries still pending do nothing
        // when they fire.
        state = INVALID;
        session = null;
    }

    /**
     * Expiry check, run by the scheduler. The scheduler cannot cancel entries, so each run checks
     * the session's idle time again.
     */
    public void run()
    {
        synchronized (this)
        {
            long now = System.currentTimeMillis();
            // A stale entry that fires before the pending time leaves scheduledAt set, so
            // scheduleCheck does not add a duplicate.
            if (scheduledAt <= now)
            {
                scheduledAt = 0;
            }
            if (state == INVALID || state == REMOVED || inactiveMs <= 0)
            {
                return;
            }
            // For example, with last access at 10,000 ms and an interval of 1,800,000 ms, a run at
            // 1,000,000 reschedules for 1,810,000.
            if (lastAccess + inactiveMs > now)
            {
                // accessed since: check again later
                scheduleCheck();
                return;
            }
        }

        // Invalidation is done outside the lock. getSession reads a swapped session back so it can
        // be invalidated and unbound.
        JRunSession s = getSession();
        if (s != null)
        {
            try
            {
                s.invalidate();
            }
            catch (IllegalStateException e)
            {
                // already invalidated
            }
        }
    }

    /**
     * Schedule an expiry check at the end of the idle interval, unless an earlier one is pending.
     */
    private void scheduleCheck()
    {
        if (inactiveMs <= 0 || state == INVALID || state == REMOVED)
        {
            return;
        }
        long due = lastAccess + inactiveMs;
        // For example, with a check pending at 5,000 and due 8,000, nothing is added, as the run
        // at 5,000 schedules 8,000 itself.
        if (scheduledAt == 0 || due < scheduledAt)
        {
            scheduledAt = due;
            context.getScheduler().schedule(this, due);
        }
    }
}
