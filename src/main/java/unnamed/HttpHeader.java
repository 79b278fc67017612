package unnamed;

/**
 * One response header, read through its fields.
 */
public final class HttpHeader {
    /**
     * Both fields are final, so a header cannot change once built.
     */
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
