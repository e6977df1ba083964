// Stand-in for Oracle's JDBC driver type oracle.sql.ArrayDescriptor (written from the project's calls).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** Describes a collection type by its SQL name. */
public class ArrayDescriptor
{
    private final String name;

    private ArrayDescriptor(String name)
    {
        this.name = name;
    }

    public static ArrayDescriptor createDescriptor(String name, Connection c) throws SQLException
    {
        if (name == null)
            throw new SQLException("Invalid collection type name: null");
        return new ArrayDescriptor(name);
    }

    public String getName()
    {
        return name;
    }

    /** The element type of the collections the project uses, or null for another collection. */
    public String getBaseName()
    {
        if (name.equalsIgnoreCase("SYS.AQ$_RECIPIENTS"))
            return "SYS.AQ$_AGENT";
        if (name.equalsIgnoreCase("SYS.AQ$_JMS_USERPROPARRAY"))
            return "SYS.AQ$_JMS_USERPROPERTY";
        return null;
    }
}
