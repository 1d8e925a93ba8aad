// Stand-in for the list-view host's CustomViewRequest: a query to be run as a view's data.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

/**
 * The query whose rows a CustomViewManager fetches.
 */
public class CustomViewRequest {

    private final SelectQuery selectQuery;

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
