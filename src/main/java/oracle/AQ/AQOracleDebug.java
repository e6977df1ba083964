/*
 * Writes debug and trace messages to the print writer obtained from AQDriverManager, flushing
 * after each write. Two static settings gate output independently: the DEBUG flag controls print
 * and println, and the trace level (kept within 0 to 5) controls trace and traceEx.
 */
package oracle.AQ;

import java.io.PrintWriter;

/**
 *
 * This class is for debugging purposes.
 */
public class AQOracleDebug
{
    public static boolean DEBUG = false; //debug flag
    private static int TRACE_LEVEL = 0;

    public static final int AQ_ORA_TR1 = 1;
    public static final int AQ_ORA_TR2 = 2;
    public static final int AQ_ORA_TR3 = 3;
    public static final int AQ_ORA_TR4 = 4;
    public static final int AQ_ORA_TR5 = 5;

    public static void setDebug(boolean flag)
    {
        DEBUG = flag;
    }

    public static void setTraceLevel(int level)
    {
        // Out-of-range levels are clamped, so setTraceLevel(9) stores 5 and setTraceLevel(-2)
        // stores 0, which suppresses any trace call with tlevel 1 or higher.
        if (level > 5)
            TRACE_LEVEL = 5;
        else if (level < 0)
            TRACE_LEVEL = 0;
        else
            TRACE_LEVEL = level;
    }

    public static void trace(int tlevel, String func, String msg)
    {
        PrintWriter pw = AQDriverManager.getPrintWriter();

        // A message prints when the current level is at least its level, e.g. level 3 prints
        // AQ_ORA_TR1 through AQ_ORA_TR3.
        if (TRACE_LEVEL >= tlevel)
        {
            pw.println(Thread.currentThread().getName() + "  " + func + ":  " + msg);
            pw.flush();
        }
    }

    public static void traceEx(int tlevel, String func, Exception e)
    {
        PrintWriter pw = AQDriverManager.getPrintWriter();

        if (TRACE_LEVEL >= tlevel)
        {
            pw.println(Thread.currentThread().getName() + "  " + func + ": Exception: " + e);
            // Stack traces appear only at the top level; a null exception still prints its header
            // line.
            if ((TRACE_LEVEL >= 5) && (e != null))
                e.printStackTrace(pw);
            pw.flush();
        }

    }

    public static void print(String str)
    {
        PrintWriter pw = AQDriverManager.getPrintWriter();

        if (DEBUG)
        {
            pw.print(str);
            pw.flush();
        }
    }

    public static void println(String str)
    {
        PrintWriter pw = AQDriverManager.getPrintWriter();

        if (DEBUG)
        {
            // Unlike print, each line is prefixed with the current thread's name.
            pw.println(Thread.currentThread().getName() + "  " + str);
            pw.flush();
        }
    }

}
