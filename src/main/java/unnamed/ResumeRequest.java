package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose type is always "_RESUME".
 */
public final class ResumeRequest  extends AppRequest {
    private static final long serialVersionUID = -7598592146399004741L;
	
	/**
	 * Creates a request of type _RESUME.
	 */
	public ResumeRequest(){
		// The argument passed up is not used by this class afterwards.
		super("dummy");
		eventId = "_RESUME";
	}
	
	/**
	 * Resume requests always expect a PC response.
	 */
	@Override
	protected final boolean isPc() {
		return true;
	}
	
	/**
	 * Restores a request from JSON; the type comes from the stored data rather than the default
	 * constructor.
	 */
	protected ResumeRequest(final JSONObject obj) throws JSONException {
		readFromJson(obj);
	}

}
