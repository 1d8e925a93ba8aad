package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.table.web.DefaultTransformer;

/**
 * The help desk's base column transformer of list views.
 */
public class SDDefaultTransformer extends DefaultTransformer {
}
