package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table CABDefinition .
 */

public final class CABDEFINITION {

   /**
    * The private constructor means this class cannot be instantiated; it only groups constants.
    */
   private CABDEFINITION(){}

	/**
	 * The four columns are numbered 1 to 4 in order. HELPDESKID_IDX is 4 here, which differs from
	 * the other tables, so index constants are not interchangeable between tables.
	 */
	public static final String TABLE = "CABDefinition";

	/*
	* The column name of table CABDefinition
	*/
	public static final String CABID= "CABID";

	/*
	* The index position of the column CABID in the table.
	*/
	public static final int CABID_IDX = 1;

	/*
	* The column name of table CABDefinition
	*/
	public static final String NAME= "NAME";

	/*
	* The index position of the column NAME in the table.
	*/
	public static final int NAME_IDX = 2;

	/*
	* The column name of table CABDefinition
	*/
	public static final String DESCRIPTION= "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 3;

	/*
	* The column name of table CABDefinition
	*/
	public static final String HELPDESKID= "HELPDESKID";

	/*
	* The index position of the column HELPDESKID in the table.
	*/
	public static final int HELPDESKID_IDX = 4;

}
