package com.adventnet.servicedesk.common;

import org.jsoup.nodes.Entities;

public class ProblemAndChangeUtil {

    private static final ProblemAndChangeUtil INSTANCE = new ProblemAndChangeUtil();

    public static ProblemAndChangeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A description as HTML: plain text (no tags) is escaped and its line breaks become
     * "&lt;br&gt;"; HTML is kept as it is.
     */
    public String getModifiedDescription(String description) {
        if (description == null || description.matches("(?s).*<[a-zA-Z!/][^>]*>.*")) { //NO I18N
            return description;
        }
        return Entities.escape(description).replace("\r\n", "\n").replace("\n", "<br>"); //NO I18N
    }
}
