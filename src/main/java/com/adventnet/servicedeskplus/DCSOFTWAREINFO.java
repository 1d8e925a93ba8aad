package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table DCSoftwareInfo .
 */

public final class DCSOFTWAREINFO {

   /**
    * The private constructor means this class cannot be instantiated; it only holds constants.
    */
   private DCSOFTWAREINFO(){}

	/**
	 * This table has three columns, indexed 1 to 3. Unlike the other tables shown, it has no
	 * HELPDESKID column.
	 */
	public static final String TABLE = "DCSoftwareInfo";

	/*
	* The column name of table DCSoftwareInfo
	*/
	public static final String SOFTWAREID= "SOFTWAREID";

	/*
	* The index position of the column SOFTWAREID in the table.
	*/
	public static final int SOFTWAREID_IDX = 1;

	/*
	* The column name of table DCSoftwareInfo
	*/
	public static final String SOFTWARENAME= "SOFTWARENAME";

	/*
	* The index position of the column SOFTWARENAME in the table.
	*/
	public static final int SOFTWARENAME_IDX = 2;

	/*
	* The column name of table DCSoftwareInfo
	*/
	public static final String SOFTWARETYPE= "SOFTWARETYPE";

	/*
	* The index position of the column SOFTWARETYPE in the table.
	*/
	public static final int SOFTWARETYPE_IDX = 3;

}
