package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table CHANNEL .
 */

public final class CHANNEL {

   /**
    * The private constructor means this class cannot be instantiated; it only holds constants for
    * CHANNEL.
    */
   private CHANNEL(){}

	/**
	 * The table name is all upper case here, unlike the mixed-case names in the other classes, and
	 * it must stay spelled exactly "CHANNEL". Columns are numbered 1 to 14 in order. The audit
	 * columns sit in pairs: CREATED_BY 9 with CREATED_TIME 10, and UPDATED_BY 11 with UPDATED_TIME
	 * 12. HELPDESKID sits at 8, before them.
	 */
	public static final String TABLE = "CHANNEL";

	/*
	* The column name of table CHANNEL
	*/
	public static final String ID= "ID";

	/*
	* The index position of the column ID in the table.
	*/
	public static final int ID_IDX = 1;

	/*
	* The column name of table CHANNEL
	*/
	public static final String NAME= "NAME";

	/*
	* The index position of the column NAME in the table.
	*/
	public static final int NAME_IDX = 2;

	/*
	* The column name of table CHANNEL
	*/
	public static final String DESCRIPTION= "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 3;

	/*
	* The column name of table CHANNEL
	*/
	public static final String TYPE= "TYPE";

	/*
	* The index position of the column TYPE in the table.
	*/
	public static final int TYPE_IDX = 4;

	/*
	* The column name of table CHANNEL
	*/
	public static final String ISPUBLIC= "ISPUBLIC";

	/*
	* The index position of the column ISPUBLIC in the table.
	*/
	public static final int ISPUBLIC_IDX = 5;

	/*
	* The column name of table CHANNEL
	*/
	public static final String STATUS= "STATUS";

	/*
	* The index position of the column STATUS in the table.
	*/
	public static final int STATUS_IDX = 6;

	/*
	* The column name of table CHANNEL
	*/
	public static final String ARCHIVE_NOTE= "ARCHIVE_NOTE";

	/*
	* The index position of the column ARCHIVE_NOTE in the table.
	*/
	public static final int ARCHIVE_NOTE_IDX = 7;

	/*
	* The column name of table CHANNEL
	*/
	public static final String HELPDESKID= "HELPDESKID";

	/*
	* The index position of the column HELPDESKID in the table.
	*/
	public static final int HELPDESKID_IDX = 8;

	/*
	* The column name of table CHANNEL
	*/
	public static final String CREATED_BY= "CREATED_BY";

	/*
	* The index position of the column CREATED_BY in the table.
	*/
	public static final int CREATED_BY_IDX = 9;

	/*
	* The column name of table CHANNEL
	*/
	public static final String CREATED_TIME= "CREATED_TIME";

	/*
	* The index position of the column CREATED_TIME in the table.
	*/
	public static final int CREATED_TIME_IDX = 10;

	/*
	* The column name of table CHANNEL
	*/
	public static final String UPDATED_BY= "UPDATED_BY";

	/*
	* The index position of the column UPDATED_BY in the table.
	*/
	public static final int UPDATED_BY_IDX = 11;

	/*
	* The column name of table CHANNEL
	*/
	public static final String UPDATED_TIME= "UPDATED_TIME";

	/*
	* The index position of the column UPDATED_TIME in the table.
	*/
	public static final int UPDATED_TIME_IDX = 12;

	/*
	* The column name of table CHANNEL
	*/
	public static final String CRITERIAJSON= "CRITERIAJSON";

	/*
	* The index position of the column CRITERIAJSON in the table.
	*/
	public static final int CRITERIAJSON_IDX = 13;

	/*
	* The column name of table CHANNEL
	*/
	public static final String MEDIAID= "MEDIAID";

	/*
	* The index position of the column MEDIAID in the table.
	*/
	public static final int MEDIAID_IDX = 14;

}
