package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table CategoryDefinition .
 */

public final class CATEGORYDEFINITION {

   /**
    * The private constructor means this class cannot be instantiated; it only holds constants for
    * CategoryDefinition.
    */
   private CATEGORYDEFINITION(){}

	/**
	 * Indexes run from 1 to 5 without gaps. HELPDESKID is the last column, at 5. Inserting a
	 * column before it would shift both ISDELETED_IDX and HELPDESKID_IDX, so every class that
	 * inlines these constants would need recompiling.
	 */
	public static final String TABLE = "CategoryDefinition";

	/*
	* The column name of table CategoryDefinition
	*/
	public static final String CATEGORYID= "CATEGORYID";

	/*
	* The index position of the column CATEGORYID in the table.
	*/
	public static final int CATEGORYID_IDX = 1;

	/*
	* The column name of table CategoryDefinition
	*/
	public static final String CATEGORYNAME= "CATEGORYNAME";

	/*
	* The index position of the column CATEGORYNAME in the table.
	*/
	public static final int CATEGORYNAME_IDX = 2;

	/*
	* The column name of table CategoryDefinition
	*/
	public static final String CATEGORYDESCRIPTION= "CATEGORYDESCRIPTION";

	/*
	* The index position of the column CATEGORYDESCRIPTION in the table.
	*/
	public static final int CATEGORYDESCRIPTION_IDX = 3;

	/*
	* The column name of table CategoryDefinition
	*/
	public static final String ISDELETED= "ISDELETED";

	/*
	* The index position of the column ISDELETED in the table.
	*/
	public static final int ISDELETED_IDX = 4;

	/*
	* The column name of table CategoryDefinition
	*/
	public static final String HELPDESKID= "HELPDESKID";

	/*
	* The index position of the column HELPDESKID in the table.
	*/
	public static final int HELPDESKID_IDX = 5;

}
