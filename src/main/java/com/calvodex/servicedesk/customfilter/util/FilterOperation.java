/*
 * Names the actions a user can take on a list filter; DefaultFilterImpl.isUserPermitted receives
 * them.
 */
package com.calvodex.servicedesk.customfilter.util;

/**
 * What a user does with a filter (a saved view of a list).
 */
public enum FilterOperation {
    CREATE_PUBLIC_FILTER, CREATE_CLOSELY_SHARED_FILTER, ADD_FILTER, UPDATE_FILTER, DELETE_FILTER, SHOW_ALL, VIEW_FILTER
}
