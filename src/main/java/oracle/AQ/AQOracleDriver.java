package oracle.AQ;

import java.sql.Connection;

/**
 *
 * This class is the implemetation of AQDriver for Oracle 8.1.x.
 * There exists one driver for an implementation. This driver
 * must be registered at the driver manager.
 */
public class AQOracleDriver implements AQDriver
{
    /**
     * Runs once at class load, so loading this class is what makes the driver known to
     * AQDriverManager.
     */
    static
    {
        try {
            AQDriverManager.registerDriver(new AQOracleDriver());
        } catch (Exception e) {
            // A registration failure is only traced, not rethrown; the class still loads but the
            // driver stays unregistered.
            AQOracleDebug.traceEx(AQOracleDebug.AQ_ORA_TR3, "Error during driver registration", e);
        }
    }

    /**
     * This method creates an AQSession with implementation
     * specific cofiguration.
     * @param configData Is a implementation specific configuration data
     * @exception AQException on error
     * @return AQSession
     */

    public AQSession createAQSession(Object configData) throws AQException
    {
        AQOracleSession session = null;
        Class cls = null;

        try
        {
            cls = Class.forName ("java.sql.Connection");
        }
        catch (Exception e)
        {
            AQUtil.throwAQEx(109);
        }

        // Null config fails with 111 and any non-Connection object with 112; only a Connection
        // yields a session.
        if (configData == null)
            AQUtil.throwAQEx(111);

        else if (cls.isInstance(configData))
            session = new AQOracleSession((Connection) configData);

        else
            AQUtil.throwAQEx(112);

        return session;
    }


    /**
     * This method checks whether the driver accepts
     * the configuration data.
     * @param configData Is a implementation specific configuration data
     * @return boolean
     * @exception AQException on error
     */

    public boolean acceptsObject(Object configData) throws AQException
    {
        Class cls = null;

        // Null returns false before the class lookup, so it never raises 109.
        if (configData == null)
            return false;

        try
        {
            cls = Class.forName ("java.sql.Connection");
        }
        catch (Exception e)
        {
            AQUtil.throwAQEx(109);
        }

        if (cls.isInstance(configData))
            return true;
        else
            return false;
    }

    public String toString()
    {
        return ("AQ Oracle RDBMS driver 8.1.4");

    }

}
