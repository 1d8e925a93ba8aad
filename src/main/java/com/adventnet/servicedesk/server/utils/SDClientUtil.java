/*
 * Reports the request scheme for client links by asking ServiceDeskUtil; it keeps no state of its
 * own.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * How clients reach the help desk.
 */
public class SDClientUtil {

    /** The scheme (http or https) clients reach the help desk with (setting web.url). */
    public String getRequestScheme() {
        return ServiceDeskUtil.getInstance().getScheme();
    }
}
