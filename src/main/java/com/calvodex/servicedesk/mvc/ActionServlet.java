/*
 * Dispatches *.do requests through an action table read once in init from /actions.json on the
 * classpath. service strips ".do", looks up the mapping, resolves the action method by reflection,
 * fills a new form, calls the method and renders the returned forward. Action instances are
 * created lazily, one per class, and shared by all request threads through the concurrent actions
 * map. Forms are built per request: nested parameter names reach beans through getters in
 * nestedBean, and convert turns values into the setter's type. render reports only the request
 * attributes that differ from a snapshot taken just before the call.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The dispatcher for {@code *.do}: finds the entry of the action table for the path, fills a new
 * form from the request parameters, calls {@code execute} or the method named by the entry's
 * parameter, and renders the returned forward as JSON: its name, its path and the request
 * attributes that the action set. A null forward leaves the response as the action wrote it.
 */
public class ActionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());

    private static final String ACTION_TABLE = "/actions.json"; //NO I18N

    /**
     * Every dispatched method must be public and take exactly these four types in this order; a
     * method with any other signature is not found and the request gets a 400.
     */
    private static final Class<?>[] ACTION_METHOD_TYPES = {ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class};

    /**
     * Written only during init and read-only afterwards, so a plain HashMap serves concurrent
     * requests; keys are paths without ".do".
     */
    private final Map<String, ActionMapping> mappings = new HashMap<>();

    /**
     * Keyed by action class name and filled lazily from request threads, hence concurrent.
     */
    private final Map<String, Object> actions = new ConcurrentHashMap<>();

    @Override
    public void init() throws ServletException {
        try (InputStream in = ActionServlet.class.getResourceAsStream(ACTION_TABLE)) {
            JSONArray table = new JSONArray(new JSONTokener(in));
            // Each entry needs "path" and "action", and getString throws a runtime JSONException
            // when either is missing, so init fails; "form", "parameter" and "forwards" are
            // optional.
            for (int i = 0; i < table.length(); i++) {
                JSONObject entry = table.getJSONObject(i);
                Map<String, ActionForward> forwards = new HashMap<>();
                JSONObject fwds = entry.optJSONObject("forwards"); //NO I18N
                if (fwds != null) {
                    for (String name : fwds.keySet()) {
                        forwards.put(name, new ActionForward(name, fwds.getString(name)));
                    }
                }
                ActionMapping mapping = new ActionMapping(entry.getString("path"), entry.getString("action"), //NO I18N
                        entry.optString("form", null), entry.optString("parameter", null), forwards); //NO I18N
                // A later entry with the same path replaces the earlier one.
                mappings.put(mapping.getPath(), mapping);
            }
        } catch (IOException ex) {
            throw new ServletException(ex);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        // For example "/WorkOrder.do" becomes "/WorkOrder"; a path without ".do" is looked up
        // unchanged.
        if (path.endsWith(".do")) { //NO I18N
            path = path.substring(0, path.length() - 3);
        }
        ActionMapping mapping = mappings.get(path);
        if (mapping == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // This must run before anything reads a parameter, so that parameters are decoded as UTF-8
        // when the client sent no charset.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8"); //NO I18N
        }
        try {
            Object action = getAction(mapping);
            String methodName = "execute"; //NO I18N
            if (mapping.getParameter() != null) {
                // With a parameter such as "mode", the request "?mode=list" calls list(mapping,
                // form, request, response) instead of execute.
                methodName = request.getParameter(mapping.getParameter());
                if (methodName == null) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No " + mapping.getParameter()); //NO I18N
                    return;
                }
            }
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included.
                method = action.getClass().getMethod(methodName, ACTION_METHOD_TYPES);
            } catch (NoSuchMethodException ex) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No method " + methodName); //NO I18N
                return;
            }
            // The form is built only after the method resolves, so a bad method name never
            // instantiates or fills a form.
            ActionForm form = createForm(mapping, request);
            // Snapshot taken before the call; render compares against it to find attributes set by
            // the action.
            Map<String, Object> before = attributes(request);
            ActionForward forward = (ActionForward) method.invoke(action, mapping, form, request, response);
            if (forward != null) {
                render(forward, form, before, request, response);
            }
        } catch (InvocationTargetException ex) {
            // Unwraps the reflective wrapper so the ServletException carries the action's own
            // exception.
            throw new ServletException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new ServletException(ex);
        }
    }

    private Object getAction(ActionMapping mapping) throws ReflectiveOperationException {
        Object action = actions.get(mapping.getType());
        // Two threads can both create an instance here; putIfAbsent keeps the first, and the loser
        // drops its own, so all callers end up sharing one instance.
        if (action == null) {
            action = Class.forName(mapping.getType()).getDeclaredConstructor().newInstance();
            Object old = actions.putIfAbsent(mapping.getType(), action);
            if (old != null) {
                action = old;
            }
        }
        return action;
    }

    /**
     * A new form of the entry's class, reset and filled from the request parameters; null when
     * the entry names no form.
     */
    private ActionForm createForm(ActionMapping mapping, HttpServletRequest request) throws ReflectiveOperationException {
        if (mapping.getFormType() == null) {
            return null;
        }
        ActionForm form = (ActionForm) Class.forName(mapping.getFormType()).getDeclaredConstructor().newInstance();
        // reset runs before population, so request values overwrite the defaults it sets.
        form.reset(mapping, request);
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            String name = param.getKey();
            if (name.isEmpty()) {
                continue;
            }
            Object bean = form;
            // "a.b.c" resolves bean "a.b" and sets property "c"; a name starting with '.' (index
            // 0) is treated as a plain property.
            if (name.indexOf('.') > 0) {
                bean = nestedBean(form, name.substring(0, name.lastIndexOf('.')));
                name = name.substring(name.lastIndexOf('.') + 1);
                if (bean == null || name.isEmpty()) {
                    continue;
                }
            }
            // For example "subject" gives "setSubject".
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1); //NO I18N
            // Overloaded setters are tried in getMethods order until one accepts a converted
            // value; the break stops after the first success.
            for (Method setter : bean.getClass().getMethods()) {
                if (setter.getName().equals(setterName) && setter.getParameterCount() == 1) {
                    Class<?> type = setter.getParameterTypes()[0];
                    try {
                        Object value = convert(type, param.getValue());
                        // A null value is passed only to a Long setter, so an empty value clears a
                        // Long property, while an int setter with an empty value is skipped.
                        if (value != null || type == Long.class) {
                            setter.invoke(bean, value);
                            break;
                        }
                    } catch (NumberFormatException ex) {
                        LOGGER.log(Level.FINE, "Parameter {0} is not a number", name); //NO I18N
                    }
                }
            }
        }
        return form;
    }

    /**
     * The bean that a nested property path leads to ("closeFilter.filters[2]": the third element
     * of the form's getCloseFilter().getFilters()), or null when a step leads nowhere or names the
     * class (getClass), which would lead out of the form into the server's own objects.
     */
    private static Object nestedBean(Object bean, String path) throws ReflectiveOperationException {
        // Each step is a property, optionally indexed, such as "filters[2]".
        for (String step : path.split("\\.")) { //NO I18N
            int bracket = step.indexOf('[');
            String property = bracket < 0 ? step : step.substring(0, bracket);
            // The getClass check applies at every depth and ignores case, and a null reached by
            // the previous step also ends the walk.
            if (bean == null || property.isEmpty() || "class".equalsIgnoreCase(property)) { //NO I18N
                return null;
            }
            Method getter;
            try {
                // Only public no-argument getters are used.
                getter = bean.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)); //NO I18N
            } catch (NoSuchMethodException ex) {
                return null;
            }
            bean = getter.invoke(bean);
            if (bracket >= 0 && bean != null) {
                int index;
                try {
                    // "filters[2]" yields "2"; a missing ']' makes substring throw and a
                    // non-number makes parseInt throw, and both return null.
                    index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']', bracket)));
                } catch (RuntimeException ex) {
                    return null;
                }
                // A Collection is indexed in its toArray order; any other non-array type becomes
                // an empty array, so every index there yields null.
                Object[] elements = bean instanceof Collection ? ((Collection<?>) bean).toArray() : bean.getClass().isArray() ? (Object[]) bean : new Object[0];
                bean = index >= 0 && index < elements.length ? elements[index] : null;
            }
        }
        return bean;
    }

    /**
     * The parameter values as the setter's type, or null when the type is not one the forms use
     * or the value is empty.
     */
    private static Object convert(Class<?> type, String[] values) {
        // Booleans and numbers use the first value trimmed; String receives the untrimmed first
        // value and String[] all values.
        String value = values.length > 0 ? values[0].trim() : "";
        if (type == String[].class) {
            return values;
        } else if (type == String.class) {
            return values.length > 0 ? values[0] : null;
        } else if (type == boolean.class || type == Boolean.class) {
            // "On", "YES" or "1" give true; any other text, including empty, gives false, never
            // null.
            return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value); //NO I18N
        } else if (value.isEmpty()) {
            return null;
        } else if (type == int.class) {
            // " 12 " gives 12 after trimming, while "12a" throws NumberFormatException, which
            // createForm catches.
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        return null;
    }

    private static Map<String, Object> attributes(HttpServletRequest request) {
        // LinkedHashMap keeps the container's attribute order.
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (String name : Collections.list(request.getAttributeNames())) {
            attributes.put(name, request.getAttribute(name));
        }
        return attributes;
    }

    /**
     * Writes the forward, the form's properties and the request attributes that the action added
     * or changed as JSON.
     */
    private static void render(ActionForward forward, ActionForm form, Map<String, Object> before, HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject attributes = new JSONObject();
        for (Map.Entry<String, Object> attr : attributes(request).entrySet()) {
            // Identity comparison: an attribute replaced by an equal but distinct object counts as
            // changed, one mutated in place does not, and removed attributes are not reported.
            if (!before.containsKey(attr.getKey()) || before.get(attr.getKey()) != attr.getValue()) {
                attributes.put(attr.getKey(), toJSON(attr.getValue()));
            }
        }
        JSONObject view = new JSONObject();
        // JSONObject.NULL keeps the key present when the forward has no name.
        view.put("forward", forward.getName() == null ? JSONObject.NULL : forward.getName()); //NO I18N
        view.put("path", forward.getPath() == null ? JSONObject.NULL : forward.getPath()); //NO I18N
        view.put("attributes", attributes); //NO I18N
        if (form != null) {
            // org.json builds this from the form's public getters.
            view.put("form", new JSONObject(form)); //NO I18N
        }
        // Content type and encoding are set before getWriter, which is required for the encoding
        // to take effect.
        response.setContentType("application/json"); //NO I18N
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(view.toString());
    }

    private static Object toJSON(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        // Values JSONObject.wrap can represent structurally are wrapped; anything else becomes its
        // toString, so other beans are not expanded into their getters.
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Map
                || value instanceof Collection || value.getClass().isArray() || value instanceof JSONObject || value instanceof JSONArray) {
            return JSONObject.wrap(value);
        }
        return String.valueOf(value);
    }
}
