/*
 * Static logging helper for the package. It keeps a shared writer over an output stream, a DEBUG
 * flag, and a trace level read from the system property oracle.jms.traceLevel. trace, traceEx and
 * traceErr write a line prefixed with the thread name and method when the trace level reaches the
 * requested level. print and println write only while DEBUG is set. setDebug and setTraceLevel
 * also pass their setting on to oracle.AQ.AQOracleDebug, and setLogStream redirects all later
 * output.
 */
package oracle.jms;

import java.io.OutputStream;
import java.io.PrintWriter;

/** This class is for AQJms Oracle debugging purposes.
*/

public class AQjmsOracleDebug
{
  /* Private Constructor */
  private AQjmsOracleDebug() {}

  static OutputStream logstream = System.out;
  static PrintWriter pstream = new PrintWriter(logstream);

  public static boolean DEBUG = false;

  /**
   * Integer.getInteger falls back to 0 when the property is absent or not an integer, so no trace
   * call with level 1 or more prints.
   */
  private static int TRACE_LEVEL  = Integer.getInteger("oracle.jms.traceLevel", 0).intValue();

  public static final int AQ_ORA_TR1 = 1;
  public static final int AQ_ORA_TR2 = 2;
  public static final int AQ_ORA_TR3 = 3;
  public static final int AQ_ORA_TR4 = 4;
  public static final int AQ_ORA_TR5 = 5;

  public static void setDebug(boolean onoff)
  {
    DEBUG = onoff;
    oracle.AQ.AQOracleDebug.setDebug(onoff);
  }

  public static void setTraceLevel (int level)
  {
    // Clamps to 0..5, for example 9 becomes 5, -2 becomes 0 and 3 stays 3.
    if (level > AQ_ORA_TR5)
    {
      TRACE_LEVEL = AQ_ORA_TR5;
    }
    else if (level < 0)
    {
      TRACE_LEVEL = 0;
    }
    else
    {
      TRACE_LEVEL = level;
    }
    // Passes the caller's level as given, so with 9 this call receives 9 while TRACE_LEVEL holds
    // 5.
    oracle.AQ.AQOracleDebug.setTraceLevel(level);
  }

  public static int getTraceLevel()
  {
    return TRACE_LEVEL;
  }

  public static OutputStream getLogStream()
  {
    return logstream;
  }

  public static void setLogStream(OutputStream s)
  {
    logstream = s;
    // The writer must be rebuilt because the old one still wraps the previous stream.
    pstream = new PrintWriter(logstream);
  }

  static void trace(int level, String method, String msg)
  {
    // A higher TRACE_LEVEL prints more: at 3, calls with levels 1 to 3 print and calls with 4 or 5
    // do not.
    if (TRACE_LEVEL >= level)
    {
      pstream.println(Thread.currentThread().getName()+"  "+ method+ ":  " + msg);
      // The writer is built without autoflush, so each line is flushed to appear at once.
      pstream.flush();
    }
  }

  static void traceEx(int level, String method, Exception ex)
  {
    if (TRACE_LEVEL >= level)
    {
      pstream.println(Thread.currentThread().getName()+"  " + method+ ": Exception: " + ex);
      // Only at level 5 is the full stack trace written; below that, only the exception's string
      // form.
      if ((TRACE_LEVEL >= 5) && ( ex != null))
      {
        ex.printStackTrace(pstream);
      }
      pstream.flush();
    }
  }

  static void traceErr(int level, String method, Error err)
  {
    if (TRACE_LEVEL >= level)
    {
      pstream.println(Thread.currentThread().getName()+"  " + method+ ": Error: " + err);
      if ((TRACE_LEVEL >= 5) && ( err!= null))
      {
        err.printStackTrace(pstream);
      }
      pstream.flush();
    }
  }

  static void print(String msg)
  {
    if (DEBUG)
    {
      // Unlike println, this adds no thread-name prefix or line break.
      pstream.print(msg);
      pstream.flush();
    }
  }

  static void println(String msg)
  {
    if (DEBUG)
    {
      pstream.println(Thread.currentThread().getName()+"  " + msg);
      pstream.flush();
    }
  }
}
