package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table ChangeTemplate .
 */

public final class CHANGETEMPLATE {

   /**
    * The private constructor means this class cannot be instantiated; it only holds constants for
    * ChangeTemplate.
    */
   private CHANGETEMPLATE(){}

	/**
	 * Indexes run from 1 to 9. ISEMERGENCY, ISDELETED and ISDEFAULT are adjacent at 6 to 8, and a
	 * wrong index among them reads another flag column with no error. Inserting a column shifts
	 * every later _IDX, and classes that inlined the old values need recompiling.
	 */
	public static final String TABLE = "ChangeTemplate";

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String TEMPLATEID= "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 1;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String NAME= "NAME";

	/*
	* The index position of the column NAME in the table.
	*/
	public static final int NAME_IDX = 2;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String COMMENTS= "COMMENTS";

	/*
	* The index position of the column COMMENTS in the table.
	*/
	public static final int COMMENTS_IDX = 3;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String CREATEDBY= "CREATEDBY";

	/*
	* The index position of the column CREATEDBY in the table.
	*/
	public static final int CREATEDBY_IDX = 4;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String WFID= "WFID";

	/*
	* The index position of the column WFID in the table.
	*/
	public static final int WFID_IDX = 5;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String ISEMERGENCY= "ISEMERGENCY";

	/*
	* The index position of the column ISEMERGENCY in the table.
	*/
	public static final int ISEMERGENCY_IDX = 6;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String ISDELETED= "ISDELETED";

	/*
	* The index position of the column ISDELETED in the table.
	*/
	public static final int ISDELETED_IDX = 7;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String ISDEFAULT= "ISDEFAULT";

	/*
	* The index position of the column ISDEFAULT in the table.
	*/
	public static final int ISDEFAULT_IDX = 8;

	/*
	* The column name of table ChangeTemplate
	*/
	public static final String HELPDESKID= "HELPDESKID";

	/*
	* The index position of the column HELPDESKID in the table.
	*/
	public static final int HELPDESKID_IDX = 9;

}
