package cydarex.jrun.session;

import cydarex.jrun.NameSpace;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.util.RB;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * Implementation of HttpSession interface.
 * 
 *
 */
public class JRunSession extends Hashtable
    implements HttpSession, Serializable, NameSpace
{
    /**
     * Hashtable already serializes the bound attributes. The context and holder fields are
     * transient and must be restored through setContext and setHolder after deserialization.
     */
    private boolean sessionValid;
    private String id;
    private long lastAccessTime;
    private long creationTime;
    private long inactiveMs;   // inactive interval in Milliseconds

    private transient JRunSessionService context;
    private transient SessionHolder holder;

    public JRunSession(JRunSessionService context, String id, SessionHolder holder)
    {
        this.id = id;
        this.context = context;
        this.holder = holder;
        creationTime = WorkerThread.currentTimeMillis();
        // A last-access time of zero means the session is new; isNew depends on this.
        lastAccessTime = 0;
        sessionValid = true;
    }

    // called after deserialization
    protected void setContext(JRunSessionService context)
    {
        this.context = context;
    }

    // called after deserialization
    protected void setHolder(SessionHolder holder)
    {
        this.holder = holder;
    }

    /**
     * Returns the time when this session was created, measured
     * in milliseconds since midnight January 1, 1970 GMT.
     * @exception IllegalStateException if the session
     * is already invalidated
     */
    public long getCreationTime() throws IllegalStateException
    {
        checkSessionValidity();
        return creationTime;
    }


    /**
     * Returns the maximum time interval, in seconds, that
     * the servlet container will keep the session open between
     * client accesses. The maximum time interval can
     * be set with the setMaxInactiveInterval method.
     * @return an integer specifying the number
     * of seconds this session remains open between
     * client requests
     * @see setMaxInactiveInterval
     */
    public int getMaxInactiveInterval()
    {
        checkSessionValidity();
        // The cast applies to inactiveMs before the division, so intervals beyond the int range of
        // milliseconds wrap. Example: 1800000 ms returns 1800.
        return (int)inactiveMs/1000;
    }


    /**
     * Specifies the time, in seconds, between client requests before the servlet
     * container will invalidate this session.
     *
     * @param interval An integer specifying the number
     * of seconds
     * @see                     getMaxInactiveInterval
     */
    public void setMaxInactiveInterval(int interval)
    {
        checkSessionValidity();
        // The multiplication is done in int and overflows for intervals above about 2147483
        // seconds, which is roughly 24.8 days.
        inactiveMs = interval * 1000;
        // The holder is told the new timeout in milliseconds, presumably so it can reschedule the
        // session's expiry.
        holder.reschedule(inactiveMs);
    }


    /**
     * Returns a string containing the unique identifier assigned
     * to this session.
     * @return             a string specifying the identifier
     * assigned to this session
     * @exception IllegalStateException if the session
     * is already invalidated
     */
    public String getId()
    {
        checkSessionValidity();
        return id;
    }

    /**
     * Returns the last time the client sent a request associated with
     * this session, as the number of milliseconds since midnight
     * January 1, 1970 GMT. Actions that your application takes,
     * such as getting or setting a value associated with the session,
     * do not affect the access time.
     * @exception IllegalStateException if the session
     * is already invalidated
     */
    public synchronized long getLastAccessedTime()
        throws IllegalStateException
    {
        checkSessionValidity();
        return lastAccessTime;
    }


    /**
     * Returns the session context.  Used if a servlet wants to obtain
     * a reference to all of the session IDs currently stored by the server
     * @return             a reference to the session context
     * @exception IllegalStateException if the session
     * is already invalidated
     * @see HttpSessionContext
     */
    public HttpSessionContext getSessionContext()
    {
        checkSessionValidity();
        return context;
    }


    /**
     * Returns the object bound with the specified name in this session,
     * or <code>null</code> if no object is bound under the name.
     *
     * @param name             a string specifying the name of the object
     * @return             the object with the specified name
     * @exception IllegalStateException if the session
     * is already invalidated
     * @see HttpSessionBindingListener
     */
    public Object getValue(String name) throws IllegalStateException
    {
        checkSessionValidity();
        return get(name);
    }


    /**
     * Returns the object bound with the specified name in this session, or
     * <code>null</code> if no object is bound under the name.
     *
     * @param name a string specifying the name of the object
     * @return                     the object with the specified
     * name or <code>null</code> if no such object is bound to the session
     * @exception                      IllegalStateException if the session is no
     * longer active
     * @see                  setAttribute
     */
    synchronized public Object getAttribute(String name)
        throws IllegalStateException
    {
        checkSessionValidity();
        return get(name);
    }


    /**
     * Returns an array containing the names of all the
     * objects bound to this session.
     *
     * @return             an array of strings specifying the
     * names of all the objects bound to
     * this session
     * @exception IllegalStateException if the session
     * is already invalidated
     * @see HttpSessionBindingListener
     */
    public String[] getValueNames() throws IllegalStateException
    {
        checkSessionValidity();
        int n = 0;
        String names[] = new String[size()];
        for (Enumeration e = keys() ; e.hasMoreElements() ;) {
            names[n++] = new String((String)e.nextElement());
        }
        return names;
    }

    /**
     * Returns the names of objects bound to the session.
     *
     * @return                        an enumeration of the
     * names of all the objects bound to
     * this session
     *
     * @exception                     IllegalStateException if the session is no
     * longer active
     */
    public Enumeration getAttributeNames()
        throws IllegalStateException
    {
        checkSessionValidity();
        return keys();
    }


    /**
     * Invalidates this session and unbinds all objects bound to it.
     *
     * @exception IllegalStateException if the session
     * is already invalidated
     * @see HttpSessionBindingListener
     */
    public void invalidate() throws IllegalStateException
    {
        checkSessionValidity();

        // The session is removed from the service before its attributes are unbound. Listeners
        // therefore run while sessionValid is still true and can still read the session.
        context.invalidateSession(id);

        synchronized(this)
        {
            Enumeration e = keys();

            // Hashtable key enumerations are not fail-fast, so removing entries while iterating
            // does not throw.
            while (e.hasMoreElements())
                removeAttribute((String) e.nextElement());
        }

        // Validity is cleared only after unbinding, because removeAttribute would otherwise throw
        // IllegalStateException.
        sessionValid = false;

        // The holder can be null, for example after deserialization but before setHolder has been
        // called.
        if (holder != null)
            holder.invalidate();
    }


    /**
     * Returns true if the session has not been accessed yet.
     *
     * @return             a boolean specifying whether the session is new
     * @exception IllegalStateException if the session
     * is already invalidated
     */
    synchronized public boolean isNew() throws IllegalStateException
    {
        checkSessionValidity();
        return lastAccessTime == 0;
    }


    /**
     * Binds an object to this session. The name specified is used as a
     * reference to the object.
     *
     * @param name a string specifying the name by which you refer to the object
     * @param obj  object to be bound
     * @exception IllegalStateException if the session
     * is already invalidated
     * @see HttpSessionBindingListener
     */
    public void putValue(String name, Object obj)
        throws IllegalStateException
    {
        checkSessionValidity();
        setAttribute(name, obj);
    }


    /**
     * Binds an object to this session, using the name specified.
     * If an object of the same name is already bound to the session,
     * the object is replaced.
     *
     * <p> After this method executes, and if the new object
     * implements <code>HttpSessionBindingListener</code>, its
     * <code>HttpSessionBindingListener.valueBound</code> method is called.
     *
     * <p> If an object was already bound to this session of this name
     * that implements <code>HttpSessionBindingListener</code>,
     * its <code>HttpSessionBindingListener.valueUnbound</code> method
     * is called.
     *
     * @param name                        the name to which the object is bound;
     * cannot be null
     * @param value                       the object to be bound; cannot be null
     * @exception                     IllegalStateException if the session is no
     * longer active
     * @see                  getAttribute
     * @see                  HttpSessionBindingListener
     */
    synchronized public void setAttribute(String name, Object value)
        throws IllegalStateException
    {
        checkSessionValidity();

         // Replacing a value with the same object still fires valueUnbound on it, then valueBound.
         Object old = put(name, value);

         if ((old != null) && (old instanceof HttpSessionBindingListener))
                 ((HttpSessionBindingListener) old).valueUnbound(
                         new HttpSessionBindingEvent(this, name));

         if(value instanceof HttpSessionBindingListener)
             ((HttpSessionBindingListener)value).valueBound(
                 new HttpSessionBindingEvent(this, name));
    }


    /**
     * Removes the object bound with the specified name from
     * this session.
     *
     * @param name             the name of the object to remove from this session
     * @exception IllegalStateException if the session
     * is already invalidated
     * @see HttpSessionBindingListener
     */
    public void removeValue(String name) throws IllegalStateException
    {
        checkSessionValidity();
        removeAttribute(name);
    }


    /**
     * Removes the object bound with the specified name from
     * this session.
     *
     * <p> After this method executes, and if the object
     * implements <code>HttpSessionBindingListener</code>, its
     * <code>HttpSessionBindingListener.valueUnbound</code> method is called.
     *
     * <p> If the session does not have an object bound with the specified name, this
     * method does nothing.
     *
     * @param name                        the name of the object to remove from
     * this session
     *@exception                     IllegalStateException if the session is no
     * longer active
     * @see                  getAttribute
     * @see                  HttpSessionBindingListener
     */
    synchronized public void removeAttribute(String name)
        throws IllegalStateException
    {
        checkSessionValidity();
        // Hashtable.remove throws NullPointerException on a null name.
        Object o = remove(name);

        if((o != null) && (o instanceof HttpSessionBindingListener))
                 ((HttpSessionBindingListener)o).valueUnbound(
                         new HttpSessionBindingEvent(this, name));
    }

    /**
     * Fires valueBound for every attribute without changing the map.
     */
    protected synchronized void bindAll()
    {
        Enumeration e = keys();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            Object value = get(key);

            if ((value != null) && (value instanceof HttpSessionBindingListener))
                ((HttpSessionBindingListener) value).valueBound(
                    new HttpSessionBindingEvent(this, key));
            }
    }

    /**
     * Fires valueUnbound for every attribute but keeps the values in the map, unlike invalidate.
     */
    protected synchronized void unbindAll()
    {
        Enumeration e = keys();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            Object value = get(key);

            if ((value != null) && (value instanceof HttpSessionBindingListener))
                ((HttpSessionBindingListener) value).valueUnbound(
                    new HttpSessionBindingEvent(this, key));
        }
    }

    protected synchronized void updateLastAccessTime()
    {
        lastAccessTime = WorkerThread.currentTimeMillis();
        // The access time is mirrored into the holder, which may outlive this object, for example
        // while the session is stored.
        holder.setLastAccessTime(lastAccessTime);
    }

    private void checkSessionValidity() throws IllegalStateException
    {
        if (!sessionValid)
           throw new IllegalStateException(RB.getString(this,"JRunSession.Invalid"));
    }

    /**
     * Returns a string containing the unique identifier assigned
     * to this session followed by its bound values.
     *
     */
    public String toString()
    {
        return "ID=" + id + " " + super.toString();
    }

    // -------------------- NameSpace implementation

    public Object resolveName(String name)
    {
        return get(name);
    }

    public void bindName(String name, Object value)
    {
        put(name, value);
    }

    public void unbindName(String name)
    {
        remove(name);
    }

    public int getNameCount()
    {
        return size();
    }

    public Enumeration getNames()
    {
        return keys();
    }

    public boolean containsName(String name)
    {
        // A null value cannot be stored in a Hashtable, so a null result means the name is absent.
        return get(name) != null;
    }
}
