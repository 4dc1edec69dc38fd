package com.huawei.cdc.service.audit;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one KEY=value line per audited operation, with pairs separated by tabs. Successes go to
 * INFO and failures go to WARN.
 */
public class CDCAuditLogger {

    private static final Logger LOG = LoggerFactory.getLogger(CDCAuditLogger.class);

    /**
     * The constant names are written literally as keys, so renaming one changes the log format.
     */
    enum Keys {
        STARTTIME, ENDTIME, USERIP, USER, INSTANCE, OPERATION, TARGET, RESULT, DESCRIPTION
    }


    public static class AuditConstants {

        static final String SUCCESS = "SUCCESS";
        static final String FAILURE = "FAILURE";

        static final String KEY_VAL_SEPARATOR = "=";
        /**
         * Values are not escaped, so a tab or '=' inside a value appears in the line as is.
         */
        static final char PAIR_SEPARATOR = '\t';

        public static final String CREATE_CDL_LINK = "Create CDL Link";
        public static final String CREATE_CDL_EXECUTION_ENV = "Create CDL Execution Environment";
        public static final String MODIFY_CDL_EXECUTION_ENV = "Modify CDL Execution Environment";
        public static final String DELETE_CDL_EXECUTION_ENV = "Delete CDL Execution Environment";
        public static final String MODIFY_CDL_LINK = "Modify CDL Link";
        public static final String DELETE_CDL_LINK = "Delete CDL Link";
        public static final String CREATE_CDL_JOB = "Create CDL Job";
        public static final String MODIFY_CDL_JOB = "Modify CDL Job";
        public static final String DELETE_CDL_JOB = "Delete CDL Job";
        public static final String START_CDL_JOB = "Start CDL Job";
        public static final String STOP_CDL_JOB = "Stop CDL Job";
        public static final String RESTART_CDL_JOB = "Restart CDL Job";
        public static final String PAUSE_CDL_JOB = "Pause CDL Job";
        public static final String RESUME_CDL_JOB = "Resume CDL Job";
        public static final String UPLOAD_DB_DRIVER = "Upload DB Driver";
        public static final String DELETE_DB_DRIVER = "Delete DB Driver";
        public static final String REPAIR_DC_JOB = "Repair Data Compare Job";

    }

    /** Create success log.
     * @param startTime Start time.
     * @param endTime End time.
     * @param userIP User IP.
     * @param user User.
     * @param instance Instance.
     * @param operation Operation.
     * @param target Target.
     * @return Success log.
     */
    static String createSuccessLog(long startTime, long endTime,
                            String userIP, String user, String instance, String operation, String target) {
        // Field order is fixed. start() writes STARTTIME with no separator, and each add()
        // prefixes a tab: "STARTTIME=..\tENDTIME=..\t...\tRESULT=SUCCESS".
        StringBuilder b = new StringBuilder();
        // Epoch millis are rendered in the JVM default time zone as yyyy-mm-dd hh:mm:ss.f.
        start(Keys.STARTTIME, new Timestamp(startTime).toString(), b);
        add(Keys.ENDTIME, new Timestamp(endTime).toString(), b);
        // Null values are appended as the text "null".
        add(Keys.USERIP, userIP, b);
        add(Keys.USER, user, b);
        add(Keys.INSTANCE, instance, b);
        add(Keys.OPERATION, operation, b);
        add(Keys.TARGET, target, b);
        add(Keys.RESULT, AuditConstants.SUCCESS, b);
        return b.toString();
    }

    /** Log success.
     * @param startTime Start time.
     * @param endTime End time.
     * @param userIP User IP.
     * @param user User.
     * @param instance Instance.
     * @param operation Operation.
     * @param target Target.
     */
    public static void logSuccess(long startTime, long endTime,
                                  String userIP, String user, String instance, String operation, String target) {
        // The guard skips building the string when INFO is disabled.
        if (LOG.isInfoEnabled()) {
            LOG.info(createSuccessLog(startTime, endTime, userIP, user, instance, operation, target));
        }
    }


    /** Create failure log.
     * @param startTime Start time.
     * @param endTime End time.
     * @param userIP User IP.
     * @param user User.
     * @param instance Instance.
     * @param operation Operation.
     * @param target Target.
     * @param description Description.
     * @return Failure log.
     */
    static String createFailureLog(long startTime, long endTime,
                            String userIP, String user, String instance, String operation, String target,
                            String description) {
        StringBuilder b = new StringBuilder();
        start(Keys.STARTTIME, new Timestamp(startTime).toString(), b);
        add(Keys.ENDTIME, new Timestamp(endTime).toString(), b);
        add(Keys.USERIP, userIP, b);
        add(Keys.USER, user, b);
        add(Keys.INSTANCE, instance, b);
        add(Keys.OPERATION, operation, b);
        add(Keys.TARGET, target, b);
        add(Keys.RESULT, AuditConstants.FAILURE, b);
        // Only failure lines carry DESCRIPTION, and it is always the last pair.
        add(Keys.DESCRIPTION, description, b);
        return b.toString();
    }

    /** Log failure.
     * @param startTime Start time.
     * @param endTime End time.
     * @param userIP User IP.
     * @param user User.
     * @param instance Instance.
     * @param operation Operation.
     * @param target Target.
     * @param description Description.
     */
    public static void logFailure(long startTime, long endTime,
                            String userIP, String user, String instance, String operation, String target,
                            String description) {
        // The guard skips building the string when WARN is disabled.
        if (LOG.isWarnEnabled()) {
            LOG.warn(createFailureLog(startTime, endTime, userIP, user, instance, operation, target, description));
        }
    }

    /** Start.
     * @param key Keys.
     * @param value Value.
     * @param b String builder.
     */
    static void start(Keys key, String value, StringBuilder b) {
        // Writes no leading separator. Call it exactly once, before any add().
        b.append(key.name()).append(AuditConstants.KEY_VAL_SEPARATOR).append(value);
    }

    /** Add.
     * @param key Keys.
     * @param value Value.
     * @param b String builder.
     */
    static void add(Keys key, String value, StringBuilder b) {
        b.append(AuditConstants.PAIR_SEPARATOR).append(key.name())
                .append(AuditConstants.KEY_VAL_SEPARATOR).append(value);
    }
}
