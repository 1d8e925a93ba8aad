/*
 * Plain serializable holder of one select-list option, where name is the shown label and id the
 * submitted value; both stay null until set.
 */
package com.adventnet.servicedesk.helpdesk;

import java.io.Serializable;

/**
 * One option of a select list: its label and value.
 */
public class CommonListForm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
