package oracle.AQ;

import java.sql.Timestamp;

/**
 *
 * The properties of an AQ message. Priority, expiration and
 * correlation are sent with an enqueue; a dequeue fills them and
 * the enqueue time.
 */
public class AQMessageProperty
{
    int priority = 0;
    int expiration = -1;
    String correlation = null;
    Timestamp enqueue_time = null;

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

    public Timestamp getEnqueueTime()
    {
        return enqueue_time;
    }

}
