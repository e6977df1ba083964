/*
 * Maps the SYS.AQ$_AGENT object type to Java through SQLData, so a JDBC type map can turn agent
 * values into these objects and back.
 */
package oracle.AQ;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 *
 * An AQ agent (SQL type SYS.AQ$_AGENT): name, address and protocol.
 * JDBC type maps read and write it as SQLData.
 */
public class AQOracleAgent implements SQLData
{
    private String name;
    private String address;
    private int protocol;

    /**
     * The no-argument constructor lets the JDBC driver create the object before calling readSQL.
     */
    public AQOracleAgent()
    {
    }

    public AQOracleAgent(String name, String address, int protocol)
    {
        this.name = name;
        this.address = address;
        this.protocol = protocol;
    }

    public String getSQLTypeName() throws SQLException
    {
        return "SYS.AQ$_AGENT";
    }

    /**
     * Attributes are read in the order name, address, protocol; writeSQL must keep the same order
     * or the fields shift.
     */
    public void readSQL(SQLInput stream, String typeName) throws SQLException
    {
        name = stream.readString();
        address = stream.readString();
        protocol = stream.readInt();
    }

    public void writeSQL(SQLOutput stream) throws SQLException
    {
        stream.writeString(name);
        stream.writeString(address);
        stream.writeInt(protocol);
    }

}
