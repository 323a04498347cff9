package cydarex.jrun.session;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.NameSpace;
import cydarex.jrun.RequestEventListener;
import cydarex.jrun.Scheduler;
import cydarex.jrun.Service;
import cydarex.jrun.ServletService;
import cydarex.jrun.SessionManager;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.servlet.ForwardRequest;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session manager that keeps one SessionHolder per session id in holders. It can optionally
 * persist sessions across restarts and swap sessions out to a SessionStorage provider. For LRU
 * swapping it schedules itself on the Scheduler, and each run() reschedules the next pass.
 */
public class JRunSessionService
  extends ServletService
  implements SessionManager, NameSpace, Runnable, RequestEventListener
{
  /* methods *******************************************************************/

  /**
   * Return an informative description of this service.
   *
   * @return informative description of this service
   */
  public String getServletInfo()
  {
    return RB.getString( this, "JRunSessionService.ServletInfo" );
  }

  /**
   * Initialize this service.
   *
   * @exception ServletException servlet initialization exception
   */
  public void init()
    throws ServletException
  {
    OrderedProperties props = new OrderedProperties();

    Enumeration en = getInitParameterNames();
    while ( en.hasMoreElements() )
    {
      String key = (String)en.nextElement();
      props.put( key, getInitParameter( key ) );
    }

    persistence = getSessionPersistence();
    sessionUseCookies = getSessionCookieUse();
    if ( sessionUseCookies == false )
    {
      getLogger().logInfo(RB.getString(this, "JRunSessionService.SessionCookiesDisabled"));
    }
    sessionCookieName = getInitParameter("cookie.name");
    if (sessionCookieName == null)
    {
      sessionCookieName = "jrunsessionid";
    }
    sessionCookieDomain = getInitParameter("cookie.domain");
    sessionCookieComment = getInitParameter("cookie.comment");
    if (sessionCookieComment == null)
    {
      sessionCookieComment = RB.getString(this, "JRunSessionService.CookieComment");
    }
    
    try
    {
      // A missing or non-numeric cookie.maxage makes parseInt throw, giving -1. getCookie then
      // leaves the cookie's max age unset.
      sessionCookieMaxAge  = Integer.parseInt(getInitParameter("cookie.maxage"));
    }
    catch ( Exception e )
    {
      sessionCookieMaxAge = -1;
    }
    sessionCookiePath = getInitParameter("cookie.path");
    if (sessionCookiePath == null)
    {
      sessionCookiePath = "/";
    }
    sessionCookieIsSecure = PropertiesUtil.isTrue(getInitParameter("cookie.secure"));
    classChange = getInitParameter("persistence.classchange");

    String sync = getInitParameter("persistence.synchronized");
    if (sync != null)
    {
      synchronizedSessionWrite = PropertiesUtil.isTrue(sync);
    }
  
    swapping = PropertiesUtil.isTrue(getInitParameter("swapping"));
    if ( swapping )
    {
      // A negative maxresident falls back to 1000, and 0 means write every used session at the end
      // of its request instead of keeping an LRU table. Table size example: 1000 gives 1000 + 100
      // = 1100, while 2000 gives 2200, which is capped to 2048.
      maxResident = getIntegerParameter( "maxresident", 1000 );
      if ( maxResident < 0 )
      {
        maxResident = 1000;
      }
      if ( maxResident != 0 )
      {
        // allow space in LUT for housekeeping
        //
        int size = maxResident + (maxResident / 10);
        if ( size > 2048 )
        {
          // cap the table size
          //
          size = 2048;
        }
        lruTable = new LRUTable(size);
      }
      else
      {
        immediateSwap = true;
      }
      swapInterval = getIntegerParameter( "swapinterval", 60 );
      if ( swapInterval < 0 )
      {
        swapInterval = 60;
      }
      // The configured value is in seconds and is converted to milliseconds, so the default 60
      // becomes 60000.
      swapInterval *= 1000;
    }

    // session-timeout takes precedence over invalidationtime. Both are in minutes and converted to
    // seconds, so the default 30 becomes 1800.
    invalidationTime = getIntegerParameter( "web-app.session-config.session-timeout",
                                            getIntegerParameter( "invalidationtime", 30 ) );
    invalidationTime *= 60;
    holders = new HashtableNS();

    // A scheduler is required even without swapping; init fails without one.
    scheduler = (Scheduler)findService( "jrun.Scheduler" );
    if ( scheduler == null )
    {
       throw new ServletException( RB.getString( this, "JRunSessionService.NoScheduler" ) );
    }

    // Metrics are optional. Both counters are seeded from holders, which is still empty at this
    // point.
    metrics = (MetricsManager)GlobalNameSpace.getNameSpace().resolveName( "/metrics" );
    if ( metrics != null )
    {
      metricsSessionIndex = metrics.createMetric(SESSION_COUNT);
      metrics.updateMetric(metricsSessionIndex, holders.size());

      metricsSessionIMIndex = metrics.createMetric(SESSION_IM_COUNT );
      metrics.updateMetric(metricsSessionIMIndex, holders.size());
    }
    // Swap passes run only when an LRU table exists, that is with swapping on and maxresident
    // above 0.
    if ( lruTable != null )
    {
      // schedule the next swap run
      //
      scheduler.schedule( this, System.currentTimeMillis() + swapInterval );
    }

    // Both persistence and swapping, including immediate swapping, need a storage provider.
    if ( persistence || swapping )
    {
      final String PERSIST_PROXY_KEY = "persistence.service";

      // load the store provider
      //
      String storageName = getInitParameter( PERSIST_PROXY_KEY );
      if ( storageName == null )
      {
        throw new ServletException( RB.getString( this, "JRunSessionService.NoPersistenceService", PERSIST_PROXY_KEY ) );
      }

      // get a property map containing the options for the provider and pass to provider
      //
      props = PropertiesUtil.getChildren( props, "persistence." + storageName );

      // Provider options are the children of "persistence.<service name>", so
      // "persistence.<name>.class" is read here as "class".
      String providerClassName = props.getProperty( "class" );
      if ( providerClassName == null )
      {
        throw new ServletException( RB.getString( this, "JRunSessionService.NoPersistenceClass" ) );
      }

      try
      {
        getLogger().logInfo( RB.getString( this, "JRunSessionService.Loading", storageName ) );
        Class clazz = Class.forName( providerClassName );
        this.storageProvider = (SessionStorage)clazz.newInstance();
        this.storageProvider.init( props );

        // Providers that are also Services receive this service as their context after
        // init(props).
        if (storageProvider instanceof Service)
        {
          ((Service)storageProvider).init(this);
        }
      }
      catch ( Exception e )
      {
        // Any failure to load or initialise the provider fails the whole service init.
        getLogger().logError( e.getMessage(), e );
        throw new ServletException( e );
      }
    }

    registerService( this );
  }

  /**
   * Destroy this service.
   */
  public void destroy()
  {
    // With persistence, sessions are written out and the table is cleared; otherwise every session
    // is unbound. The provider is destroyed afterwards because saveSessionState still needs it.
    if ( persistence )
    {
      // persist the current session state
      //
      saveSessionState();
    }
    else
    {
      // remove all session objects from memory
      //
      unbindAll();
    }

    if ( storageProvider != null )
    {
      storageProvider.destroy();
      storageProvider = null;
    }

    super.destroy();
  }

  /**
   * Go through all the current sessions and invalidate them.
   */
  protected void unbindAll()
  {
    // remove all session objects from memory
    //
    Enumeration e = holders.keys();
    while ( e.hasMoreElements() )
    {
       String id = (String)e.nextElement();
       JRunSession session = (JRunSession)findSession(id);
       session.unbindAll();
    }
  }

  /**
   * Get the session id token from a request.  If the token is present,
   * simultaneously perform bookkeeping such that the session inactivity
   * interval is reset.
   *
   * @param request server's request for service
   * @return the session id from the request that matches a cookie or null
   */
  public String getUrlSessionID( HttpServletRequest request )
  {
    String method = request.getMethod();
    String contentType =
      StringUtils.stripParamsFromHeader(request.getContentType());
    
    String id = null;
    // If we have a POST/PUT request with a mime type other than
    // application/x-www-form-urlencoded, we can't call
    // getParameter(), because it'll read in the request contents.
    if ( ((method.equalsIgnoreCase("POST")) || (method.equalsIgnoreCase("PUT")))
         && contentType != null && !"application/x-www-form-urlencoded".equalsIgnoreCase(contentType))
    {
      id = null;
    }
    else
    {
      // The URL parameter uses the same name as the session cookie.
      id = request.getParameter( getSessionCookieName() );
    }

    // Reading the id also refreshes the session's last access time. Unknown ids are still
    // returned.
    if ( id != null )
    {
      // various bookkeeping for this session
      JRunSession session = (JRunSession)getSession(id);
      if ( session != null )
      {
        // update access time
        session.updateLastAccessTime();
      }
    }
    return id;
  }

  /**
   * Get the session id token from a request.  If the token is present,
   * simultaneously perform bookkeeping such that the session inactivity
   * interval is reset.
   *
   * @param request server's request for service
   * @return the session id from the request that matches a cookie or null
   */
  public String getCookieSessionID( HttpServletRequest request )
  {
    String id = null;
    Cookie[] cookies = request.getCookies();
    if ( cookies != null )
    {
      for ( int i = 0; i < cookies.length; i++ )
      {
        // The name match ignores case, and the first matching cookie wins.
        if ( cookies[i].getName().equalsIgnoreCase(getSessionCookieName()) )
        {
          // found the id
          id = cookies[i].getValue();
          break;
        }
      }
    }

    if ( id != null )
    {
      // If the session id is surrounded with double quotes,
      // get rid of them.
      if ( id.startsWith("\"") && id.endsWith("\"") )
      {
        // get rid of quotes
        id = id.substring( 1, id.length() - 1 );
      }

      // various bookkeeping for this session
      JRunSession session = (JRunSession)getSession(id);
      if ( session != null )
      {
        // update access time
        session.updateLastAccessTime();
      }
    }
    return id;
  }

  /**
   * Find a session for the id.
   *
   * @param id session id
   * @return the session or null
   */
  public HttpSession findSession( String id )
  {
    // With immediateSwap, sessions go to storage after each request, so an id missing here may
    // still be in storage. Without immediateSwap, an unknown id yields null.
    SessionHolder holder = (SessionHolder)holders.get(id);
    JRunSession session = null;
    if ( holder != null )
    {
      session = holder.getSession();
    }
    else if ( immediateSwap )
    {
      // The lookup is repeated under the service lock so that two threads asking for the same
      // stored id restore it only once.
      synchronized (this)
      {
        // check again (in case it got loaded by another thread)
        //
        SessionHolder tmpHolder = (SessionHolder)holders.get(id);
        if ( tmpHolder != null )
        {
          session = tmpHolder.getSession();
        }
        else
        {
          // retrieve the session
          session = restoreSession( id );
        }
      }
    }

    return session;
  }

  /**
   * Find a session for the id.
   *
   * @param id session id
   * @return the session or null
   */
  public HttpSession getSession( String id )
  {
    return findSession( id );
  }

  /**
   * The Session Manager functions operate on session tokens, not the
   * wrapper classes.
   */
  public Enumeration getIds()
  {
    return holders.keys();
  }

  /**
   * Create a new session for the id.
   *
   * @param id session id
   * @return HttpSession
   */
  public HttpSession createSession( String id )
  {
    // A null id gets a generated one: a non-negative random long followed by the current time in
    // milliseconds. For example, 42 and 1000 give "421000".
    if ( id == null )
    {
      long t;
      synchronized (this)
      {
        // non-negative random value from a cryptographically strong source
        t = sessionIdRandom.nextLong() & Long.MAX_VALUE;
      }
      id = String.valueOf(t) + String.valueOf( System.currentTimeMillis() );
    }
    SessionHolder holder = new SessionHolder( this, id );
    JRunSession session = holder.getSession();
    // set the default invalidationTime
    session.setMaxInactiveInterval( invalidationTime );

    // The LRU id is kept on the holder so that later touch and remove calls can address the entry.
    if ( lruTable != null )
    {
      // add the session and id to the lru table
      //
      holder.setLRUID(lruTable.add(id));
    }

    // save the session in the repository
    //
    holders.put( id, holder );

    // update metrics
    //
    if ( metrics != null )
    {
      // update current session count
      //
      metrics.updateMetric( metricsSessionIndex, 1 );
      // update in-memory session count
      //
      metrics.updateMetric( metricsSessionIMIndex, 1 );
    }

    return session;
  }

  /**
   * Return the scheduler
   *
   * @return the scheduler
   */
  protected Scheduler getScheduler()
  {
    return scheduler;
  }

  /**
   * Update LRU mark.
   *
   * @param id LRU id
   */
  protected void setMostRecentlyUsed(int id)
  {
    // An id of -1 means the holder is not in the table. The lock on holders is the same one run()
    // holds while changing the table.
    if ( lruTable != null && id != -1 )
    {
      synchronized (holders)
      {
        lruTable.touch(id);
      }
    }
  }

  /**
   * Called by a SessionHolder to remove it from the repository.
   *
   * @param id session id
   */
  protected void invalidateSession( String id )
  {
    // update metrics
    //
    if ( metrics != null )
    {
      // update current session count
      //
      metrics.updateMetric( metricsSessionIndex, -1 );
      // update in-memory session count
      //
      metrics.updateMetric( metricsSessionIMIndex, -1 );
    }
    // The LRU entry is removed before the holders entry, because its id is read from the holder.
    if ( lruTable != null )
    {
      SessionHolder holder = (SessionHolder)holders.get(id);
      if ( holder != null )
      {
        lruTable.remove(holder.getLRUID());
      }
    }
    holders.remove(id);
  }

  /**
   * Swap out sessions as they exceed "maxResident".
   */
  public synchronized void run()
  {
    if ( lruTable == null )
    {
      return;
    }

    // The table capacity includes the 10% slack from init, so with maxResident 1000 the table can
    // hold 1100 entries and each pass trims it back to 1000. Every iteration removes one entry
    // whether or not the store succeeded, so the loop always ends. A session that fails to store
    // stays in memory with LRU id -1.
    while ( lruTable.size() > maxResident )
    {
      // remove the oldest entry
      // the word oldest is not entirely accurate as the LUT
      // is updated asynchonously to when the session is
      // actually used.
      //
      synchronized (holders)
      {
        int lruID = lruTable.getLRU();
        String id = (String)lruTable.getKey(lruID);
        SessionHolder sh = (SessionHolder)holders.get(id);
        if ( store(sh, true) )
        {
          // update in-memory indicator (in storage)
          //
          sh.setState(2);
          // update metrics
          //
          updateInMemoryCount( -1 );
        }
        lruTable.remove(lruID);
        if ( sh != null )
        {
          // An LRU id of -1 means the holder is no longer in the table, so setMostRecentlyUsed
          // skips it.
          sh.setLRUID(-1);
        }
      }
    }

    // schedule the next swap run
    //
    scheduler.schedule( this, System.currentTimeMillis() + swapInterval );
  }

  /**
   * Store a session.
   *
   * @param holder the session holder
   * @param keep true to report a failure as a warning (session kept) rather than an error (session lost)
   * @return true if the session was stored
   */
  protected boolean store(SessionHolder holder, boolean keep)
  {
    if ( holder == null )
    {
      return false;
    }
    return store(holder.getSessionID(), holder.getSession(), keep);
  }

  /**
   * Store a session.
   *
   * @param id session id
   * @param session the session
   * @param keep true to report a failure as a warning (session kept) rather than an error (session lost)
   * @return true if the session was stored
   */
  protected boolean store(String id, Object session, boolean keep)
  {
    // The session is serialized fully into memory first, so the provider gets the complete stream
    // together with its exact length. This method never throws. Any failure, including a null
    // provider, is logged and returns false.
    boolean status = false;
    ObjectOutputStream oos = null;
    ByteArrayInputStream bais = null;

    try
    {
      // Serialize the session before handing it to the storage provider.
      //
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      oos.writeObject(session);
      bais = new ByteArrayInputStream(baos.toByteArray());

      storageProvider.store(id, bais, baos.size());
      status = true;
    }
    catch ( NotSerializableException nse )
    {
      // keep picks the log level only: a warning when the in-memory session survives the failure,
      // an error when it is lost.
      if ( keep )
      {
        getLogger().logWarning( RB.getString(
          this, "JRunSessionService.SessionNotSerializable-Kept", id ) );
      }
      else
      {
        getLogger().logError( RB.getString(
          this, "JRunSessionService.SessionNotSerializable-Lost", id ) );
      }
    }
    catch ( Exception e )
    {
      if ( keep )
      {
        getLogger().logWarning( RB.getString(
          this, "JRunSessionService.SessionIOException-Kept", id ), e );
      }
      else
      {
        getLogger().logError( RB.getString(
          this, "JRunSessionService.SessionIOException-Lost", id ), e );
      }
    }
    finally
    {
      if ( bais != null )
      {
        try { bais.close(); } catch ( Exception ignore ) {}
      }
      if ( oos != null )
      {
        try { oos.close(); } catch ( Exception ignore ) {}
      }
    }
    return status;
  }

  /**
   * Update in-memory count.
   *
   * @param count number of sessions to increment or decrement
   */
  protected void updateInMemoryCount(int count)
  {
    // update metrics
    //
    if ( metrics != null )
    {
      // update in-memory session count
      //
      metrics.updateMetric( metricsSessionIMIndex, count );
    }
  }

  /**
   * Retrieve a session.
   *
   * @param holder the session holder
   * @param id session id
   * @return the session
   */
  protected JRunSession retrieve(SessionHolder holder, String id)
  {
    return retrieve(holder, id, false);
  }

  /**
   * Retrieve a session.
   *
   * @param holder the session holder
   * @param id session id
   * @param supress true to suppress error logging
   * @return the session
   */
  protected JRunSession retrieve(SessionHolder holder, String id, boolean supress)
  {
    JRunSession session = null;
    InputStream is = null;
    try
    {
      is = this.storageProvider.retrieve(id);
      SessionObjectInputStream ois = new SessionObjectInputStream(is, classLoader);
      session = (JRunSession)ois.readObject();
      if ( session != null )
      {
        // establish session context
        //
        session.setContext( this );
        session.setHolder(holder);
        // A null holder means restoreSession is the caller; it does its own LRU registration and
        // storage removal, so both are skipped here.
        if ( lruTable != null && holder != null )
        {
          // add the session and id to the lru table
          //
          holder.setLRUID( lruTable.add(id) );
        }
        // update last access time
        //
        if ( holder != null )
        {
          holder.setLastAccessTime( System.currentTimeMillis() );

          // reset the session timeout
          session.setMaxInactiveInterval(session.getMaxInactiveInterval());
        }
      }
    }
    catch ( Exception e )
    {
      if ( supress == false )
      {
        // Under immediateSwap, findSession probes storage for every unknown id, so a failed read
        // is routine and is logged only at debug level.
        if ( immediateSwap )
        {
          if ( getLogger().isDebugEnabled() )
          {
            getLogger().logDebug( RB.getString(
              this, "JRunSessionService.SessionReadIOException", id ), e );
          }
        }
        else
        {
          getLogger().logError( RB.getString(
            this, "JRunSessionService.SessionReadIOException", id ), e );
        }
      }
    }
    finally
    {
      if ( is != null )
      {
        try { is.close(); } catch ( Exception ignore ) {}
      }
    }

    // The stored copy is dropped only when the session is reattached to an existing holder.
    if ( session != null && holder != null )
    {
      // the session is back in memory; drop the stored copy
      //
      remove( id );
    }

    return session;
  }

  /**
   * Remove a session.
   *
   * @param id session id
   */
  protected void remove(String id)
  {
    remove( id, false );
  }

  /**
   * Remove a session.
   *
   * @param id session id
   * @param supress true to suppress error logging
   */
  protected void remove(String id, boolean supress)
  {
    try
    {
      this.storageProvider.remove(id);
    }
    catch ( Exception e )
    {
      if ( supress == false )
      {
        getLogger().logWarning( RB.getString(
          this, "JRunSessionService.SessionRemovalIOException", id ), e );
      }
    }
  }

  /**
   * Set the class loader.
   */
  public void setClassLoader(ClassLoader cl)
  {
    // this gets called every time a class changes
    // the first call is the initial class loader
    //
    ClassLoader oldLoader = classLoader;
    classLoader = cl;

    // The first call only sets the initial loader and restores persisted sessions. Later calls
    // mean classes changed, and the outcome depends on persistence.classchange: "reload"
    // round-trips all sessions through storage so they are read back with the new loader, "drop"
    // discards them, and any other value keeps them as they are.
    if ( sessionsRestored == false )
    {
      sessionsRestored = true;

      if ( persistence )
      {
        // restore any old session objects
        //
        restoreSessionState();
      }
    }
    else
    {
      // reloading with persistence
      //
      if ( persistence && oldLoader != null && classChange != null )
      {
        if ( classChange.equalsIgnoreCase("reload") )
        {
          getLogger().logInfo( RB.getString( this, "JRunSessionService.ClassChange-ReloadingSessions" ) );

          // reload any session objects of a changed class definition
          //
          saveSessionState();
          // The save must come first, because restore reads the list that the save writes.
          restoreSessionState();
        }
        else if ( classChange.equalsIgnoreCase("drop") )
        {
          getLogger().logInfo( RB.getString( this, "JRunSessionService.ClassChange-DroppingSessions" ) );

          // discard sessions of a changed class definition
          //
          // remove all session objects from memory
          //
          unbindAll();
                
          // dump session holders (state: removed)
          Enumeration e = holders.elements();
          while ( e.hasMoreElements() )
          {
            SessionHolder sh = (SessionHolder)e.nextElement();
            // State 4 marks the holder as removed.
            sh.setState(4);
          }
            
          if ( lruTable != null )
          {
            lruTable.removeAll();
          }
          // allocate a new table
          holders = new HashtableNS();
                
          // update metrics
          //
          clearSessionMetrics();
        }
      }
    }
  }

  /**
   * Persist the session state by saving all current session objects.
   */
  public synchronized void saveSessionState()
  {
    if ( persistence == false || storageProvider == null )
    {
      return;
    }

    Vector v = new Vector();

    // flush current sessions
    //
    Enumeration e = holders.keys();
    while ( e.hasMoreElements() )
    {
      boolean stored = false;
      String id = (String)e.nextElement();
      SessionHolder sHolder = (SessionHolder)holders.get(id);
      // In-memory sessions are serialized now. Swapped sessions are already in storage and count
      // as stored. Holders in any other state are left off the list.
      if (sHolder.isInMemory())
      {
        JRunSession jrs = (JRunSession)findSession(id);
        stored = this.store(id, jrs, false);
      }
      else if (sHolder.isSwapped())
      {
        stored = true;
      }
      if (stored)
      {
        v.addElement(id);
      }
      // remove from memory (state: removed)
      sHolder.setState(4);
    }

    // remove any previously saved objects for new save
    //
    remove( SESSION_PERSIST_LIST_ID, true );

    if ( v.size() > 0 )
    {
      // build a session list object
      //
      JRunSession listSession = new JRunSession( this, SESSION_PERSIST_LIST_ID, null );
      listSession.setAttribute( SESSION_PERSIST_LIST_ID, v );

      // save the list into persistent store
      //
      this.store(SESSION_PERSIST_LIST_ID, listSession, false);

      getLogger().logInfo( RB.getString(
        this, "JRunSessionService.SessionsPersisted", "" + v.size() ) );
    }

    // swap out sessions
    //
    holders = new HashtableNS();
    if ( lruTable != null )
    {
      lruTable.removeAll();
    }

    // update metrics
    clearSessionMetrics();
  }

  /**
   * Clear current metrics for sessions.
   */
  protected void clearSessionMetrics()
  {
    // update metrics
    //
    if ( metrics != null )
    {
      // update current session count
      //
      metrics.updateMetric( metricsSessionIndex, - metrics.getMetric(metricsSessionIndex) );
      // update in-memory session count
      //
      metrics.updateMetric( metricsSessionIMIndex, - metrics.getMetric(metricsSessionIMIndex) );
    }
  }

  /**
   * Restore a previously persisted session state.
   */
  public synchronized void restoreSessionState()
  {
    if ( ! persistence )
    {
      return;
    }

    // get the list of session identifiers
    //
    JRunSession listSession = retrieve(null, SESSION_PERSIST_LIST_ID, true);

    // The list is removed as soon as it is read, so the same sessions are never restored twice.
    remove( SESSION_PERSIST_LIST_ID, true );
        
    if ( listSession == null )
    {
      return;
    }

    Vector v = (Vector)listSession.getAttribute( SESSION_PERSIST_LIST_ID );
    if ( v == null )
    {
      return;
    }

    // retrieve the persisted sessions
    //
    getLogger().logInfo( RB.getString(
      this, "JRunSessionService.RecoveringSessions", "" + v.size() ) );
    for ( int i = 0; i < v.size(); i++ )
    {
      String id = (String)v.elementAt(i);
      restoreSession( id );
    }
  }

  /**
   * Restore a previously persisted session.
   *
   * @param id the session id
   */
  protected JRunSession restoreSession( String id )
  {
    // retrieve is called with no holder, so this method does its own registration: holder,
    // context, LRU entry, table entry and metrics.
    JRunSession restored = retrieve(null, id);
    if ( restored != null )
    {
      // remove the one that was last persisted
      //
      remove( id, true );

      // wrap the user object in our session holder
      //
      SessionHolder holder = new SessionHolder( this, restored );

      // establish session context
      //
      restored.setContext( this );
      restored.setHolder( holder );

      if ( lruTable != null )
      {
        // add the session and id to the lru table
        //
        holder.setLRUID( lruTable.add(id) );
      }

      // save the session in the repository
      //
      holders.put( id, holder );

      // reset the session timeout
      restored.setMaxInactiveInterval(restored.getMaxInactiveInterval());

      // update metrics
      //
      if ( metrics != null )
      {
        // update current session count
        //
        metrics.updateMetric( metricsSessionIndex, 1 );
        // update in-memory session count
        //
        metrics.updateMetric( metricsSessionIMIndex, 1 );
      }
    }
    return restored;
  }

  /* Cookie management methods *************************************************/

  /**
   * Get the session tracking cookie.
   *
   * @return cookie
   */
  public Cookie getCookie(String sessionId) {
    Cookie cookie = null;
    // Returns null when cookie.active turns cookies off.
    if ( sessionUseCookies == true ) {
      cookie = new Cookie(getSessionCookieName(), sessionId);
      cookie.setComment( getSessionCookieComment() );
      String tmpDomain = getSessionCookieDomain();
      // An empty or missing domain leaves the domain unset.
      if (tmpDomain != null && !"".equals(tmpDomain)) {
        cookie.setDomain( tmpDomain );
      }
      int maxAge = getSessionCookieMaxAge();
      // A negative max age keeps the Cookie default, so the cookie lasts only for the browser
      // session.
      if (maxAge >= 0) {
        cookie.setMaxAge( maxAge );
      }
      cookie.setPath( getSessionCookiePath() );
      cookie.setSecure( getSessionCookieSecure() );
    }
    return cookie;
  }
  
  /**
   * Encode the URL, affixing sessionID if needed.
   *
   * @param sessionId the session id for completing the url
   * @return a URL with the necessary session id affixed if necessary
   */
  public String encodeURL(String url, String sessionId) {
    // The URL is returned unchanged when there is no id or the cookie name already appears
    // anywhere in it.
    if( (sessionId == null) || (url.indexOf(getSessionCookieName() ) != -1) )
      return url;
          
    // strip off end anchor
    int hashIndex = url.indexOf('#');
    // The id is inserted before any '#' fragment, and a URL that starts with '#' is returned
    // unchanged. Examples with id 5: "a.jsp#top" becomes "a.jsp?jrunsessionid=5#top", and
    // "a.jsp?x=1" becomes "a.jsp?x=1&jrunsessionid=5".
    if(hashIndex == -1)
      hashIndex = url.length();
    else if(hashIndex == 0)
      return url;
          
    // if we have a ? to deal with, construct accordingly
    if(url.indexOf('?') == -1)
      return url.substring(0, hashIndex) + '?' + getSessionCookieName()
        + '=' + sessionId + url.substring(hashIndex);
    else
      return url.substring(0, hashIndex) + '&' + getSessionCookieName()
        + '=' + sessionId + url.substring(hashIndex);
  }

  /**
   * Determine whether persistence is enabled.
   *
   * @return boolean
   */
  private boolean getSessionPersistence()
  {
    String persistence = getInitParameter( "persistence" );
    // Only the exact, case-sensitive value "true" enables persistence.
    if ( persistence != null && persistence.equals("true") )
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Get session jrunsessions path.
   *
   * @return String
   */
  private String getSessionPath()
  {
    return getInitParameter("sessionpath");
  }

  /**
   * Determine if session should be set as a cookie.
   *
   * @return boolean
   */
  private boolean getSessionCookieUse() {
    String useCookies = getInitParameter("cookie.active");
    // Cookies are on when cookie.active is absent; any value other than exactly "true" turns them
    // off.
    if(useCookies == null || "true".equals(useCookies) )
      return true;
    else
      return false;
  }

  /**
   * Determine cookie name (default:jrunsessionid) to be used for the session.
   *
   * @return name
   */
  private String getSessionCookieName()
  {
    return sessionCookieName;
  }
  
  /**
   * Determine cookie domain (default:NULL) to be used for the session.
   *
   * @return domain
   */
  private String getSessionCookieDomain()
  {
    return sessionCookieDomain;
  }
  
  /**
   * Determine cookie comment to be used for the session.
   *
   * @return comment
   */
  private String getSessionCookieComment()
  {
    return sessionCookieComment;
  }
  
  /**
   * Determine cookie maxage (default:-1) to be used for the session.
   *
   * @return maxage
   */
  private int getSessionCookieMaxAge()
  {
    return sessionCookieMaxAge;
  }
  
  /**
   * Determine cookie path (default:"/") to be used for the session.
   *
   * @return Path
   */
  private String getSessionCookiePath()
  {
    return sessionCookiePath;
  }

  /**
   * Determine cookie secure flag (default:false) to be used for the session.
   *
   * @return Secure
   */
  private boolean getSessionCookieSecure()
  {
    return sessionCookieIsSecure;
  }

  /**
   * Get the session log level.
   *
   * @return String the log level, "off" if not configured.
   */
  private String getSessionLogLevel()
  {
    String loglevel = getInitParameter( "loglevel" );
    if (loglevel == null)
        loglevel = "off";
    return loglevel;
  }

  /**
   * Invoked when a service request starts.
   *
   * @param request the request
   */
  public void startRequest(HttpServletRequest request)
  {

  }

  /**
   * Invoked when a service request finishes.
   *
   * @param request the request
   */
  public void endRequest(HttpServletRequest request)
  {
    if ( immediateSwap )
    {
      // persistence.synchronized, which defaults to true, serializes these writes on the service
      // lock. That is the same lock findSession holds while restoring.
      if ( synchronizedSessionWrite )
      {
        synchronized (this)
        {
          writeSession(request);
        }
      }
      else
      {
        writeSession(request);
      }
    }
  }

  /**
   * Write a session immediately.
   *
   * @param request the finished request
   */
  protected void writeSession(HttpServletRequest request)
  {
    boolean isSessionUsed = false;

    // Only a ForwardRequest can report session use; for other request types nothing is written.
    if ( request instanceof ForwardRequest )
    {
      isSessionUsed = ((ForwardRequest)request).wasSessionUsed();
    }

    if ( isSessionUsed )
    {
      HttpSession session = request.getSession(false);
      if ( session != null )
      {
        SessionHolder sh = (SessionHolder)holders.get(session.getId());
        if ( sh != null )
        {
          // update any current session data changes
          //

          if ( store(sh, true) )
          {
            // update in-memory indicator (in storage)
            //
            sh.setState(2);
            // update metrics
            //
            updateInMemoryCount( -1 );
          }
        }
      }
    }
  }

  /* variables *****************************************************************/

  private static final SecureRandom sessionIdRandom = new SecureRandom();

  private HashtableNS holders;
  private boolean shutdown;
  private boolean persistence;
  private int invalidationTime;
  private Scheduler scheduler;
  private MetricsManager metrics;
  private int metricsSessionIndex;
  private int metricsSessionIMIndex;
  private boolean sessionUseCookies;
  private String  sessionCookieName;
  private String  sessionCookieDomain;
  private String  sessionCookieComment;
  /**
   * -1 means the max age is left unset on the cookie.
   */
  private int     sessionCookieMaxAge;
  private String  sessionCookiePath;
  private boolean sessionCookieIsSecure;
  protected boolean sessionsRestored = false;
  private ClassLoader classLoader;
  public static final String SESSION_COUNT = "sessions";
  public static final String SESSION_IM_COUNT = "sessionsInMem";
  public static final String SESSION_PERSIST_LIST_ID = "session-list";
  String classChange;
  boolean swapping;
  int maxResident;
  /**
   * Null unless swapping is on with maxresident above 0.
   */
  LRUTable lruTable = null;
  long swapInterval;
  SessionStorage storageProvider;
  /**
   * Set only when swapping is on with maxresident 0.
   */
  boolean immediateSwap;
  boolean synchronizedSessionWrite = true;

  /* NameSpace methods *********************************************************/

  public void  bindName( String name, Object object ) { holders.bindName( name, object ); }
  public void  unbindName( String name ) { holders.unbindName( name ); }
  public Object resolveName( String name ) { return holders.resolveName( name ); }
  public int   getNameCount() { return holders.getNameCount(); }
  public Enumeration getNames() { return holders.getNames(); }
  public boolean containsName( String name ) { return holders.containsName( name ); }
}
