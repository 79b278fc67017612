package unnamed;

/**
 * One log record for the Hadoop log upload.
 */
public final class HadoopLogEntry {
    /**
     * Both fields are public and stay null until assigned.
     */
    public String eventId;
    public String jsonData;
}
