package il.co.ixmemex.apkit.BetRallyApp;

/**
 * Receives the result of {@link ReadUpdatePage}.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(String response, boolean blockedURL, boolean newVersion, boolean tryLogin);
}
