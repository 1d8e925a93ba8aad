/*
 * A user record with one reader, getName, which gives null when the name is missing or a JSON
 * null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A record of the user entity.
 */
public class UserBean extends EntityBeanObject {

    public UserBean(Entity entity) {
        super(entity);
    }

    public String getName() {
        return optString("name", null); //NO I18N
    }
}
