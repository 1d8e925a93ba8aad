package com.adventnet.servicedesk.utils;

/**
 * The request templates' fields.
 */
public class WOTemplateUtil {

    private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();

    public static WOTemplateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The form key of an additional field: "udf_", its type without the word field, "_" and its
     * alias id; a CharField of alias 7 gives "udf_char_7".
     */
    public String getDynamicFieldName(String fieldType, Long aliasId) {
        String type = fieldType == null ? "" : fieldType.toLowerCase().replaceAll("[^a-z]", "").replaceAll("field$", ""); //NO I18N
        return "udf_" + type + "_" + aliasId; //NO I18N
    }
}
