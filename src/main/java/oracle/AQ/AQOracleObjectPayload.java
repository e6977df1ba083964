/*
 * Holds an object payload in one of four forms, STRUCT, SQLData, CustomDatum or ORAData, keeping
 * at most one of them non-null at a time. A constructor or setPayloadData picks the form from the
 * argument's type and clears the other three. getPayloadData hands back whichever form is held as
 * a plain Object, while the package-private getters return each form separately, null when it is
 * not the one held.
 */
package oracle.AQ;

import java.sql.SQLData;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 *
 * This is the implementation specific payload for
 * Oracle 8.1.x
 */
public class AQOracleObjectPayload implements AQObjectPayload
{
    /**
     * Every constructor and every successful setPayloadData branch sets one of these four fields
     * and nulls the rest, so readers can test each for null to learn the form.
     */
    private STRUCT obj_str_data;
    private SQLData obj_sql_data;
    private oracle.sql.CustomDatum obj_cust_data;
    private oracle.sql.ORAData obj_ora_data;

    public AQOracleObjectPayload(STRUCT sdata)
    {
        obj_str_data = sdata;
        obj_sql_data = null;
        obj_cust_data = null;
        obj_ora_data = null;
    }

    public AQOracleObjectPayload(SQLData sdata)
    {
        obj_str_data = null;
        obj_sql_data = sdata;
        obj_cust_data = null;
        obj_ora_data = null;
    }

    public AQOracleObjectPayload(CustomDatum ddata)
    {
        obj_str_data = null;
        obj_sql_data = null;
        obj_cust_data = ddata;
        obj_ora_data = null;
    }

    public AQOracleObjectPayload(ORAData ordata)
    {
        obj_str_data = null;
        obj_sql_data = null;
        obj_cust_data = null;
        obj_ora_data = ordata;
    }

    /**
     * With all four fields null, getPayloadData returns null until setPayloadData stores
     * something.
     */
    public AQOracleObjectPayload()
    {
        obj_str_data = null;
        obj_sql_data = null;
        obj_cust_data = null;
        obj_ora_data = null;
    }

    /**
     * A null argument throws code 104, and a type that matches none of the four throws 195; a
     * failed Class.forName throws 109.
     */
    public void setPayloadData(Object data) throws AQException
    {
        Class cls = null;

        if (data == null)
            AQUtil.throwAQEx (104);

        try
        {
            cls = Class.forName ("oracle.sql.CustomDatum");
        }
        catch (Exception e)
        {
            AQUtil.throwAQEx(109);
        }

        // The tests run in a fixed order and the first match wins, so an object implementing both
        // CustomDatum and ORAData is stored as CustomDatum, and one implementing SQLData and
        // extending STRUCT is stored as SQLData.
        if (cls.isInstance(data) == true)
        {
            AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR5,"AQOracleObjectPayload.setPayloadData","CustomDatum");
            obj_cust_data = (CustomDatum) data;
            // Clearing the other three fields keeps a payload from holding two forms after being
            // reset to a new type.
            obj_ora_data = null;
            obj_str_data = null;
            obj_sql_data = null;
            return;
        }

        try
        {
            cls = Class.forName ("oracle.sql.ORAData");
        }
        catch (Exception e)
        {
            AQUtil.throwAQEx(109);
        }

        if (cls.isInstance(data) == true)
        {
            AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR5,"AQOracleObjectPayload.setPayloadData","ORAData");
            obj_ora_data = (ORAData) data;
            obj_cust_data = null;
            obj_str_data = null;
            obj_sql_data = null;
            return;
        }

        try
        {
            cls = Class.forName ("java.sql.SQLData");
        }
        catch (Exception e)
        {
            AQUtil.throwAQEx(109);
        }

        if (cls.isInstance(data) == true)
        {
            AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR5,"AQOracleObjectPayload.setPayloadData","SQLData");
            obj_sql_data = (SQLData) data;
            obj_str_data = null;
            obj_cust_data = null;
            obj_ora_data = null;
            return;
        }

        try
        {
            cls = Class.forName ("oracle.sql.STRUCT");
        }
        catch (Exception e)
        {
            AQUtil.throwAQEx(109);
        }
        if (cls.isInstance(data) == true)
        {
            AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR5,"AQOracleObjectPayload.setPayloadData","STRUCT  "+data);
            obj_str_data = (STRUCT) data;
            obj_sql_data = null;
            obj_cust_data = null;
            obj_ora_data = null;
            return;
        }

        AQUtil.throwAQEx(195);
    }

    /**
     * Only one field is ever non-null, so this chain returns the single stored form, or null for
     * an empty payload.
     */
    public Object getPayloadData() throws AQException
    {
        if (obj_cust_data != null)
            return obj_cust_data;

        else if (obj_ora_data != null)
            return obj_ora_data;

        else if (obj_sql_data != null)
            return obj_sql_data;

        else if (obj_str_data != null)
            return obj_str_data;

        else
            return null;
    }

    /**
     * Returns null unless the payload was last set from a STRUCT.
     */
    STRUCT getStruct()
    {
        return obj_str_data;
    }

    SQLData getSqlData()
    {
        return obj_sql_data;
    }

    CustomDatum getCustomDatum()
    {
        return obj_cust_data;
    }

    ORAData getORAData()
    {
        return obj_ora_data;
    }

}
