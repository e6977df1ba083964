package oracle.AQ;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jms.AQjmsSignature;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 *
 * The signature of a message (SQL type SYS.AQ$_SIG_PROP), kept as the
 * value the database gave. The factory makes AQjmsSignature objects.
 */
public class AQSignature implements ORAData, ORADataFactory
{
    private STRUCT sig_prop = null;

    public static ORADataFactory getFactory()
    {
        return new AQjmsSignature();
    }

    /**
     * This method returns the signature as the database gave it, or an
     * empty SYS.AQ$_SIG_PROP (signature, canonicalization and digest
     * algorithm all null) for a signature made by the caller.
     */

    public Datum toDatum(Connection c) throws SQLException
    {
        if (sig_prop != null)
            return sig_prop;
        else
            return new STRUCT("SYS.AQ$_SIG_PROP", c, new Object[3]);
    }

    public ORAData create(Datum d, int sqlType) throws SQLException
    {
        if (d == null)
            return null;

        AQSignature sig = new AQjmsSignature();
        sig.sig_prop = (STRUCT) d;
        return sig;
    }

}
