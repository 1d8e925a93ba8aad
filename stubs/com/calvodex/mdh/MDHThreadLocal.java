// Stand-in for com.calvodex.mdh.MDHThreadLocal of the helpdesk (portal) framework (not served by any
// registry): the helpdesk the current thread works in, and extra values kept with it.
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.persistence.Row;

public final class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

    private static final ThreadLocal<Row> DETAILS = new ThreadLocal<>();

    private static final ThreadLocal<Boolean> AI_AGENT = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    private MDHThreadLocal() {
    }

    /**
     * Makes the helpdesk of this id (a HelpdeskDetails row) the current thread's helpdesk.
     *
     * @throws IllegalArgumentException when no helpdesk has this id
     */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        Row details = MDHSettings.getInstance().getHelpdeskRow(helpdeskId);
        if (details == null) {
            throw new IllegalArgumentException("No helpdesk " + helpdeskId); //NO I18N
        }
        HELPDESK.set(helpdeskId);
        DETAILS.set(details);
    }

    /**
     * The current thread's helpdesk id; the default helpdesk when none was set on this thread.
     */
    public static Long getHelpdesk() {
        Long id = HELPDESK.get();
        return id != null ? id : MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    /**
     * Sets the current thread's helpdesk id without loading its details; null clears it.
     */
    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
        DETAILS.remove();
    }

    /**
     * The HelpdeskDetails row of the current thread's helpdesk.
     */
    static Row getHelpdeskDetails() {
        Row details = DETAILS.get();
        if (details == null) {
            details = MDHSettings.getInstance().getHelpdeskRow(getHelpdesk());
            DETAILS.set(details);
        }
        return details;
    }

    /**
     * Whether the thread works in the enterprise directory: on a setup of several helpdesks, the
     * negative helpdesk ids stand for it.
     */
    public static Boolean isESMDirectory() {
        Long id = getHelpdesk();
        return MDHSettings.getInstance().isMDHSetup() && id != null && id < 0L;
    }

    /** Whether the thread's work may take the AI agent as a technician. */
    public static boolean isAIAgentEnabled() {
        return AI_AGENT.get();
    }

    public static void setAIAgentEnabled(boolean enabled) {
        AI_AGENT.set(enabled);
    }

    public static void setAdditionalInfo(String key, Object value) {
        ADDITIONAL_INFO.get().put(key, value);
    }

    public static Object getAdditionalInfo(String key) {
        return ADDITIONAL_INFO.get().get(key);
    }

    public static void removeAdditionalInfo(String key) {
        ADDITIONAL_INFO.get().remove(key);
    }

    /**
     * Clears the thread's helpdesk and the values kept with it.
     */
    public static void remove() {
        HELPDESK.remove();
        DETAILS.remove();
        ADDITIONAL_INFO.remove();
        AI_AGENT.remove();
    }
}
