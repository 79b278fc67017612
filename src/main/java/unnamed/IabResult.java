package unnamed;

/**
 * The outcome of a billing operation: the store's response code (0 is success) and a message.
 */
final class IabResult {
    final int response;
    final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only 0 is success. Any other code is failure, including the negative codes the client sets
     * itself.
     */
    boolean isSuccess() {
        return response == 0;
    }

    boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
