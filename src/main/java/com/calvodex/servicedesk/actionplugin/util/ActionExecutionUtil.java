package com.calvodex.servicedesk.actionplugin.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The action plug-ins of the modules other than requests; each gives the module's rule fields.
 */
public class ActionExecutionUtil {

    private static final ActionExecutionUtil INSTANCE = new ActionExecutionUtil();

    private final Map<String, ModuleActionImpl> modules = new ConcurrentHashMap<>();

    private ActionExecutionUtil() {
    }

    public static ActionExecutionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The plug-in of the module (its name compared in lower case).
     */
    public ModuleActionImpl getModuleImpl(String module) {
        return modules.computeIfAbsent(module.toLowerCase(), ModuleActionImpl::new);
    }
}
