package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator of entities whose records may be filled from a template.
 */
public class TemplatingEntityValidator extends DefaultEntityValidator {

    public TemplatingEntityValidator(Entity entity) {
        super(entity);
    }
}
