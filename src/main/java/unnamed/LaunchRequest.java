/*
 * A request whose event id is "_LAUNCH" and whose src_type is always "PC".
 */
package unnamed;

public class LaunchRequest extends AppRequest {
    private static final long serialVersionUID = -6443776101118205769L;

    public LaunchRequest() {
        super("dummy");

        // Overwrites the placeholder given to super; the parent still sets up the random request
        // id and empty payload.
        eventId = "_LAUNCH";
    }

    @Override
    protected final boolean isPc() {
        return true;
    }
}
