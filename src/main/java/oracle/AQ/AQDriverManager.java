package oracle.AQ;

import java.io.PrintWriter;
import java.util.Vector;

/**
 *
 * This class keeps the registered AQ drivers and hands out AQ
 * sessions. It also holds the writer the AQ traces go to.
 */
public class AQDriverManager
{
    private static Vector drivers = new Vector();
    private static PrintWriter print_writer = new PrintWriter(System.out, true);

    public static void registerDriver(AQDriver driver)
    {
        drivers.addElement(driver);
    }

    /**
     * This method creates an AQSession with the first registered
     * driver that accepts the configuration data.
     * @param configData Is a implementation specific configuration data (a java.sql.Connection for AQOracleDriver)
     * @exception AQException if no driver accepts it
     * @return AQSession
     */

    public static AQSession createAQSession(Object configData) throws AQException
    {
        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, "AQDriverManager.createAQSession", "entry");

        for (int i = 0; i < drivers.size(); i++)
        {
            AQDriver driver = (AQDriver) drivers.elementAt(i);

            if (driver.acceptsObject(configData))
                return driver.createAQSession(configData);
        }
        AQUtil.throwAQEx(183);
        return null;
    }

    public static PrintWriter getPrintWriter()
    {
        return print_writer;
    }

    /**
     * The OCI AQ native library does not exist in this build:
     * messages always go through JDBC.
     * @return boolean false
     */

    public static boolean isOciAQEnabled()
    {
        return false;
    }

}
