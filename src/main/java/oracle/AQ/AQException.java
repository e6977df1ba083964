package oracle.AQ;

/**
 *
 * This is the exception raised by the AQ layer. It carries the AQ
 * error number (or the ORA number of a database error) and the
 * exception that caused it, if any.
 */
public class AQException extends RuntimeException
{
    private int err_code;

    public AQException(String msg, int errcode)
    {
        this(msg, errcode, null);
    }

    public AQException(String msg, int errcode, Exception next)
    {
        super(msg, next);
        err_code = errcode;
    }

    /**
     * This method returns the AQ error number, or the ORA error
     * number when the error came from the database.
     * @return int
     */

    public int getErrorCode()
    {
        return err_code;
    }

    /**
     * This method returns the exception that caused this one
     * (for example the SQLException of a database error), or null.
     * @return Exception
     */

    public Exception getNextException()
    {
        return (Exception) getCause();
    }

}
