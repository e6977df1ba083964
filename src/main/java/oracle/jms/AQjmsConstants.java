package oracle.jms;

import oracle.AQ.AQConstants;

/* 
* Constants used by the OracleAQ implementation of JMS.
*/

public class AQjmsConstants extends AQConstants
{

    // These are ints so that we can use them in switch statements
    // JDBC driver consts

    static final int JDBC_OCI8         	        = 1 ;
    static final int JDBC_THIN         	        = 2 ;
    /**
     * Keep this in step with DEFAULT_JDBC_DRIVER_STR, which is the string form of the same
     * default.
     */
    static final int DEFAULT_JDBC_DRIVER	= JDBC_THIN;

    // destination types

    static final int QUEUE                      = 10 ;
    /**
     * Values are unique only within their own group. For example, 20 is TOPIC, SEL_CORRID,
     * STREAM_MESSAGE and BOOLEAN, so never compare constants from different groups.
     */
    static final int TOPIC                      = 20 ;

    // delivery modes

    static final int PERSISTENT                 = 2 ;
    /**
     * These match the javax.jms.DeliveryMode values (NON_PERSISTENT 1, PERSISTENT 2).
     */
    static final int NON_PERSISTENT             = 1 ;

    // priorities

    static final int DEFAULT_PRIORITY           = 1 ;
    /**
     * The JMS priority range runs from 0 to 9 inclusive.
     */
    static final int MIN_JMS_PRIORITY           = 0 ; // for JMS clients
    static final int MAX_JMS_PRIORITY           = 9 ; // for JMS clients

    // property types returned by getPropertyType
    static final int STRING_PROPERTY            = 100 ;
    static final int NUMBER_PROPERTY            = 200 ;

    // datatypes of message properties from JMS perspective
    static final int BOOLEAN                    = 20 ;
    static final int BYTE                       = 21 ;
    static final int SHORT                      = 22 ;
    static final int INT                        = 23 ;
    static final int LONG                       = 24 ;
    static final int FLOAT                      = 25 ;
    static final int DOUBLE                     = 26 ;
    static final int STRING                     = 27 ;
    static final int CHAR			= 28 ;
    static final int BYTE_ARRAY                 = 29 ;

    // arrival mode

    static final int DEVIATION_BEFORE           = 2 ;
    static final int DEVIATION_TOP              = 3 ;

    // message body access modes

    static final int READONLY              = 0 ;
    static final int WRITEONLY              = 1 ;
    static final int READWRITE              = 2 ;

    // sel_type is stored as addrtype

    static final int SUBS_RULE            	= 10 ;  // no selection 
    static final int SEL_CORRID           	= 20 ;  // on correlation id
    static final int SEL_MSGID           	= 30 ;  // on message id
    static final int ADT_RULE           	= 40 ;  // user-defined adt selection
    static final int SEL_DEQCND            	= 50 ;  // on dequeue conditions
   

    // message type mapping

    static final int BYTES_MESSAGE        = 10 ;
    static final int STREAM_MESSAGE       = 20 ;


    // queue types
    public static final int NORMAL	     = 0;
    public static final int EXCEPTION    = 1;    
 
    // WAIT_TIME constants for receives
    public static final int WAIT_FOREVER=-1;
    /**
     * WAIT_FOREVER (-1) and WAIT_NONE (0) are sentinel receive wait times.
     */
    public static final int WAIT_NONE   = 0;

    // JDBC Driver type string representations

    static final String DEFAULT_JDBC_DRIVER_STR = "thin";

    // Size limits

    static final int MAX_HEADER_PROP_SIZE = 100;
    static final int MAX_PROP_NAME_SIZE = 100;
    static final int MAX_PROP_STR_VAL = 2000;
    static final int MAX_PROPERTIES = 100;
    static final int MAX_RAW_SIZE = 2000;
    static final int MAX_VARCHAR_SIZE = 4000; 
    static final int MAX_RULE_SIZE = 4000; 

    // Dispatcher closure check interval

    static final int DEFAULT_CLOSE_CHK_INTERVAL = 120 ;
    static final int MIN_CLOSE_CHK_INTERVAL = 1 ;

    // Session transaction modes

    public static final int NONE	= 0; // no transaction
    public static final int TRANSACTIONAL	= 1;


    // Queue and tables

    static final int MAX_QUEUE_NAME = 30;
    /**
     * Two 30-character names plus one separator: 30 + 30 + 1 = 61.
     */
    static final int MAX_FULL_QUEUE_NAME = 61; // (30 + 30 + 1) 
    static final int MAX_CONSUMER_NAME = 30;
    /**
     * 30 + 30 + 1 + 30 + 1 = 92.
     */
    static final int MAX_SUBSCRIPTION_NAME = 92;// (30+30+1+30+1))


    // OTHERS 

    static final int MAX_ADDRESS = 128;

    // CONSTANTS

    static final int MSGID_LEN = 16;
    static final int MAX_CORRELATION_LEN = 128;


    // LIMITS

    // notifier thread limit
    static final int MAX_NOTIFIER_CONN = 1024;

    // default connection pool size for notifiers
    static final int DEFAULT_CPOOL_CACHE_SIZE = 50;
    static final int DEFAULT_CPOOL_MIN_LIMIT = 1;
    static final int DEFAULT_CPOOL_INCREMENT = 1;    

  
    // LDAP attributes and filters

    public static final String INIT_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    public static final String  SERVER_DN = "server_dn";
    /**
     * Multi-valued attribute of key/value strings, parsed by
     * AQjmsConnectionFactory.getObjectInstance.
     */
    public static final String  LDAP_GEN_ATTR = "orclDBAQGeneric";
    public static final String  LDAP_OWN_ATTR = "orclDBAQObjOwner";
    public static final String  LDAP_NAM_ATTR = "orclDBAQObjName";
    public static final String  LDAP_TYP_ATTR = "orclDBAQObjType";
    public static final String  LDAP_PTR_ATTR = "orclDBAQPointerAttr";
    public static final String  LDAP_CN_ATTR = "cn";

    public static final String LDAP_QUEUE_DIR = "oracledbqueues";
    public static final String LDAP_QUTAB_DIR = "oracledbqueuetables";
    public static final String LDAP_AGENT_DIR = "oracledbagents";
    public static final String LDAP_CONN_DIR = "oracledbconnections";
    public static final String LDAP_JMSSB_DIR = "oracledbjmssubscribers";

    // Modes for the Aq OCI callback
    static final int PRESENTATION_RAW = 1;

    static final int VERSION_8_1_6_0_0 = 1;

    /**
     * Byte length of a Java int.
     */
    static final int INT_LENGTH = 4;
    //Time in millis for ServerSocket accept to timeout.
    static final int AQ_SOCKET_ACCEPT_TIMEOUT = 120000;

    // Destination payload types
    static final int DESTPLOAD_JMSTYPE  = 1;
    static final int DESTPLOAD_USERADT  = 2;
    static final int DESTPLOAD_ANYDATA =  3;

   // J2EE compliance, read from the "oracle.jms.j2eeCompliant" system property

   private final static boolean DEFAULT_COMPLIANCE = false;
   /**
    * Read once at class initialisation, so later changes to the system property have no effect.
    * Boolean.valueOf is true only for "true" in any case. An unset property defaults to "false".
    */
   private final static boolean IS_COMPLIANT = 
       Boolean.valueOf(System.getProperty("oracle.jms.j2eeCompliant",
            ""+DEFAULT_COMPLIANCE)).booleanValue(); 

   public static boolean isJ2eeCompliant()
   {
    return IS_COMPLIANT;
   }
}
