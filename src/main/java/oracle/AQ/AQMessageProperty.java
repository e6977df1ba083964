package oracle.AQ;

import java.sql.Timestamp;

/**
 *
 * The properties of an AQ message. Priority, delay, expiration,
 * correlation and exception queue are sent with an enqueue; a
 * dequeue fills all of them, with the number of dequeue attempts,
 * the enqueue time and the state.
 */
public class AQMessageProperty
{
    int priority = 0;
    int delay = 0;
    int expiration = -1;
    String correlation = null;
    String exception_queue = null;
    int attempts = 0;
    Timestamp enqueue_time = null;
    int state = 0;

    public int getPriority()
    {
        return priority;
    }

    /**
     * @param prio                 Smaller numbers are dequeued first
     */

    public void setPriority(int prio)
    {
        priority = prio;
    }

    public int getDelay()
    {
        return delay;
    }

    /**
     * @param seconds              Seconds before the message can be dequeued; 0 for none
     */

    public void setDelay(int seconds)
    {
        delay = seconds;
    }

    public int getExpiration()
    {
        return expiration;
    }

    /**
     * @param seconds              Seconds the message can be dequeued once ready; -1 for never expiring
     */

    public void setExpiration(int seconds)
    {
        expiration = seconds;
    }

    public String getCorrelation()
    {
        return correlation;
    }

    public void setCorrelation(String corrid)
    {
        correlation = corrid;
    }

    public String getExceptionQueue()
    {
        return exception_queue;
    }

    /**
     * @param queue                Should be "owner.name" of the queue expired messages go to; null for the default
     */

    public void setExceptionQueue(String queue)
    {
        exception_queue = queue;
    }

    public int getDequeueAttempts()
    {
        return attempts;
    }

    public Timestamp getEnqueueTime()
    {
        return enqueue_time;
    }

    /**
     * @return 0 ready, 1 waiting, 2 processed, 3 expired
     */

    public int getState()
    {
        return state;
    }

}
