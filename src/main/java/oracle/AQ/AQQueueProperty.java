package oracle.AQ;

/**
 *
 * The properties of a queue: queue type, maximum number of retries,
 * retry interval, retention time and comment.
 */
public class AQQueueProperty
{
    public static final int NORMAL = 0;
    public static final int EXCEPTION = 1;

    protected int type = NORMAL;
    private int max_retries = 5;
    private double retry_interval = 0;
    private double retention_time = 0;
    private String comment = null;

    public int getQueueType()
    {
        return type;
    }

    /**
     * This method sets the queue type.
     * @param qtype                Should be NORMAL or EXCEPTION
     * @exception AQException      If qtype is neither
     */

    public void setQueueType(int qtype) throws AQException
    {
        if ((qtype != NORMAL) && (qtype != EXCEPTION))
            AQUtil.throwAQEx(180);

        type = qtype;
    }

    public int getMaxRetries()
    {
        return max_retries;
    }

    public void setMaxRetries(int retries)
    {
        max_retries = retries;
    }

    /**
     * @return the delay in seconds before a message is retried
     */

    public double getRetryInterval()
    {
        return retry_interval;
    }

    public void setRetryInterval(double interval)
    {
        retry_interval = interval;
    }

    /**
     * @return the seconds a dequeued message is kept; -1 is forever
     */

    public double getRetentionTime()
    {
        return retention_time;
    }

    public void setRetentionTime(double time)
    {
        retention_time = time;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String qcomment)
    {
        comment = qcomment;
    }

}
