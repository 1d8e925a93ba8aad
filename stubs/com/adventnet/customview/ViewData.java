// Stand-in for the list-view host's ViewData: the fetched data of a view.
package com.adventnet.customview;

/**
 * The data a CustomViewManager fetched: its table model.
 */
public class ViewData {

    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
