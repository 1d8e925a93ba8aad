package com.adventnet.servicedesk.utils;

/**
 * The resource-bundle strings (ServiceDeskResources.properties) in the user's language.
 */
public class SDResourceBundle {
}
