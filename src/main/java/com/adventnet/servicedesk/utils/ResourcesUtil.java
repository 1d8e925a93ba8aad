/*
 * Passes each database call unchanged to the static DataAccess methods, and resolves the
 * ServiceDeskResources bundle for a locale, a request or a user. The locale falls back to the
 * server default at each step: a null locale, a null request or a request without a locale all end
 * at Locale.getDefault(). SDResourceBundle relies on the package-private
 * getLocale(HttpServletRequest) and on getResourceBundle to load its strings.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The help desk's resources: database reads and writes, and the transaction of the current thread.
 */
public class ResourcesUtil {

    private static final String BUNDLE = "ServiceDeskResources"; //NO I18N

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    private ResourcesUtil() {
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /** An empty DataObject to add rows to. */
    public DataObject constructDataObject() throws DataAccessException {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /** Writes the DataObject's new rows (and any other pending change); returns it with the generated keys. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /** Writes the DataObject's pending changes. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public void update(UpdateQuery query) throws DataAccessException {
        DataAccess.update(query);
    }

    /** Deletes the rows that meet the criteria. */
    public void delete(Criteria criteria) throws DataAccessException {
        // No table name is passed, so the criteria alone decide which table's rows go.
        DataAccess.delete(criteria);
    }

    /** Deletes the row, found by its primary key. */
    public void delete(Row row) throws DataAccessException {
        DataAccess.delete(row);
    }

    /** The strings of the resource bundle (ServiceDeskResources) in the locale. */
    public ResourceBundle getResourceBundle(Locale locale) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle of that base
        // name exists, and otherwise falls back from the requested locale toward the base bundle.
        return ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale);
    }

    /** The strings in the language of the request. */
    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return getResourceBundle(getLocale(request));
    }

    /** The language the request asks for (its Accept-Language), else the server's. */
    Locale getLocale(HttpServletRequest request) {
        // A servlet request with no Accept-Language already reports the container's default
        // locale; these checks cover a missing request.
        return request == null || request.getLocale() == null ? Locale.getDefault() : request.getLocale();
    }

    /** The user's locale; no language is kept per user, so it is the server's. */
    public Locale getLocale(Long userId) {
        return Locale.getDefault();
    }

    /** The text of the key in the user's language. */
    public String getLocalisedValue(Long userId, String key) {
        // Unlike SDResourceBundle.getString, a missing key is not caught here:
        // ResourceBundle.getString throws MissingResourceException.
        return getResourceBundle(getLocale(userId)).getString(key);
    }

    /** The transaction manager of the current thread's database work. */
    public TransactionManager getUserTransaction() {
        return DataAccess.getTransactionManager();
    }
}
