/*
 * Holds the name of the Problem table and, for each of its twenty columns, a String constant with
 * the column name and an int constant with that column's position. Positions run from 1 to 20 in
 * declaration order with no gaps. Each name sits directly above its _IDX partner. The class
 * carries no state and no behaviour; callers read the constants directly through the class name.
 */
package com.adventnet.servicedeskplus;

/**
 * Declared final and given only a private constructor, so it can be neither subclassed nor
 * instantiated outside itself.
 */
public final class PROBLEM {
    
    private PROBLEM() {
    }

    /**
     * Every field here is a static final String or int with a constant initializer, so the
     * compiler copies its value into each class that reads it; a changed value reaches those
     * callers only once they are recompiled.
     */
    public static final String TABLE = "Problem";
    public static final String PROBLEMID = "PROBLEMID"; //NO I18N
    public static final int PROBLEMID_IDX = 1;
    public static final String ORIGINATORID = "ORIGINATORID"; //NO I18N
    public static final int ORIGINATORID_IDX = 2;
    public static final String OWNERID = "OWNERID"; //NO I18N
    public static final int OWNERID_IDX = 3;
    public static final String STATUSID = "STATUSID"; //NO I18N
    public static final int STATUSID_IDX = 4;
    public static final String PRIORITYID = "PRIORITYID"; //NO I18N
    public static final int PRIORITYID_IDX = 5;
    public static final String CATEGORYID = "CATEGORYID"; //NO I18N
    public static final int CATEGORYID_IDX = 6;
    public static final String SUBCATEGORYID = "SUBCATEGORYID"; //NO I18N
    public static final int SUBCATEGORYID_IDX = 7;
    public static final String ITEMID = "ITEMID"; //NO I18N
    public static final int ITEMID_IDX = 8;
    public static final String URGENCYID = "URGENCYID"; //NO I18N
    public static final int URGENCYID_IDX = 9;
    public static final String TITLE = "TITLE"; //NO I18N
    public static final int TITLE_IDX = 10;
    public static final String DESCRIPTION = "DESCRIPTION"; //NO I18N
    public static final int DESCRIPTION_IDX = 11;
    public static final String REPORTEDTIME = "REPORTEDTIME"; //NO I18N
    public static final int REPORTEDTIME_IDX = 12;
    public static final String UPDATEDTIME = "UPDATEDTIME"; //NO I18N
    public static final int UPDATEDTIME_IDX = 13;
    public static final String DUEBYTIME = "DUEBYTIME"; //NO I18N
    public static final int DUEBYTIME_IDX = 14;
    public static final String CLOSEDTIME = "CLOSEDTIME"; //NO I18N
    public static final int CLOSEDTIME_IDX = 15;
    public static final String ISREAD = "ISREAD"; //NO I18N
    public static final int ISREAD_IDX = 16;
    public static final String NOTESPRESENT = "NOTESPRESENT"; //NO I18N
    public static final int NOTESPRESENT_IDX = 17;
    public static final String SITEID = "SITEID"; //NO I18N
    public static final int SITEID_IDX = 18;
    public static final String HELPDESKID = "HELPDESKID"; //NO I18N
    public static final int HELPDESKID_IDX = 19;
    public static final String TEMPLATEID = "TEMPLATEID"; //NO I18N
    public static final int TEMPLATEID_IDX = 20;
}
