/*
 * Wraps a database REF to a SYS.AQ$_JMS_USERPROPERTY object. create stores the REF datum, toDatum
 * hands back the same REF, getValue reads the referenced object and builds an AQjmsProperty from
 * it, and setValue writes a property back through the REF.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.REF;
import oracle.sql.STRUCT;

/**
 * <br><pre>
 * ROSETTA TYPE MAPPING
 * ====================
 *  Oracle Type            ----> Java Class 
 * =================              ==========
 * AQ$_JMS_USERPROPERTY  ----> AQjmsPropertyRef
 * </pre>
 */ 

public class AQjmsPropertyRef implements ORAData, ORADataFactory
{  
	public static final String _SQL_BASETYPE = "SYS.AQ$_JMS_USERPROPERTY";
	public static final int _SQL_TYPECODE = 2006;
 
	REF _ref;
  
	/**
	 * Its _ref stays null; it serves only as the factory whose create makes real instances.
	 */
	static final AQjmsPropertyRef _AQjmsPropertyRefFactory = new AQjmsPropertyRef();
  
	public static ORADataFactory getFactory()
	{
		return _AQjmsPropertyRefFactory;
	}
  
	public Datum toDatum(Connection c) throws SQLException
	{
		return _ref;
	}

	public ORAData create(Datum d, int sqlType) throws SQLException 
	{ 
		if (d == null) return null;
		AQjmsPropertyRef r = new AQjmsPropertyRef();
		r._ref = (REF) d;
		return r;
	}
  
	public AQjmsProperty getValue() throws SQLException
	{
		// Reads the referenced STRUCT through the REF and passes it to AQjmsProperty's factory
		// with the REF type code 2006.
		return (AQjmsProperty) AQjmsProperty.getFactory().create((Datum) _ref.getValue(), 2006);
	}

	public void setValue(AQjmsProperty c) throws SQLException
	{
		// Builds the STRUCT on the REF's own connection, so it is written through the same session
		// that holds the REF.
		_ref.setValue((STRUCT) c.toDatum(_ref.getConnection()));
	}
}
