/*
 * Queue table handle: reports whether it is secure, and drops it.
 */
package oracle.AQ;

/**
 *
 * A queue table.
 */
public interface AQQueueTable
{
    boolean isSecure() throws AQException;

    void drop(boolean force) throws AQException;
}
