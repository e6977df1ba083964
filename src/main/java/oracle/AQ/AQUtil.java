package oracle.AQ;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jms.AQjmsError;

/**
 *
 * Helpers of the AQ layer: raising AQExceptions with the texts of the
 * oracle.jms.AQjmsMessages bundle, and running statements with every
 * SQLException wrapped into an AQException.
 */
public class AQUtil
{
    public static void throwAQEx(int errno) throws AQException
    {
        throwAQEx(errno, null, null);
    }

    public static void throwAQEx(int errno, String arg) throws AQException
    {
        throwAQEx(errno, arg, null);
    }

    /**
     * This method throws an AQException with the text of message errno,
     * arg ("" if null) in the place of {0}, and next as its next exception.
     */

    static void throwAQEx(int errno, String arg, Exception next) throws AQException
    {
        AQException ex = new AQException(AQjmsError.getMessage(errno, arg, null), errno, next);

        AQOracleDebug.traceEx(AQOracleDebug.AQ_ORA_TR3, "AQUtil.throwAQEx", ex);
        throw ex;
    }

    /**
     * This method returns an AQException for a database error: its
     * error code is the ORA number, its next exception the SQLException.
     */

    static AQException sqlEx(String func, SQLException e)
    {
        AQOracleDebug.traceEx(AQOracleDebug.AQ_ORA_TR3, func, e);
        return new AQException(e.getMessage(), e.getErrorCode(), e);
    }

    /**
     * This method returns "owner.name", or name if there is no owner.
     */

    static String qualify(String owner, String name)
    {
        if ((owner == null) || owner.equals(""))
            return name;
        else
            return owner + "." + name;
    }

    /**
     * This method returns the PL/SQL literal of a boolean (PL/SQL booleans cannot be bound).
     */

    static String sqlBool(boolean b)
    {
        return (b ? "TRUE" : "FALSE");
    }

    /**
     * This method binds args to the placeholders 1, 2, ... of stmt: null,
     * Integer, Double, Timestamp, byte[] (RAW), String, or an object value.
     */

    static void bind(PreparedStatement stmt, Object[] args) throws SQLException
    {
        for (int i = 0; i < args.length; i++)
        {
            if (args[i] == null)
                stmt.setNull(i + 1, Types.VARCHAR);
            else if (args[i] instanceof Integer)
                stmt.setInt(i + 1, ((Integer) args[i]).intValue());
            else if (args[i] instanceof Double)
                stmt.setDouble(i + 1, ((Double) args[i]).doubleValue());
            else if (args[i] instanceof Timestamp)
                stmt.setTimestamp(i + 1, (Timestamp) args[i]);
            else if (args[i] instanceof byte[])
                stmt.setBytes(i + 1, (byte[]) args[i]);
            else if (args[i] instanceof String)
                stmt.setString(i + 1, (String) args[i]);
            else
                stmt.setObject(i + 1, args[i]);
        }
    }

    /**
     * This method runs the PL/SQL block sql with args bound, on conn.
     */

    static void execute(Connection conn, String func, String sql, Object[] args) throws AQException
    {
        PreparedStatement stmt = null;

        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, func, sql);
        try
        {
            stmt = conn.prepareCall(sql);
            bind(stmt, args);
            stmt.execute();
        }
        catch (SQLException e)
        {
            throw sqlEx(func, e);
        }
        finally
        {
            close(stmt);
        }
    }

    static void close(Statement stmt)
    {
        try
        {
            if (stmt != null)
                stmt.close();
        }
        catch (SQLException e)
        {
            AQOracleDebug.traceEx(AQOracleDebug.AQ_ORA_TR3, "AQUtil.close", e);
        }
    }

}
