package com.calvodex.servicedesk.framework.util;

import java.text.MessageFormat;
import java.util.List;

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
        String text = ResourcesUtil.getInstance().getLocalisedValue(ServiceDeskUtil.getInstance().getUserId(), key);
        return new ServiceDeskException(MessageFormat.format(text, args.toArray()));
    }
}
