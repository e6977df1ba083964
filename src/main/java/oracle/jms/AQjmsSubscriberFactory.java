/*
 * A JNDI object factory that resolves a directory entry for an AQ agent or subscriber.
 * getObjectInstance accepts only references whose class name is AQjmsConsumer or AQjmsAgent. It
 * reads the named entry with an object-scope search and follows alias entries through their
 * pointer attribute. It then splits the cn attribute into agent name, address and protocol, kept
 * in instance fields. Agent entries yield an AQjmsAgent; aq_subscriber entries only fill the rule
 * and transformation fields, and every non-agent type returns null. Naming failures become JMS
 * error 205, and SQL failures are wrapped in AQjmsException.
 */
package oracle.jms;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.ObjectFactory;

/**
 * This class reads subscribers and agents from the directory
 * and instantiates an instance of AQjmsAgent for agents
 */

public class AQjmsSubscriberFactory implements ObjectFactory
{
  // AQ Agent attributes
  private String ag_name = null;
  /**
   * Filled from the cn attribute; certificate comes from orclDBAQPointerAttr and is read only for
   * agent entries.
   */
  private String address = null;
  private int    protocol = 0;
  private String certificate = null;

  // AQ Consumer attributes
  private String rule = null;
  /**
   * Filled from orclDBAQGeneric values, only for aq_subscriber entries.
   */
  private String transformation = null;

  // Constants needed by the class
  final static  String ALIAS_TYPE = "alias";
  /**
   * Directory object types are lowercased before comparison, so these constants must stay
   * lowercase.
   */
  final static  String AGENT_TYPE = "agent";
  final static  String AQSUB_TYPE = "aq_subscriber";
  final static  String JMSUB_TYPE = "jms_subscriber";
  /**
   * Prefixes of orclDBAQGeneric values; the single character right after the prefix is skipped
   * when the value is taken.
   */
  final static  String RULE_ATTR = "rule";
  final static  String TRANS_ATTR = "transformation";

  public AQjmsSubscriberFactory()
  {
  }

  /**
   * This method takes value from refObj/attr and manufactures corresponding object
   *
   * @param refObj   Object containing reference information
   */
  public Object getObjectInstance(Object refObj, Name name, Context ctx,
                                  Hashtable env) throws JMSException
   {

     // A null refObj casts to null and is caught by the check below; any object that is not a
     // Reference throws ClassCastException here.
     Reference ref = (Reference) refObj;
     
     AQjmsOracleDebug.trace(4,"AQjmsSubscriberFactory.getObjectInstance", "entry");

     if (ref == null)
     {
       AQjmsOracleDebug.trace(3, "AQjmsSubscriberFactory.getObjectInstance",
                              "Reference object is null");
       return null;
     }
    
     /* Check if this method is being called to get an object of class
      * AQjmsAgent or AQjmsConsumer as expected.
      * Return null - if object class is not as expected */
     if (!ref.getClassName().equals("oracle.jms.AQjmsConsumer") &&
         !ref.getClassName().equals("oracle.jms.AQjmsAgent") )
     {
        AQjmsOracleDebug.trace(3, "AQjmsConnectionFactory.getObjectInstance",
                               "unable to manufacture object of class: "+
                               ref.getClassName());
        return null;
     }
     
     try 
     {
       // search only the named object itself
       SearchControls ctrls = new SearchControls();
       // OBJECT_SCOPE limits the search to the named entry itself, so only the first result is
       // used.
       ctrls.setSearchScope(SearchControls.OBJECT_SCOPE);
       NamingEnumeration answer = ((DirContext)ctx).search(name,
                                                     "(objectclass=*)", ctrls);
                    
       if (answer == null)
       {
         AQjmsOracleDebug.trace(3, "AQjmsSubscriberFactory.getObjectInstance",
                                "failed to search attributes of subscriber "+ 
                                name.get(0) );
         return null;
       }

       // initialise with the first entry
       Attributes attrs = ((SearchResult)answer.next()).getAttributes();
       answer.close();
       String obj_type = (String) attrs.get("orclDBAQObjType").get();

       // follow aliases to the object they point to
       while (obj_type.toLowerCase().equals(ALIAS_TYPE))
       {
         // An alias holds its target's name in orclDBAQPointerAttr. Each hop searches that name
         // from a new InitialDirContext built from env, and the loop repeats until the entry is
         // not an alias.
         String ptr_attr_name = (String) attrs.get("orclDBAQPointerAttr").get();
         DirContext dir = new InitialDirContext(env);
         answer = dir.search(ptr_attr_name, "(objectclass=*)", ctrls);

         if (answer == null)
         {
           AQjmsOracleDebug.trace(3, "AQjmsSubscriberFactory.getObjectInstance",
                                  "failed to search attributes of object "+
                                  ptr_attr_name);
           return null;
         }
         attrs = ((SearchResult)answer.next()).getAttributes();
         answer.close();
         // Each hop's context is closed before the next iteration opens another.
         dir.close();
         obj_type = (String) attrs.get("orclDBAQObjType").get();
       }

       if (obj_type.toLowerCase().equals(AGENT_TYPE)   ||
           obj_type.toLowerCase().equals(AQSUB_TYPE)   ||
           obj_type.toLowerCase().equals(JMSUB_TYPE)  )
       {
         // Example: for jms_subscriber cn "OWNER.SUB:addr:2", the dot is at 5 and the colons at 9
         // and 14, giving ag_name "SUB", address "addr" and protocol 2; agent and aq_subscriber
         // names start at index 0 instead.
         String cn = (String) attrs.get("cn").get();
       
         int sub_owner_index = (obj_type.toLowerCase().equals(JMSUB_TYPE)) ?
                                cn.indexOf('.') : 0;
         int ag_name_index = cn.indexOf(':');
         int address_index = (ag_name_index == -1) ? -1 : 
                              cn.indexOf(':', ag_name_index+1);
       
         // Two colons are required, plus a dot for jms_subscriber; without them no object is
         // built.
         if ( (address_index == -1) || (sub_owner_index == -1)) // not of the right format
         {
           AQjmsOracleDebug.trace(3, "AQjmsSubscriberFactory.getObjectInstance",
                                  "attribute cn is of bad format "+cn);
           return null;
         }
       
         // An empty piece leaves its field untouched: a leading colon skips the name, adjacent
         // colons skip the address, and a trailing colon skips the protocol.
         if (ag_name_index > 0)
           ag_name = cn.substring(obj_type.toLowerCase().equals(JMSUB_TYPE) ?
                                  sub_owner_index+1 : sub_owner_index, ag_name_index);
       
         if (address_index - ag_name_index > 1)
           address = cn.substring(ag_name_index+1, address_index);
         
         // A protocol that is not numeric throws NumberFormatException, which neither catch below
         // handles.
         if (address_index < cn.length()-1)
           protocol = Integer.valueOf(cn.substring(address_index+1)).intValue();
       }
       
       if (obj_type.toLowerCase().equals(AGENT_TYPE))
       {
         // For agents, certificate is read from the pointer attribute and the agent is built from
         // the name, address and protocol parsed out of cn.
         Object rtn_obj = null;

         // this is an agent - read its certificate
         certificate = (String) attrs.get("orclDBAQPointerAttr").get();
         rtn_obj = new AQjmsAgent(ag_name, address, protocol);
         
         AQjmsOracleDebug.trace(4,"AQjmsSubscriberFactory.getObjectInstance", "exit");
         return rtn_obj;
         
       }
       else if (obj_type.toLowerCase().equals(AQSUB_TYPE))
       {
         // this is a consumer - read the rule and transformation attributes
         Attribute attr = attrs.get("orclDBAQGeneric");
       
         // Each value of the multi-valued attribute is matched by case-insensitive prefix.
         // Example: a value starting with the 4-character "rule" keeps everything from index 5 on
         // as the rule.
         for (int i = 0; i < attr.size(); i++)
         {
           String entry = (String) attr.get(i);
         
           if (entry.toLowerCase().startsWith(RULE_ATTR))
               rule = entry.substring(RULE_ATTR.length()+1);
           else if (entry.toLowerCase().startsWith(TRANS_ATTR))
             transformation = entry.substring(TRANS_ATTR.length()+1);
         }
         
         // no consumer object is created here
         AQjmsOracleDebug.trace(4,"AQjmsSubscriberFactory.getObjectInstance", "exit");
         // No consumer object is built, so the caller gets null even after the rule and
         // transformation are read.
         return null;
       }
     }
     catch (NamingException ex)
     {
       AQjmsOracleDebug.traceEx(3,"AQjmsSubscriberFactory.getObjectInstance", ex);
       // The NamingException is passed along with error 205.
       AQjmsError.throwEx(205, ex);
     }
     catch (SQLException ex)
     {
       AQjmsOracleDebug.traceEx(3,"AQjmsSubscriberFactory.getObjectInstance", ex);
       throw new AQjmsException(ex);
     }

     AQjmsOracleDebug.trace(4,"AQjmsSubscriberFactory.getObjectInstance", "exit");
     
     // Reached for jms_subscriber entries and any unrecognised object type.
     return null;
  }
}
