/*
 * Holds the int codes stored in the migration tables, grouped by what they describe; none of the
 * classes can be instantiated.
 */
package com.calvodex.servicedesk.optood.util;

/**
 * The states of a migration of this help desk's data to the cloud portal. Entity and zip states
 * are ordered: a later state has a greater number.
 */
public final class OPtoODConstants {

    private OPtoODConstants() {
    }

    /** The state of an entity's data (OPToODEntityDetails) or of a zip (OPToODZipDetails). */
    public static final class EntityStatus {
        public static final int YET_TO_START = 0;
        public static final int IN_PROGRESS = 1;
        public static final int ZIP_CREATED = 2;
        public static final int COMPLETED = 3;

        private EntityStatus() {
        }
    }

    /** The state of a zip: uploaded and being imported by the cloud portal. */
    public static final class ZIPStatus {
        /**
         * Has the same value as EntityStatus.IN_PROGRESS (1), so both names stand for one stored
         * code.
         */
        public static final int UPLOADED = EntityStatus.IN_PROGRESS;

        private ZIPStatus() {
        }
    }

    /** The state of the whole migration (OPToODCoreConfig). */
    public static final class MigrationStatus {
        /**
         * A missing OPToODCoreConfig row is read as this state.
         */
        public static final int NOT_STARTED = 0;
        /**
         * RUNNING and RE_RUNNING are the states in which MigrationUploadTask works; it sets
         * COMPLETED or COMPLETED_WITH_FAILURES once everything is done.
         */
        public static final int RUNNING = 1;
        public static final int RE_RUNNING = 2;
        public static final int COMPLETED = 3;
        public static final int COMPLETED_WITH_FAILURES = 4;

        private MigrationStatus() {
        }
    }

    /** Whether an entity's data is to be migrated (OPToODEntityDetails.OPT_MIGRATION). */
    public static final class OptMigration {
        public static final int OPTED = 1;

        private OptMigration() {
        }
    }
}
