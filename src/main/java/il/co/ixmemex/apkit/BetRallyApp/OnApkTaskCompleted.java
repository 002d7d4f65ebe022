package il.co.ixmemex.apkit.BetRallyApp;

/**
 * Receives the install result of {@link ApkUpdateAsyncTask}.
 */
public interface OnApkTaskCompleted {
    void onTaskCompleted(boolean response);
}
