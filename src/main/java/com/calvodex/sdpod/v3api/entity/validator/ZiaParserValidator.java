/*
 * Validates updates to an AI email parser configuration, after first refusing any request with
 * code 4002 in MSP or SCP setups when the feature is off. On update it resolves the parser for the
 * bean's module to get its supported fields and actions. It then checks only the keys in the diff:
 * the subject must not match the global email command subject, excluded actions and included
 * fields must be supported, included fields are capped in number and in restricted custom choice
 * fields, and enabling is capped by the portal limit. Accepted lists are stored re-joined, the
 * parser is switched off when it has nothing left to do, and default validation follows.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZiaParserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ZiaParserValidator extends DefaultEntityValidator {
    public ZiaParserValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_ZIA_PARSER_ENABLED) {
            throw new SDPAPIException(4002);
        }
        if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
            // The global email command subject; a parser subject equal to it, ignoring case, is
            // refused with 4001.
            String emailCommandSubject = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER");
            ZiaParserBean ziaEmailParserBean = (ZiaParserBean) currentBean;
            String excludedActions = ziaEmailParserBean.getExcludedActions(), includedFields = ziaEmailParserBean.getIncludedFields();
            // The bean's moduleid picks the ZiaParser that supplies the supported field and action
            // lists used below.
            String module = AIModuleDAO.getInstance().getModule(Long.valueOf(ziaEmailParserBean.getLong("moduleid"))).getName();
            ZiaParser moduleParser = ZiaParser.getInstance(module);
            HashMap<String, String> supportedFields = moduleParser.supportedFields(false);
            Map<String, Map<String, Object>> supportedActions = moduleParser.supportedActions();
            if (diff.containsKey("subject") && ziaEmailParserBean.getSubject().equalsIgnoreCase(emailCommandSubject)) {
                String innerMessage = SDResourceBundle.getI18nMsg("zia.parser.subject.same.error",
                        new String[]{SDResourceBundle.getI18nMsg("zia.parser"), SDResourceBundle.getI18nMsg("sdp.admin.email.mailparser.tooltip")});
                String errorMessage = SDResourceBundle.getI18nMsg("zia.parser.save.failure", new String[]{innerMessage});
                throw new SDPAPIException(errorMessage, 4001);
            }
            if (diff.containsKey("excluded_actions") && !MailUtilities.isNullOrEmptyString(excludedActions)) {
                // The split eats spaces after commas, so "a, b,c" becomes [a, b, c] and is saved
                // as "a,b,c"; actions are trimmed when checked, fields are not.
                List<String> actions = Arrays.asList(excludedActions.split(",\\s*"));
                List<String> invalidActions = actions.stream().filter(action -> !supportedActions.containsKey(action.trim())).collect(Collectors.toList());
                if (!invalidActions.isEmpty()) {
                    List<String> encodedInvalidActions = new ArrayList<>();
                    for (String action : invalidActions) {
                        // Rejected names come from the request and are HTML-encoded before being
                        // echoed in the error message.
                        encodedInvalidActions.add(XSSEncoder.getInstance().encodeHTML(action));
                    }
                    throw new SDPAPIException("Unsupported actions - " + String.join(",", encodedInvalidActions), 4001, "excluded_actions");
                }
                ziaEmailParserBean.setExcludedActions(String.join(",", actions));
            }
            if (diff.containsKey("included_fields") && !MailUtilities.isNullOrEmptyString(includedFields)) {
                List<String> fields = Arrays.asList(includedFields.split(",\\s*"));
                List<String> invalidFields = fields.stream().filter(field -> !supportedFields.containsKey(field)).collect(Collectors.toList());
                if (!invalidFields.isEmpty()) {
                    List<String> encodedInvalidFields = new ArrayList<>();
                    for (String field : invalidFields) {
                        encodedInvalidFields.add(XSSEncoder.getInstance().encodeHTML(field));
                    }
                    throw new SDPAPIException("Unsupported fields - " + String.join(",", encodedInvalidFields), 4001, "included_fields");
                }

                // The 100-field cap is checked only once every name is known to be supported.
                if (fields.size() > 100) {
                    throw new SDPAPIException(
                            SDPAPIUtil.getI18NString("zia.parser.exceed", new Object[]{SDPAPIUtil.getI18NString("zia.parser.include", new Object[]{SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.fields")}), 100L}),
                            4001,
                            "included_fields"
                    );
                }

                // Custom choice fields are limited to a fixed number
                List<CustomModuleConstants.CustomFieldType> restrictedFieldTypes = new ArrayList<>();
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.PICK_LIST);
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.RADIO);
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.MULTI_SELECT);
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.CHECK_BOX);

                invalidFields = new ArrayList<>();
                // Only custom fields that are not reference fields and whose type is pick list,
                // radio, multi-select or checkbox are counted against the limit.
                for (String field : fields) {
                    Map<String, Object> fieldDetails = moduleParser.getFieldDetails(field);
                    Field fieldObj = (Field) fieldDetails.get("field");
                    if ((Boolean) fieldDetails.getOrDefault("isUDF", false) && !(Boolean) fieldDetails.getOrDefault("isRefer", false)) {
                        CustomModuleConstants.CustomFieldType fieldtype = (CustomModuleConstants.CustomFieldType) fieldDetails.get("fieldType");
                        if (fieldtype != null && restrictedFieldTypes.contains(fieldtype)) {
                            invalidFields.add(fieldObj.getDisplayValue());
                        }
                    }
                }

                // The error is raised only when the count exceeds the constant, and its message
                // lists every counted field, not just the extra ones.
                if (invalidFields.size() > ZiaParser.NUMBER_OF_UDF_FIELDS_SUPPORTED) {
                    List<String> encodedInvalidFields = new ArrayList<>();
                    for (String field : invalidFields) {
                        encodedInvalidFields.add(XSSEncoder.getInstance().encodeHTML(field));
                    }
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("zia.parser.udf.exceed", new Object[]{ZiaParser.NUMBER_OF_UDF_FIELDS_SUPPORTED}) + "<br><br>" + String.join(", ", encodedInvalidFields), 4001, "included_fields");
                }

                ziaEmailParserBean.setIncludedFields(String.join(",", fields));
            }
            if (diff.containsKey("enabled") && ziaEmailParserBean.isEnabled()) {
                List<String> ziaParserEnabledPortals = ZiaParser.getZiaParserEnabledPortals();
                int maxPortals = ZiaParser.getMaxZiaParserEnabledPortals();
                // Enabling is refused with 4004 once the enabled-portals list has reached the
                // maximum, e.g. a maximum of 5 with 5 listed; the message names those portals.
                if (ziaParserEnabledPortals.size() >= maxPortals) {
                    throw new SDPAPIException(
                            "zia.parser.enabled.portals",
                            new Object[] {
                                    String.valueOf(maxPortals),
                                    String.join(", ", ziaParserEnabledPortals)
                            },
                            4004,
                            "enabled"
                    );
                }
            }
            // Disable the parser when nothing is left to parse
            int fieldsCount = MailUtilities.isNullOrEmptyString(includedFields) ? 0 : includedFields.split(",").length;
            int actionsCount = MailUtilities.isNullOrEmptyString(excludedActions) ? 0 : excludedActions.split(",").length;
            // The counts use the strings read before normalising; e.g. no included fields and all
            // three supported actions excluded turns the parser off.
            if (fieldsCount == 0 && actionsCount == supportedActions.size()) ziaEmailParserBean.setEnabled(false);
        }
        // Runs the default checks as well, in every case, after the checks above pass.
        return super.validate(diff, currentBean, apiRequest);
    }
}
