package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableRetrieverAction;

/**
 * The help desk's controller of table views.
 */
public class SDTableRetrieverAction extends TableRetrieverAction {
}
