/*
 * Builds user-facing messages from resource keys in the current user's language. It can wrap them
 * in ServiceDeskExceptions, or build {type, message} maps collected in the request's "messages"
 * attribute for the page. constructMSGForm falls back to the key itself when no resource exists,
 * and handleServiceDeskException and the one-argument constructSDException both rely on that.
 */
package com.calvodex.servicedesk.framework.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Messages of the resource bundle for the user.
 */
public class MessageUtil {

    private static final MessageUtil INSTANCE = new MessageUtil();

    private MessageUtil() {
    }

    public static MessageUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A ServiceDeskException whose message is the key's text in the current user's language, with
     * the arguments put in its {0}, {1}... places.
     */
    public ServiceDeskException constructSDException(String key, List args) {
        // Unlike constructMSGForm, a missing key is not caught here, so it propagates from
        // getLocalisedValue.
        String text = ResourcesUtil.getInstance().getLocalisedValue(ServiceDeskUtil.getInstance().getUserId(), key);
        // MessageFormat fills the numbered places. For example, text "Request {0} closed" with
        // ["7"] gives "Request 7 closed". args must not be null.
        return new ServiceDeskException(MessageFormat.format(text, args.toArray()));
    }

    /**
     * A message for the page: its type (success or error) and the key's text in the current
     * user's language (a text that is no key as it is).
     */
    public Map<String, String> constructMSGForm(String type, String key) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("type", type); //NO I18N
        // Starts as the key so that the fallback below needs no assignment.
        String text = key;
        try {
            text = ResourcesUtil.getInstance().getLocalisedValue(ServiceDeskUtil.getInstance().getUserId(), key);
        } catch (MissingResourceException ex) {
            // a message that is not a key is shown as it is
        }
        form.put("message", text); //NO I18N
        return form;
    }

    /** Queues the message for the page that answers the request: the request attribute messages. */
    public void appendMessageForm(SDRequestWrapper request, Map<String, String> form) {
        // The list is created on first use and stored on the request, so later calls in the same
        // request append to it in order.
        List<Map<String, String>> messages = (List<Map<String, String>>) request.getAttribute("messages"); //NO I18N
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("messages", messages); //NO I18N
        }
        messages.add(form);
    }

    /** Shows the message of a ServiceDeskException as an error on the page; other failures show nothing. */
    public void handleServiceDeskException(SDRequestWrapper request, Exception ex) {
        if (ex instanceof ServiceDeskException) {
            // Other exception types are dropped without any message to the page.
            appendMessageForm(request, constructMSGForm("error", ex.getMessage())); //NO I18N
        }
    }

    /** The failure of an operation the current user has no role for. */
    public ServiceDeskException constructNotAuthorizedSDException() {
        return new ServiceDeskException("sdp.common.notauthorized"); //NO I18N
    }

    /** A ServiceDeskException whose message is the key's text in the current user's language (the key when it has none). */
    public ServiceDeskException constructSDException(String key) {
        // Going through constructMSGForm gives the key-as-text fallback that the two-argument
        // version lacks.
        return new ServiceDeskException(constructMSGForm("error", key).get("message")); //NO I18N
    }
}
