package oracle.jms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * AQjmsExceptionListener pings the database periodically and passes a
 * failed ping on as a JMSException to the application's listener.
 */

class AQjmsExceptionListener extends Thread implements ExceptionListener
{

  // Listener related attributes
  public static final long DEFAULT_PING_PERIOD = 120000; 

  // Returns no rows; it only checks that the database still answers.
  private static final String PING_QUERY = "SELECT banner FROM v$version where 1<>1";
  private PreparedStatement m_pstmt;

  private ExceptionListener m_el;
  private long m_period;
  private volatile boolean m_stop;
  private volatile boolean m_suspended;
  private volatile boolean m_registered;
  /**
   * Only a connection taken from a pool is owned here and closed by close(). A connection passed
   * in by the caller is left open.
   */
  private boolean using_cpool;

  private Connection db_conn;

  /**
   * Constructs a AQjmsExceptionListener with a given JDBC connection
   *
   * @param  conn  The connection used for pinging
   *
   */
 
  AQjmsExceptionListener(Connection conn) throws AQjmsException
  {
    using_cpool = false;
    init(conn);
  }

  /**
   * Constructs a AQjmsExceptionListener with a given connection pool.
   *
   * @param  conn_pool  a connection pool to the database
   *
   */

  AQjmsExceptionListener(OracleOCIConnectionPool conn_pool) throws AQjmsException
  {
    try
    { 
      Connection  conn = conn_pool.getConnection();
      // This is set before init so that init closes the pooled connection if preparing the
      // statement fails.
      using_cpool = true;
      init(conn);
    }
    catch (SQLException e1)
    { 
      AQjmsOracleDebug.traceEx(3, 
                               "AQjmsExceptionListener constructor", e1);
      throw (new AQjmsException(e1));
    }
  }

  private void init(Connection conn ) throws AQjmsException
  {
    m_stop = false;
    // A new listener starts suspended; no ping runs until resumeExceptionListener is called.
    m_suspended = true;
    m_registered = false;
    m_period = DEFAULT_PING_PERIOD;

    if (conn != null)
    {
      try
      {
         m_pstmt = conn.prepareStatement(PING_QUERY);
         // A one-second query timeout, so a ping that takes longer fails the same way as a lost
         // connection.
         m_pstmt.setQueryTimeout(1);
      }
      catch (SQLException e)
      { 
         AQjmsOracleDebug.traceEx(3, 
                                  "AQjmsExceptionListener constructor", e);
         if (using_cpool)
           try { conn.close(); } catch (SQLException e2) {}
         throw (new AQjmsException(e));
      }
      // db_conn is kept only when pooled, so close() never closes the caller's connection.
      if (using_cpool)
         db_conn = conn;
      else
         db_conn = null;
    }
  }

  /**
   * Registers the ExceptionListener and starts the ping thread if needed.
   * Note: Specifying a null value for the ExceptionListener will result in
   * unregistering the currently registered ExceptionListener.
   *
   * @param   elis   The ExceptionListener for exceptions
   */

  synchronized void setExceptionListener(ExceptionListener elis)
  {
    if (elis == null) {
       m_registered = false;
    } else {
       m_registered = true;
       // a thread that ended on a failed ping cannot start again
       if (this.getState() == Thread.State.NEW)
         this.start();
    }
    m_el = elis;
  }

  ExceptionListener getExceptionListener()
  {
    return m_el;
  }

  /**
   * Notifies  the user of a JMSException.
   *
   */

  public synchronized void onException(JMSException e)
  {
    if (m_el != null)
    {
      try
      {
        m_el.onException(e);
      }
      catch (RuntimeException re)
      {
        AQjmsOracleDebug.traceEx(2, 
                                 "Exception thrown by onException()", re);
        // Rethrown after tracing so the caller sees the listener's own failure.
        throw re;
      }
      catch (Error re)
      {
        AQjmsOracleDebug.traceErr(2, 
                                 "Error thrown by onException()", re);
        throw re;
      }
    }
    return;
  }

  // Attribute access methods

  /**
   * Set the ping period; non-positive values are ignored.
   *
   * @param   period   The ExceptionListener Ping Period
   */

  void setPingPeriod(long period)
  {
    // A new period applies from the next sleep; a sleep already in progress keeps the old length.
    if (period <= 0) return;
    m_period = period;
  }

  /**
   * Returns the ping period for the ExceptionListener
   *
   */

  long getPingPeriod()
  {
    return m_period;
  }

  /**
   * Runs the ExceptionListener thread
   *
   */

  public void run()
  {
    // The thread sleeps before each ping, so the first ping comes at least one period after start
    // (by default 120000 ms, two minutes).
    while (!m_stop)
    {
      try
      {
        Thread.sleep(m_period);

        // pings only while a listener is registered and the listener is resumed;
        // a new listener starts suspended
        if (m_registered && !m_suspended)
        {
          AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", 
                                 "executing query");

          m_pstmt.executeQuery();

          AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", 
                                 "done executing query");
        }
      }
      catch (InterruptedException e)
      {
        // An interrupt that is not from close only restarts the sleep.
        if (m_stop) {
          AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", 
                                 "run stopped");
          return;
        }
      }
      catch (SQLException e)
      {
        onException(new JMSException(e.toString()));
        // A failed ping is reported once and then ends the thread. Since the thread is no longer
        // NEW, setExceptionListener cannot restart it.
        m_stop = true;
      }
    }
  }

  synchronized void resumeExceptionListener()
  {
   if (m_suspended)
     m_suspended = false;

    return;
  }

  synchronized void suspendExceptionListener()
  {
    m_suspended = true;
    return;
  }

  void close()
  {
    try
    { 

       if (!m_stop)
       {
          m_stop = true;
          // interrupt the thread spawned by the listener
          if (this.isAlive())
          {
             // Wakes the thread from its sleep so it sees m_stop. The join waits at most 500 ms.
             this.interrupt();
             try
             {
               this.join(500);
             }
             catch (InterruptedException ie){
                       AQjmsOracleDebug.trace(5, "AQjmsExceptionListener",
                       "in close, InterruptedException caught");
             }
          }
       }

       if (m_pstmt != null) {
         try {
           m_pstmt.close();
         } catch (SQLException e) {}
         m_pstmt = null;
       }

       // close the database connection if one was used for pinging
       try
       {
          if (using_cpool && db_conn != null)
             db_conn.close();
       }
       catch (SQLException se)
       {} // ignore closing db connection since it is only used for pinging
    }  
    catch (Exception e)
    {  
       // Don't propagate exception, if we fail to close
    }
  }

  public void finalize() throws Throwable {
    try {
      // close() can run more than once: the thread step is skipped once m_stop is set, and the
      // statement is nulled after closing.
      close();
    } finally {
      super.finalize();
    }
  }
}
