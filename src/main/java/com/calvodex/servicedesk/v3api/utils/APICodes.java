package com.calvodex.servicedesk.v3api.utils;

/**
 * The status codes of the v3 API.
 */
public class APICodes {

    public enum CodeEnum {
        /** A flow builder action refused (negated) the operation. */
        FLOW_BUILDER_NEGATE(4511),
        /** A field the record may not be given. */
        UNSUPPORTED_FIELD(4001),
        /** The support group is not one of the request's site. */
        SITE_GROUP_MISMATCH(4001);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
