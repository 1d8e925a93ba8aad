/*
 * Turns an encoded rule string into a query Criteria and merges it into a caller-supplied
 * Criteria. getRuleCriteria strips a leading numeric property code from the comma-separated rule
 * value. It resolves that code to a Column and value type, either from a fixed table for the
 * "request" module or from the module's action plugin. It then builds a comparison per type from
 * the condition code. Text columns go through getFilterCriteria, which splits values and, for the
 * pattern conditions, wraps each one with wildcards via getModifiedValue and picks a comparator
 * via getComparator.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDRuleFilterUtil {

    /**
     * Shared by all static methods; every trace in getRuleCriteria is logged at FINE.
     */
    private static Logger logger = Logger.getLogger(SDRuleFilterUtil.class.getName());
	/**
	 * Condition codes that getFilterCriteria parses from its cond string; "1" to "6" arrive in
	 * that string form, and getRuleCriteria compares the same codes and "7" to "12" as text.
	 */
	private static final long CONTAINS = 1;
	private static final long DOES_NOT_CONTAIN = 2;
	private static final long IS = 3;
	private static final long IS_NOT = 4;
	private static final long BEGINS_WITH = 5;
	private static final long ENDS_WITH = 6;
	/**
	 * A single shared helper instance, used only to split the rule string into a Vector.
	 */
	private static StringUtil strUtil = new StringUtil();

    
    /**
     * Returns criteria unchanged when ruleValue is null, empty or "null", or when no column or
     * comparison results. Otherwise the new condition is and-ed (isAnd true) or or-ed with
     * criteria, or becomes the result when criteria is null. For example, "9,2,3" with condVal "3"
     * in the "request" module yields a PRIORITYID criterion over "2" and "3".
     */
    public static Criteria getRuleCriteria(String ruleValue, Criteria criteria, boolean isAnd, String condVal, String module) throws Exception {
        logger.log(Level.FINE, " inside getRuleCriteria ");
        logger.log(Level.FINE, " str {0}", ruleValue);
        logger.log(Level.FINE, " criteria {0}", criteria);
        logger.log(Level.FINE, " isAnd {0}", isAnd);
        logger.log(Level.FINE, " condVal {0}", condVal);
        Vector valueList = new Vector();
        // Stays -1 when the rule has a single token, which skips the whole build step below.
        int prop = -1;
		Criteria locCriteria = null;
		Criteria addCriteria = null;
		Column column = null;
		boolean isCommaToBeReplaced = false;

       
        if (ruleValue != null && !ruleValue.equals("") && !ruleValue.equals("null")) {
            logger.log(Level.FINE, " inside if ");
            valueList = strUtil.makeVector(ruleValue, ",");
            logger.log(Level.FINE, " vec {0}", valueList);
            // The first token is the property code. After a successful parse it is removed from
            // both the list and ruleValue, so "9,2,3" leaves prop 9 and ruleValue "2,3". A
            // non-numeric first token sets prop to 0 and keeps ruleValue whole.
            if (valueList.size() > 1) {
                try {
                    prop = new Integer((String) valueList.get(0));
                    valueList.remove(0);
                    ruleValue = ruleValue.substring(ruleValue.indexOf(",") + 1);
                } catch (Exception e) {
                    prop = 0;
                }
            }
            if (prop >= 0 && valueList.size() > 0) {
	// Property codes that set no type below keep "long", for example 6, 8 and 73.
	String type = "long";
				if("request".equalsIgnoreCase(module)){
        // Each case fixes the column and a value type that selects the comparison branch further
        // down. An unlisted code leaves column null, so no criterion is added unless the MSP
        // fallback below supplies one.
        switch (prop) {
            case 1:
                column = column = Column.getColumn("AaaContactInfo", "EMAILID");
                type = "str";
                break;
            case 2:
                column = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
				type = "str";
		// Recipient codes 2 and 3 share one email column; addCriteria narrows the match to TO or
		// CC rows and is and-ed in by getFilterCriteria.
		addCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"TO",0);
                break;
			case 3 :
                column = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
				type = "str";
		addCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"CC",0);
                break;
            case 4:
                column = Column.getColumn("WorkOrder", "TITLE");
				type = "str";
                break;
			case 5  :
				column = Column.getColumn("WorkOrderToDescription","FULLDESCRIPTION");
				type = "str";
                break;
			case 6  :
				column = Column.getColumn("WorkOrder","REQUESTERID");
				break;
			case 7 :
				column = Column.getColumn("DepartmentDefinition","DEPTNAME");
				type = "str";
                break;
			case 8	:
				column = Column.getColumn("WorkOrderToAsset","ASSETID");
				break;
			case 9  :
				column = Column.getColumn("WorkOrderStates","PRIORITYID");
				type = "int";
                break;
			case 10 :
				column = Column.getColumn("WorkOrderStates","CATEGORYID");
				type = "int";
                break;
			case 11 :
				column = Column.getColumn("WorkOrderStates","LEVELID");
				type = "int";
                break;
			case 12 :
				column = Column.getColumn("WorkOrder","MODEID");
				type = "int";
                break;
			case 13:
				column = Column.getColumn("WorkOrderStates","STATUSID");
				type = "int";
                break;
			case 14	:
				column = Column.getColumn("WorkOrder_Queue","QUEUEID");
				type = "int";
                break;
			case 15	:
				column = Column.getColumn("WorkOrderStates","OWNERID");
				type = "int";
                break;
			case 49 :
				column = Column.getColumn("WorkOrderStates","SUBCATEGORYID");
				type = "int";
                break;
			case 50 :
				column = Column.getColumn("WorkOrderStates","ITEMID");
				type = "int";
                break;
			case 51 :
				column = Column.getColumn("WorkOrderStates","URGENCYID");
				type = "int";
                break;
			case 52 :
				column = Column.getColumn("WorkOrderStates","IMPACTID");
				type = "int";
                break;
			case 53 :
				column = Column.getColumn("WorkOrderStates","REQUESTTYPEID");
				type = "int";
                break;
		    case 54:
                column = Column.getColumn("WorkOrder", "SITEID");
                type = "int";
                break;
			case 55 :
				column = Column.getColumn("WorkOrder","SERVICEID");
				type = "int";
                break;
			case 57:
				column = Column.getColumn("SDUser","ISVIPUSER");
				type = "Boolean";
				break;
			case 58:
                column = Column.getColumn("RequesterEMailIDs", "EMAILID");
                type = "str";
				break;
                        case 71:
                            column = Column.getColumn("WorkOrder", "SERVICE_COST");
                            type = "Double";
                            break;
                        case 72:
                            column = Column.getColumn("WorkOrder", "TOTAL_COST");
                            type = "Double";
                            break;
		   case 73 :
                column = Column.getColumn("WorkOrder", "TEMPLATEID");
                type = "long";
                break;
			default:
		}
		}else{
		    // Other modules resolve the code through their plugin implementation, which returns a
		    // map holding the Column under "column" and the type name under "type".
		    ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();
            HashMap result = actionUtil.getModuleImpl(module).getColumnInfo(prop,ruleValue);
            column = (Column)result.get("column");
            type = (String)result.get("type");
		}
      // Fallback for codes the module lookup did not resolve: 200 maps to a Boolean column and 32
      // to an int column, only in MSP or SCP mode.
      if(ServiceDeskUtil.isMSPOrSCP() && column == null){
                           if(prop == 200){
		column = Column.getColumn("AccountDefinition", "POCID");
                type = "Boolean";  
                        }
                        else if(prop == 32){
                             column = Column.getColumn("AccountDefinition", "ORG_ID");
                            type = "int";  
                        }
                                
                           }
				logger.log(Level.FINE, " type {0}", type);
                logger.log(Level.FINE, " prop {0}", new Integer(prop));
                logger.log(Level.FINE, " column {0}", column);
                logger.log(Level.FINE, " vec {0}", valueList);
	
		if(column != null){
		    Criteria c = null;
		    if(type.equals("long")){
		        // Conditions "1", "3", "5" and "6" compare against the whole comma list with
		        // comparator 8, and "2" and "4" with comparator 9. A "-3" entry stands for an
		        // empty value: on its own it gives a criterion on null, and mixed with others it
		        // is removed and the null criterion is or-ed on.
		        if(condVal != null && (condVal.equals("1") || condVal.equals("3") ||  condVal.equals("5") ||  condVal.equals("6"))){
		            if(ruleValue.equals("-3"))
		                c = new Criteria(column,null,0);
		            else if(ruleValue.contains("-3")){
		              ruleValue = ruleValue.replace(",-3","");
		              c = new Criteria(column,ruleValue.split(","),8);
		              c = c.or(new Criteria(column,null,0));
		            }
		            else
		              c = new Criteria(column,ruleValue.split(","),8);
		        }
		        else if(condVal != null && (condVal.equals("2") || condVal.equals("4"))){ 
		            if(ruleValue.equals("-3"))
		                c = new Criteria(column,null,1);
		            else if(ruleValue.contains("-3")){
		              ruleValue = ruleValue.replace(",-3","");
		              c = new Criteria(column,ruleValue.split(","),9);
		              c = c.or(new Criteria(column,null,1));
		            }
		            else
		              c = new Criteria(column,ruleValue.split(","),9);
		        }
                else{
                    // Conditions "7" to "12" compare one numeric value, so ruleValue must hold a
                    // single long. Any exception in this block, including a non-numeric value or a
                    // null condVal, is printed and leaves c null.
                    try {

                        Long criteriaValue = Long.valueOf(ruleValue);
                        if (condVal.equals("7")) {
                            c = new Criteria(column, criteriaValue, 0, false);
                        } else if (condVal.equals("8")) {
                            c = new Criteria(column, criteriaValue, 1, false);
                        } else if (condVal.equals("9")) {
                            c = new Criteria(column, criteriaValue, 5, false);
                        } else if (condVal.equals("10")) {
                            c = new Criteria(column, criteriaValue, 7, false);
                        } else if (condVal.equals("11")) {
                            c = new Criteria(column, criteriaValue, 4, false);
                        } else if (condVal.equals("12")) {
                            c = new Criteria(column, criteriaValue, 6, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
		    }
		    else if(type.equals("int")){
				if(condVal != null && (condVal.equals("1") || condVal.equals("3") ||  condVal.equals("5") ||  condVal.equals("6"))){
					 if(ruleValue.equals("-3"))
						  c = new Criteria(column,null,0);
					 else if(ruleValue.contains("-3")){
						 ruleValue = ruleValue.replace(",-3","");
                        // Here "-3" is removed whether it follows or leads another value, so
                        // "-3,4" leaves "4".
                        ruleValue = ruleValue.replace("-3,", "");
						 c = new Criteria(column,ruleValue.split(","),8);
						 c = c.or(new Criteria(column,null,0));
                    } else
				      c = new Criteria(column,ruleValue.split(","),8);
		    }
	        else if(condVal != null && (condVal.equals("2") || condVal.equals("4"))){ 
		            if(ruleValue.equals("-3"))
					  c = new Criteria(column,null,1);
					else if(ruleValue.contains("-3")){
						ruleValue = ruleValue.replace(",-3","");
						c = new Criteria(column,ruleValue.split(","),9);
						c = c.or(new Criteria(column,null,1));
                    } else
					  c = new Criteria(column,ruleValue.split(","),9);
	        }
		 }
            else if (type.equals("str")) {
		// isCommaToBeReplaced is set false above and nothing changes it, so the second call is the
		// one taken.
		if (isCommaToBeReplaced) {
		    c = getFilterCriteria(column, ruleValue, condVal, addCriteria, true);
		} else {
                c = getFilterCriteria(column,ruleValue,condVal,addCriteria);
 	        }
                } else if (type.equals("Boolean")) {
                     // Condition "3" matches the listed values and "4" excludes them; any other
                     // condVal leaves c null. Under an MSP license, code 200 uses its own
                     // builders: the MSP helper for "3", and for "4" a null comparison whose
                     // comparator (1 for "true", 0 otherwise) depends on the value.
                     if (condVal != null && condVal.equals("3")) {
                        ServiceDeskUtil.getInstance();
                        if (ServiceDeskUtil.isMSPLicense() && prop == 200) {
                              c = (MSPFactory.getMSPDeskUtil()).getPOCCrit(ruleValue, column);
                        }
                        else{
                              c = new Criteria(column, ruleValue.split(","), 8, false);  
                        }
                        
                    } else if (condVal != null && condVal.equals("4")) {
                        ServiceDeskUtil.getInstance();
                        if (ServiceDeskUtil.isMSPLicense() && prop == 200) {
                                if(ruleValue.equals("true")){
                                   c  = new Criteria(column, null, 1, false);  
                            }
                                else{
                                    c  = new Criteria(column, null, 0, false);
                        }
                        } else
                        {
                              c = new Criteria(column, ruleValue.split(","), 9, false);  
                        }

                }
           }
else if(type.equals("Double") && condVal != null)
                    {
                        // Double.valueOf throws on a non-numeric or multi-value ruleValue, and the
                        // exception propagates out of this method. Conditions "3" and "4" reuse
                        // the comparators of "7" and "8".
                        Double criteriaValue = Double.valueOf(ruleValue);

                        if (condVal.equals("7") || condVal.equals("3")) {
                            c = new Criteria(column, criteriaValue, 0, false);
                        } else if (condVal.equals("8") || condVal.equals("4")) {
                            c = new Criteria(column, criteriaValue, 1, false);
                        } else if (condVal.equals("9")) {
                            c = new Criteria(column, criteriaValue, 5, false);
                        } else if (condVal.equals("10")) {
                            c = new Criteria(column, criteriaValue, 7, false);
                        } else if (condVal.equals("11")) {
                            c = new Criteria(column, criteriaValue, 4, false);
                        } else if (condVal.equals("12")) {
                            c = new Criteria(column, criteriaValue, 6, false);
                        }
                    }
logger.log(Level.FINE, "  CCCCCCCCCCCCCCCCCCCCCCCCCCCCC {0}", c);
                    logger.log(Level.FINE, "  locCriteria {0}", locCriteria);
				// Only a built comparison replaces locCriteria, so an unmatched condition code
				// leaves the caller's criteria untouched.
				if( c != null ){
					logger.log(Level.FINE, "  addCriteria {0}", addCriteria);
                    logger.log(Level.FINE, " criteria : {0}", c);
					locCriteria = c;
				}
				logger.log(Level.FINE, " locCriteria {0}", locCriteria);
		}
            }
		 
		if(locCriteria != null){
            if (criteria != null) {
                    if(isAnd){
		             criteria = criteria.and(locCriteria);
			        }
				else{
					criteria = criteria.or(locCriteria);
				}
	         }
	    else{
                    criteria = locCriteria;
	    }
        }
        
	}
        logger.log(Level.FINE, " criteria {0}", criteria);
        return criteria;
    }
	
	/**
	 * Convenience overload that splits on every comma, with no escape handling.
	 */
	public static Criteria getFilterCriteria(Column column,String val,String cond,Criteria addCriteria){
		return getFilterCriteria(column, val, cond, addCriteria, false);
	}
	

/**
 * Returns null when cond is null or empty; a non-numeric cond throws from Long.parseLong. IS and
 * IS_NOT match the value list directly, while the other conditions build one wildcard criterion
 * per value.
 */
public static Criteria getFilterCriteria(Column column,String val,String cond,Criteria addCriteria, boolean isCommaToBeReplaced){
		String[] critVal;
		if (!isCommaToBeReplaced) {
			critVal = val.split(",");
		} else {
			// Splits on single commas only and drops spaces after them. A doubled comma escapes a
			// literal comma, so "a,,b, c" gives "a,,b" and "c", and the loop then turns these into
			// "a,b" and "c".
			critVal = val.split("(?<!,),(?!,) *");  // getting values split by "," ignoring ",," as it is used for escaping
			for (int i = 0; i < critVal.length; i++) {
				critVal[i] = critVal[i].trim();
				if(critVal[i].contains(",,")){
					critVal[i] = critVal[i].replaceAll(",,", ",");
				}
			}
		}
		
		Criteria crt = null;
		Criteria tempCrt = null;
		if (cond != null && !cond.equals("")) {
			long conditionValue = Long.parseLong(cond);
			// The "-3" empty-value marker is handled as in getRuleCriteria. The membership test
			// runs on the split array, and the list criterion is built from critVal, so the edit
			// to val does not change which values are matched. addCriteria is and-ed only in the
			// branch without "-3".
			if(conditionValue == IS){
					if(val.equals("-3"))
		                crt = new Criteria(column, null, 0);
					else if(Arrays.asList(critVal).contains("-3")){
						val = val.replace(",-3", "");
						crt = new Criteria(column, critVal, 8, false);
						crt = crt.or(new Criteria(column, null, 0));
					}
						else {
					crt = new Criteria(column, critVal, 8, false);
					if (addCriteria != null) {
						crt = crt.and(addCriteria);
					}
				}
			} else if (conditionValue == IS_NOT) {
						if(val.equals("-3"))
		                crt = new Criteria(column, null, 1);
					    else if(Arrays.asList(critVal).contains("-3")){
						  val = val.replace(",-3", "");
						  crt = new Criteria(column, critVal, 9, false);
			              crt = crt.or(new Criteria(column, null, 1));
						}
                		else {
					crt = new Criteria(column, critVal, 9, false);
					if (addCriteria != null) {
						crt = crt.and(addCriteria);
					}
				}
			} else {
			// Blank values are skipped because getModifiedValue returns null for them. Each
			// remaining value gets addCriteria and-ed on. The results are and-ed for
			// DOES_NOT_CONTAIN, so no value may occur, and or-ed otherwise, so any value may
			// match. For example, BEGINS_WITH with "ab,cd" gives "ab*" or "cd*".
			for (int i = 0; i < critVal.length; i++) {
				String newValue = getModifiedValue(critVal[i], conditionValue);
				if (newValue != null) {
					int comparator = getComparator(conditionValue);
					tempCrt = new Criteria(column, newValue, comparator, false);
					if (addCriteria != null) {
						tempCrt = tempCrt.and(addCriteria);
					}
					if (crt == null) {
						crt = tempCrt;
					} else if (conditionValue == DOES_NOT_CONTAIN) {
						crt = crt.and(tempCrt);
					} else {
						crt = crt.or(tempCrt);
					}
				}
			}
		}
        }
		return crt;
	}

	/**
	 * Builds the wildcard pattern: "*v*" for both contain conditions, "v*" for BEGINS_WITH. Every
	 * other code falls through to the ends-with form "*v". A value that is empty after trimming
	 * returns null, but a non-blank value is wrapped untrimmed.
	 */
	private static String getModifiedValue(String value, long conditionValue) {
		String modifiedValue = null;
		if (!"".equals(value.trim())) {
			if (conditionValue == CONTAINS || conditionValue == DOES_NOT_CONTAIN) {
				modifiedValue = "*" + value + "*";
			} else if (conditionValue == BEGINS_WITH) {
				modifiedValue = value + "*";
			} else {
				modifiedValue = "*" + value;
			}
		}
		return modifiedValue;
	}

	/**
	 * Comparator 2 serves the three positive pattern conditions and 3 serves DOES_NOT_CONTAIN; any
	 * other code returns -1.
	 */
	private static int getComparator(long conditionValue) {
		int comparator = -1;
		if (conditionValue == CONTAINS || conditionValue == BEGINS_WITH || conditionValue == ENDS_WITH) {
			comparator = 2;
		} else if (conditionValue == DOES_NOT_CONTAIN) {
			comparator = 3;
		}
		return comparator;
	}
}
