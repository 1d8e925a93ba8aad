/*
 * Defines the RuleData table name and its 12 columns as paired name and position constants, with
 * positions 1 to 12 in declaration order.
 */
package com.adventnet.servicedeskplus;

public final class RULEDATA {

    /**
     * No instances are ever made; the private constructor leaves the class as a holder of
     * constants.
     */
    private RULEDATA() {
    }

    /**
     * RULEID and RULENAME take positions 1 and 2 here and also in RULEDEFINITION, while other
     * shared names differ, such as HELPDESKID at 11 here and 15 there.
     */
    public static final String TABLE = "RuleData";
    public static final String RULEID = "RULEID"; //NO I18N
    public static final int RULEID_IDX = 1;
    public static final String RULENAME = "RULENAME"; //NO I18N
    public static final int RULENAME_IDX = 2;
    public static final String DESCRIPTION = "DESCRIPTION"; //NO I18N
    public static final int DESCRIPTION_IDX = 3;
    public static final String USERTYPE = "USERTYPE"; //NO I18N
    public static final int USERTYPE_IDX = 4;
    public static final String ISENABLED = "ISENABLED"; //NO I18N
    public static final int ISENABLED_IDX = 5;
    public static final String JSCODE = "JSCODE"; //NO I18N
    public static final int JSCODE_IDX = 6;
    public static final String FORMTYPE = "FORMTYPE"; //NO I18N
    public static final int FORMTYPE_IDX = 7;
    public static final String RULETYPEID = "RULETYPEID"; //NO I18N
    public static final int RULETYPEID_IDX = 8;
    public static final String FIELDID = "FIELDID"; //NO I18N
    public static final int FIELDID_IDX = 9;
    public static final String MODULE = "MODULE"; //NO I18N
    public static final int MODULE_IDX = 10;
    public static final String HELPDESKID = "HELPDESKID"; //NO I18N
    public static final int HELPDESKID_IDX = 11;
    /**
     * RULETYPE and RULETYPEID are separate columns, at 12 and 8, and their constants should not be
     * swapped.
     */
    public static final String RULETYPE = "RULETYPE"; //NO I18N
    public static final int RULETYPE_IDX = 12;
}
