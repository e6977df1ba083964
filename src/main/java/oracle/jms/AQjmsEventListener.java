/*
 * Runs a socket listener on a system-chosen port and pairs it with message polling for a set of
 * consumers. Each client connection accepted by run() goes to a ConnectionManager, which starts a
 * Connection thread that hands the socket streams to one Service instance. The Service is built by
 * reflection and shared by all connections. PollerManager runs Poller threads, which call the
 * session's pollMessage for a consumer until no message is found. The volatile stopped flag, set
 * by startAQjmsEventListener and stopAQjmsEventListener, controls both the accept loop and whether
 * the add methods start pollers at once or leave them to the next start.
 */
package oracle.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

public class AQjmsEventListener implements Runnable
{
  /**
   * Accept thread running run(); null until the first start. Start dereferences it only when
   * stopped is false or the socket is closed, and neither holds before a start has run.
   */
  private Thread myThread = null;

  Service theService;
  ConnectionManager theConManager;
  PollerManager thePollerManager;
  /**
   * True from construction until startAQjmsEventListener and again after a stop; volatile because
   * run() reads it on the accept thread without holding this lock.
   */
  volatile boolean stopped;
  ServerSocket theListenSock;
  /**
   * Port the system picked when the constructor bound port 0; a restart binds this same port
   * again, so getPort stays valid across stop and start.
   */
  int thePort;
  AQjmsSession theSession;
  /**
   * Maps each consumer to itself. addSession replaces the whole table with the caller's object,
   * and removeSession sets it to null.
   */
  Hashtable theConsumerList;

  /**
   * Runs on its own thread for one accepted client and deregisters itself from the connection
   * manager when serve ends. It is static, so it keeps an explicit reference to the listener.
   */
  public static class Connection extends Thread
  {
    Socket theClient;
    Service theService;

    private final AQjmsEventListener eventListener;

    public Connection(AQjmsEventListener aq_event_listener, Socket theClient, Service theService)
    {
      super ("Server.Connection:" + theClient.getInetAddress()
                                       .getHostAddress() + ":"
          + theClient.getPort());
      this.eventListener = aq_event_listener;
      this.theClient = theClient;
      this.theService = theService;
    }

    /**
     * Called from closeConnectionManager. stopService acts on the Service shared by every
     * connection, not only this one. cleanup can run twice, here and in run's finally; the second
     * removal finds nothing and the close is swallowed.
     */
    public void stopConnection()
    {
      AQjmsOracleDebug.trace(4, "AQjmsEventListener.stopConenction", "stop");

      theService.stopService();
      
      AQjmsOracleDebug.trace(4, "AQjmsEventListener.Connection.stopConnection", 
                             "after stopService");

      cleanup();
      
      AQjmsOracleDebug.trace(4, "AQjmsEventListener.Connection.stopConnection", 
                             "after cleanup");
    }

    public void run()
    {
      try
      {
         AQjmsOracleDebug.trace(4, 
                                "AQjmsEventListener.Connection.run", "enter");
         
         InputStream connIn   = theClient.getInputStream();
         OutputStream connOut = theClient.getOutputStream();
         // Blocks until the service returns. The 120-second socket timeout set in run() turns a
         // silent peer into an IOException that is caught below.
         theService.serve(connIn, connOut);
      }
      catch (IOException ioex)
      {
         AQjmsOracleDebug.traceEx(3, 
                                  "AQjmsEventListener.Connection.run-ioex", ioex);
      }
      catch (JMSException jmsex)
      {
         AQjmsOracleDebug.traceEx(3, 
                                  "AQjmsEventListener.Connection.run-jmsex", jmsex);
      }
      catch (Exception th)
      {
         AQjmsOracleDebug.traceEx(3, 
                                  "AQjmsEventListener.Connection.run-throwable", th);
      }
      finally
      {
         AQjmsOracleDebug.trace(4, 
                                "AQjmsEventListener.Connection.run", "before cleanup");
         // Runs on every exit path, so a finished connection always gives up its slot under
         // maxConnections.
         cleanup();
         AQjmsOracleDebug.trace(4, 
                                "AQjmsEventListener.Connection.run", "after cleanup");
      }
      AQjmsOracleDebug.trace(4, 
                             "AQjmsEventListener.Connection.run", "exit");
    }

    /**
     * Removes this connection first, so its slot in the manager's count frees even if closing the
     * socket fails; any Throwable is swallowed so cleanup never throws into run or stopConnection.
     */
    void cleanup()
    {
      AQjmsOracleDebug.trace(3, 
                             "AQjmsEventListener.Connection.cleanup", "entry");
      try
      {
        eventListener.theConManager.removeConnection(this);
        AQjmsOracleDebug.trace(4, 
                               "AQjmsEventListener.Connection.cleanup",  "before close socket");
        theClient.close();
        AQjmsOracleDebug.trace(4, 
                               "AQjmsEventListener.Connection.cleanup",  "after close socket");
      }
      catch (Throwable th)
      {}
    }
  }

  /**
   * maxConnections caps both accepted client connections and concurrent pollers. The service
   * argument is a class name whose public constructor takes this listener. Every reflection or
   * socket failure is reported through AQjmsError.throwEx with code 122.
   */
  public AQjmsEventListener(String service, int maxConnections) throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsEventListener-constructor", "Starting event listener");

    theConManager = new ConnectionManager(maxConnections);
    thePollerManager = new PollerManager(maxConnections);
    theConsumerList = new Hashtable();

    Class[] paramTypes = { AQjmsEventListener.class };

    Object[] paramValues = new Object[1];
    paramValues[0] = this;
    Constructor serviceConstructor = null;

    try
    {
      Class serviceClass = Class.forName(service);
      serviceConstructor = serviceClass.getConstructor(paramTypes);
    }
    catch (ClassNotFoundException cnfe)
    {
      AQjmsError.throwEx(122, "service class not found");
    }
    catch (NoSuchMethodException nsme)
    {
      AQjmsError.throwEx(122, "service class constructor not found");
    }

    try
    {
      theService = (Service) serviceConstructor.newInstance (paramValues);
    }
    catch (InstantiationException ie)
    {
      AQjmsError.throwEx(122, "couldn't instantiate service classs");
    }
    catch (IllegalAccessException iae)
    {
      AQjmsError.throwEx(122,
                         "illegal access exception on instantiating service");
    }
    catch (IllegalArgumentException iae)
    {
      AQjmsError.throwEx(122, "illegal argument to service constructor");
    }
    catch (InvocationTargetException ite)
    {
      AQjmsError.throwEx(122, "exception when instantiating service class");
    }


    // A new listener is not accepting or polling until startAQjmsEventListener is called.
    stopped = true;

    try
    {
      // Port 0 lets the system choose a free port; it is read back into thePort at the end of the
      // constructor.
      theListenSock = new ServerSocket(0);
    }
    catch (IOException ioe)
    {
      AQjmsError.throwEx(122, "Couldn't create listener's socket");
    }

    // if you set a timeout before the accept, once expired, the accept throws a
    // InterruptedIOException
    try
    {
      theListenSock.setSoTimeout(AQjmsConstants.AQ_SOCKET_ACCEPT_TIMEOUT);
    }
    catch (SocketException se)
    {
      AQjmsError.throwEx(122, "Couldn't set timeout on the socket");
    }

    thePort = theListenSock.getLocalPort();
  }

  /**
   * Overwrites the current session and adds the consumer. While running, a poller starts at once;
   * while stopped, the consumer waits for pollMessages at the next start. If maxConnections
   * pollers are already registered, addPoller declines and no poller starts for this call.
   */
  public synchronized void addConsumer(AQjmsSession sess, AQjmsConsumer consumer)
  {
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.addConsumer", "enter");

    theSession = sess;
    theConsumerList.put(consumer, consumer);

    if (!isStopped())
    {
      Poller poll = new Poller(this, sess, consumer);
      thePollerManager.addPoller(poll);
    }
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.addConsumer", "exit");
  }

  /**
   * Adopts the caller's Hashtable as the consumer table by reference, so later changes through
   * either name are seen by both. While running, it starts a poller for each consumer in it.
   */
  public synchronized void addSession(AQjmsSession sess, Hashtable consumerList)
  {
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.addSession", "enter");

    theSession = sess;
    theConsumerList = consumerList;
    if (!isStopped())
    {
      Enumeration elements = consumerList.elements();
      while (elements.hasMoreElements())
      {
        AQjmsConsumer thisconsumer = (AQjmsConsumer)elements.nextElement();
        Poller poll = new Poller(this, sess, thisconsumer);
        thePollerManager.addPoller(poll);
      }
    }
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.addSession", "exit");
  }
  /**
   * Only drops the consumer from the table; a poller already running for it keeps going until its
   * pollMessage returns false or it is stopped.
   */
  public synchronized void removeConsumer(AQjmsConsumer consumer)
  {
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.removeConsumer", "enter");
    theConsumerList.remove(consumer);
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.removeConsumer", "exit");
  }

  /**
   * After this, only addSession restores the table. addConsumer, pollMessages and
   * notifyEventListener all dereference theConsumerList, and the last two also use theSession.
   */
  public synchronized void removeSession(AQjmsSession sess)
  {
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.removeSession", "enter");
    theSession = null;
    theConsumerList = null;
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.removeConsumer", "exit");

  }

  /**
   * Unsynchronized read; the volatile field makes the latest write visible.
   */
  public boolean isStopped()
  {
    return (stopped);
  }

  /**
   * Three cases. On the first call, stopped is true and the socket is open, so it goes straight to
   * starting. While running, it returns. After a stop, the socket is closed, so it rebuilds the
   * service and socket first. Each path that starts also launches pollers for every consumer in
   * the table.
   */
  public synchronized void startAQjmsEventListener() throws JMSException
  {
    AQjmsOracleDebug.trace(3, "startAQjmsEventListener", "enter");
    // a listener thread ended by an error (not by a stop) is started again
    if (!stopped && myThread.isAlive())
    {
      AQjmsOracleDebug.trace(4, "AQjmsEventListener", "already started");
      return;
    }
    // a stop closed the socket and stopped the service: listen again on the
    // port registered with the database, once the old accept thread has let
    // it go, with a service that is not stopped
    if (theListenSock.isClosed())
    {
      try
      {
        // Waits at most 5 seconds. If the old thread has not let the port go by then, the new bind
        // may fail and is reported as code 122.
        myThread.join(5000);
        theService = (Service) theService.getClass().getConstructor(
          new Class[] { AQjmsEventListener.class }).newInstance(new Object[] { this });
        theListenSock = new ServerSocket(thePort);
        theListenSock.setSoTimeout(AQjmsConstants.AQ_SOCKET_ACCEPT_TIMEOUT);
      }
      catch (Exception e)
      {
        AQjmsError.throwEx(122, "Couldn't create listener's socket");
      }
    }
    // Set before the thread starts so run's loop condition is already true when it is first
    // checked.
    stopped = false;
    AQjmsOracleDebug.trace(4, 
                           "AQjmsEventListener.startAQjmsListener", "entry");

    myThread = new Thread(this, "AQjmsEventListener");
    myThread.start();

    // pollMessages is synchronized too; this thread already holds the lock, so the call re-enters
    // it.
    pollMessages();

    AQjmsOracleDebug.trace(3, "startAQjmsEventListener", "exit");
  }

  /**
   * Not synchronized: it passes whatever theSession and theConsumerList hold at the moment of the
   * call.
   */
  void notifyEventListener(Hashtable messageList) throws JMSException
  {
   AQjmsOracleDebug.trace(3,
                           "AQjmsEventListener.notifyEventListener", "enter");

    theSession.notifySession(messageList, theConsumerList);

    AQjmsOracleDebug.trace(3,
                             "AQjmsEventListener.notifyEventListener", "exit");

  }

  public synchronized void stopAQjmsEventListener()
  {
    AQjmsOracleDebug.trace(4, "AQjmsEventListener", "enter");
    // Also returns for a listener that was never started, since the constructor leaves stopped
    // true.
    if (stopped)
    {
      AQjmsOracleDebug.trace(4, "stopAQjmsEventListener", "already stopped");
      return;
    }

    // closing the listener socket makes the pending accept in run() throw,
    // which ends the listener thread
    stopped = true;
    AQjmsOracleDebug.trace(4, "AQjmsEventListener", "set state to stop");
    try
    {
      AQjmsOracleDebug.trace(4, "stopAQjmsEventListener", 
                             "before close socket");
      theListenSock.close();
      AQjmsOracleDebug.trace(4, "stopAQjmsEventListener", 
                             "after close socket");
    }
    catch (Throwable th)
    {
      AQjmsOracleDebug.trace(4, "stopAQjmsEventListener", 
                             "ServerSocket.close ()");
    }

    // Stops the shared service and closes every client socket. The poller step below only flags
    // pollers; each one exits after its current pollMessage call returns.
    theConManager.closeConnectionManager();
    thePollerManager.closePollerManager();
    AQjmsOracleDebug.trace(4, "stopAQjmsEventListener", "exit");
  }

  public int getPort()
  {
    return (thePort);
  }

  /**
   * Starts a poller for each consumer in the table against the current session. Consumers beyond
   * the poller limit get none, because addPoller declines them.
   */
  synchronized void pollMessages() throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.pollMessages", "enter");

    Enumeration elements = theConsumerList.elements();

    AQjmsConsumer consumer;

    while (elements.hasMoreElements())
    {
      consumer = (AQjmsConsumer)elements.nextElement();
      AQjmsOracleDebug.println("Added poller for consumer ");
      Poller poll = new Poller(this, theSession, consumer);
      thePollerManager.addPoller(poll);
    }
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.pollMessages", "exit");
  }

  public void run()
  {
    AQjmsOracleDebug.trace(3, "AQjmsEventListener.run", "enter");
    Socket    theClient = null;

    try
    {
      // The loop also ends when stopped turns true between accept timeouts.
      while (!stopped)
      {
        try
        {
         // accept() returns after the socket timeout so the stop flag is rechecked
         AQjmsOracleDebug.trace(4, "AQjmsEventListener.run", "before Accept");
         // A timed-out accept throws SocketTimeoutException, a subclass of InterruptedIOException,
         // and is handled below. A socket closed by stop throws SocketException instead, which
         // reaches the outer catch and ends the thread.
         theClient = theListenSock.accept();
         // Client reads time out after 120 s; the resulting exception ends that Connection's
         // serve.
         theClient.setSoTimeout(120 * 1000);
         theConManager.addConnection(theClient, theService);
         AQjmsOracleDebug.trace(4, "AQjmsEventListener.run", 
                                "After adding Connection");
        }
        catch (InterruptedIOException e)
        {
          // accept timed out; keep listening
          AQjmsOracleDebug.traceEx(3, "AQjmsEventListener-int-ioex", e);
        }
      }
    }
    catch (Exception th)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsEventListener-ex", th);
    }
    finally
    {
      AQjmsOracleDebug.trace(4, "AQjmsEventListener.run", "finally");
    }
    AQjmsOracleDebug.trace(4, "AQjmsEventListener.run", "exit");
  }

  /**
   * Inner, not static, so addConnection can hand AQjmsEventListener.this to each Connection. The
   * table maps each connection to itself.
   */
  public class ConnectionManager
  {
    Hashtable m_connectionList;

    int maxCon;

    public ConnectionManager(int maxCon)
    {
      this.maxCon = maxCon;
      m_connectionList = new Hashtable ();

      AQjmsOracleDebug.trace(4, "ConnectionManager-constructor",
                             "Created connection manager.  Max connnections: " + maxCon);
    }

    /**
     * At the limit the new socket is closed without a thread. For example, with maxCon 2 and two
     * live connections, a third client is closed at once. The count falls only when a Connection's
     * cleanup removes itself.
     */
    synchronized void addConnection (Socket newSocket, Service newService)
    {
      if (m_connectionList.size () >= maxCon)
      {
        // Close the connection immediately
        try
        {
          AQjmsOracleDebug.trace(3, "ConectionManager.addConnection", 
                                 "Connection refused; server has reached maximum number of clients.");
          newSocket.close();
          AQjmsOracleDebug.trace(3, "ConectionManager.addConnection",
                  "Connection refused to " + newSocket.getInetAddress().getHostAddress()
                                           + ":" + newSocket.getPort() + ": max conVec reached.");
        }
        catch (IOException ie)
        {
          AQjmsOracleDebug.traceEx(3, "ConectionManager.addConnection-ioex", ie);
        }
      }
      else
      {
        Thread newConnection = new Connection(AQjmsEventListener.this,
                                              newSocket, newService);

        // Registered before start, so the new thread's cleanup always finds its entry to remove.
        m_connectionList.put (newConnection, newConnection);
        AQjmsOracleDebug.trace(3, "ConectionManager.addConnection",
                               "Connected to " + newSocket.getInetAddress().getHostAddress() +
                                ":" + newSocket.getPort() + " on port " + newSocket.getLocalPort()
                                +
                                " for service " +
                                newService.getClass().getName());

        newConnection.start ();
      }
    }

    public synchronized void removeConnection (Connection oldConn)
    {
      Object rem;

      rem = m_connectionList.remove (oldConn);
      if (rem != null)
      {
        AQjmsOracleDebug.trace(3, 
                               "ConectionManager.removeConnection", "remove connection");
      }
    }

    /**
     * Affects only later addConnection calls; connections already above a lowered limit stay open.
     */
    public synchronized void setMaxConnections (int maxCon)
    {
      this.maxCon = maxCon;
    }

    /**
     * Writes one line per live connection, with remote address and port, local port and service
     * class.
     */
    synchronized void printConnections(PrintWriter out)
    {
      Connection currConn;
      Enumeration elements = this.m_connectionList.elements ();

      while (elements.hasMoreElements ())
      {
        currConn = (Connection)elements.nextElement ();
        out.println ("CONNECTED TO " + currConn.theClient.getInetAddress ()
                                                      .getHostAddress () + ":"
          + currConn.theClient.getPort () + " ON PORT " +
            currConn.theClient.getLocalPort () + " FOR SERVICE " + currConn
                                                                   .theService
                                                                   .getClass ()
                                                                   .getName ());
      }
    }

    /**
     * Holds the manager lock for the whole loop. stopConnection re-enters it on this thread
     * through removeConnection, and Connection threads finishing on their own wait until the loop
     * ends.
     */
    public synchronized void closeConnectionManager()
    {
      AQjmsOracleDebug.trace(3, "ConectionManager.closeConnectionManager", 
                             "stopping ConnManager");
      Connection currConn;
      Enumeration elements = this.m_connectionList.elements ();

      while (elements.hasMoreElements ())
      {
        currConn = (Connection)elements.nextElement ();
        AQjmsOracleDebug.trace(4, "closeConnectionManager", 
                               "before stopConnection");
        currConn.stopConnection ();
        AQjmsOracleDebug.trace(4, "closeConnectionManager", 
                               "after stopConnection");
      }
    }
  }

  /**
   * Repeatedly polls one consumer through the session on its own thread. It ends when no message
   * is found, when stopPoller is called, or on any exception, and always deregisters itself in
   * finally.
   */
  public static class Poller extends Thread
  {
   AQjmsSession theSession;
   AQjmsConsumer   theConsumer;
    /**
     * Set by stopPoller from closePollerManager; checked only between pollMessage calls, so a call
     * in progress finishes first.
     */
    volatile boolean stopped;

    private final AQjmsEventListener eventListener;

    public Poller(AQjmsEventListener aq_event_listener, 
                  AQjmsSession sess, AQjmsConsumer consumer)
    {
      this.eventListener = aq_event_listener;
      theSession = sess;
      theConsumer = consumer;
      stopped = false;
    }

    public void stopPoller()
    {
      stopped = true;
    }

    public void run()
    {
      boolean new_message = true;

      AQjmsOracleDebug.trace(3, "PollerManager.run", "enter");

      try
      {
         while (!stopped)
         {
            // Polling continues while this returns true. If it returns true, true and then false,
            // the thread makes three calls and exits.
            new_message = theSession.pollMessage(theConsumer);              
            if (new_message)
            { 
               AQjmsOracleDebug.trace(3, "PollerManager.run",
                                      "found a message");
            }
            else
            { 
               break;                  // no message to get so exit
            } 
         }
      }
      catch (AQjmsException qe)
      { 
         AQjmsOracleDebug.trace(3, "Polling:run", "exception");
         return;
      }
      catch (Exception e)
      { 
         AQjmsOracleDebug.trace(3, "Polling:run", "exception2");
         return;
      }
      finally
      {
         // Frees this poller's slot so addPoller can start another one in its place.
         eventListener.thePollerManager.removePoller(this);
         AQjmsOracleDebug.trace(3, "Polling:run", "exit");
      }
      
    }
  }

  /**
   * Caps how many Poller threads run at once; the table maps each poller to itself.
   */
  public class PollerManager
  {
    Hashtable m_pollerList;

    int maxThreads;

    public PollerManager(int maxThreads)
    {
      this.maxThreads = maxThreads;
      m_pollerList = new Hashtable ();

      AQjmsOracleDebug.trace(4, "PollerManager-constructor",
                             "Created poller manager.  Max threads: " + maxThreads);
    }

    /**
     * Returns false without starting the thread when full. For example, with maxThreads 4 and four
     * registered pollers, a fifth is refused. Registration comes before start so the poller's own
     * removePoller finds its entry.
     */
    public synchronized boolean addPoller (Poller poller)
    {
      AQjmsOracleDebug.trace(3, "PollerManager.addPoller", "enter");
      if (m_pollerList.size () >= maxThreads)
      {          
        return (false);
      }
      else
      {
        m_pollerList.put (poller, poller);
        poller.start ();
      }
      AQjmsOracleDebug.trace(3, "PollerManager.addPoller", "exit");
      return(true);
    }

    /**
     * Returns true only if the poller was registered; the result is not used by Poller.run.
     */
    synchronized boolean removePoller (Poller poller)
    {
      Object rem;
       rem = m_pollerList.remove (poller);
       if (rem != null)
       {
          return(true);
       }
       else
          return(false);
    }

    /**
     * Only flags each poller and does not wait for it. Pollers remove themselves later, and their
     * removePoller calls block until this method releases the lock.
     */
    public synchronized void closePollerManager()
    {
      AQjmsOracleDebug.trace(3, "PollerManager.closePollerManager", "entry");
      Poller currPoller;
      Enumeration elements = this.m_pollerList.elements ();

      while (elements.hasMoreElements ())
      {
        currPoller = (Poller)elements.nextElement ();
        AQjmsOracleDebug.trace(4, 
                               "PollerManager.closePollerManager", "bef stopPoller");
        currPoller.stopPoller ();
        AQjmsOracleDebug.trace(4, 
                               "PollerManager.closePollerManager", "after stopPoller");
      }
      AQjmsOracleDebug.trace(3, "PollerManager.closePollerManager", "exit");
    }
  }
}
