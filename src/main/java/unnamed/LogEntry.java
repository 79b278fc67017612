package unnamed;

/**
 * One log record; both fields must be non-empty when sent.
 */
public final class LogEntry {
	   /**
     * The label to associate with this entry.
     */
    public String label;
    /**
     * A JSON string to send to the server as the value associated with the label.
     */
    public String jsonData;
	
}
