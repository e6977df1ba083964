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
        return new ArrayDescriptor(name);
    }

    /** The element type of SYS.AQ$_JMS_USERPROPARRAY (the collection a MutableArray holds here), else null. */
    public String getBaseName()
    {
        return name.equalsIgnoreCase("SYS.AQ$_JMS_USERPROPARRAY") ? "SYS.AQ$_JMS_USERPROPERTY" : null;
    }
}
