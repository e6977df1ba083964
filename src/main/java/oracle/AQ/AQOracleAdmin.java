/*
 * Grants and revokes database-wide AQ system privileges by running DBMS_AQADM calls through
 * AQUtil.execute on an AQOracleSession's JDBC connection. Privilege and user names are bound as
 * parameters, while the admin option is written into the statement text through AQUtil.sqlBool.
 */
package oracle.AQ;

/**
 *
 * AQ system privileges (ENQUEUE_ANY, DEQUEUE_ANY, MANAGE_ANY).
 */
public class AQOracleAdmin
{
    public static void grantSystemPrivilege(AQOracleSession session, String privilege, String grantee,
                                            boolean adminOption) throws AQException
    {
        AQUtil.execute(session.conn, "AQOracleAdmin.grantSystemPrivilege",
                       "BEGIN dbms_aqadm.grant_system_privilege(privilege => ?, grantee => ?, admin_option => "
                       + AQUtil.sqlBool(adminOption) + "); END;",
                       new Object[] {privilege, grantee});
    }

    public static void revokeSystemPrivilege(AQOracleSession session, String privilege, String revokee)
    throws AQException
    {
        AQUtil.execute(session.conn, "AQOracleAdmin.revokeSystemPrivilege",
                       "BEGIN dbms_aqadm.revoke_system_privilege(privilege => ?, revokee => ?); END;",
                       new Object[] {privilege, revokee});
    }

}
