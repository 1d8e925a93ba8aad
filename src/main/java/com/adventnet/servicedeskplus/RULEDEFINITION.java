/*
 * Gives the RuleDefinition table name and its 16 columns, each column as a name String and a
 * 1-based int position assigned in declaration order, from RULEID at 1 up to CRITERIAJSON at 16.
 */
package com.adventnet.servicedeskplus;

public final class RULEDEFINITION {

    /**
     * Private and empty, so the class cannot be instantiated from outside.
     */
    private RULEDEFINITION() {
    }

    /**
     * None of these fields can change at run time, and since they are constant expressions the
     * compiler inlines their values into calling classes.
     */
    public static final String TABLE = "RuleDefinition";
    public static final String RULEID = "RULEID"; //NO I18N
    public static final int RULEID_IDX = 1;
    public static final String RULENAME = "RULENAME"; //NO I18N
    public static final int RULENAME_IDX = 2;
    public static final String COMMENTS = "COMMENTS"; //NO I18N
    public static final int COMMENTS_IDX = 3;
    public static final String ORDERID = "ORDERID"; //NO I18N
    public static final int ORDERID_IDX = 4;
    public static final String SITEID = "SITEID"; //NO I18N
    public static final int SITEID_IDX = 5;
    public static final String ISDEACTIVATED = "ISDEACTIVATED"; //NO I18N
    public static final int ISDEACTIVATED_IDX = 6;
    public static final String ISCASCADE = "ISCASCADE"; //NO I18N
    public static final int ISCASCADE_IDX = 7;
    public static final String OVERRIDEVALUES = "OVERRIDEVALUES"; //NO I18N
    public static final int OVERRIDEVALUES_IDX = 8;
    public static final String WHENTOEXEC = "WHENTOEXEC"; //NO I18N
    public static final int WHENTOEXEC_IDX = 9;
    public static final String NOTIFYBYEMAIL = "NOTIFYBYEMAIL"; //NO I18N
    public static final int NOTIFYBYEMAIL_IDX = 10;
    public static final String NOTIFYBYSMS = "NOTIFYBYSMS"; //NO I18N
    public static final int NOTIFYBYSMS_IDX = 11;
    public static final String TIMETOEXECUTE = "TIMETOEXECUTE"; //NO I18N
    public static final int TIMETOEXECUTE_IDX = 12;
    /**
     * MODULE is at 13 here but at 10 in RULEDATA, so a position taken from one rule table does not
     * fit the other.
     */
    public static final String MODULE = "MODULE"; //NO I18N
    public static final int MODULE_IDX = 13;
    public static final String TYPE = "TYPE"; //NO I18N
    public static final int TYPE_IDX = 14;
    public static final String HELPDESKID = "HELPDESKID"; //NO I18N
    public static final int HELPDESKID_IDX = 15;
    /**
     * CRITERIAJSON is the final column, and its index, 16, equals the number of columns declared.
     */
    public static final String CRITERIAJSON = "CRITERIAJSON"; //NO I18N
    public static final int CRITERIAJSON_IDX = 16;
    
}
