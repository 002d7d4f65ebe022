package il.co.ixmemex.apkit.BetRallyApp;

import java.util.List;

/**
 * Turns log lines into the text sent to the log reporting URL.
 */
public interface ILogFormatStrategy {
    String formattedString(List<String> logStringArray);
}
