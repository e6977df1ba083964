package oracle.AQ;

/**
 *
 * An AQ driver creates AQ sessions from implementation specific
 * configuration data. Drivers register at the AQDriverManager.
 */
public interface AQDriver
{
    AQSession createAQSession(Object configData) throws AQException;

    boolean acceptsObject(Object configData) throws AQException;
}
