/*
 * Turns a list of log messages into a JSON array string with one object per non-empty message.
 * prepareJsonMessage builds one template of shared fields: app data, stored id, working URL and
 * flavor. makeJsonObjectArray copies those fields into each entry and puts the message in Errmsg.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONLogFormatStrategy implements ILogFormatStrategy {

    public String formattedString(List<String> logStringArray)
    {
        String formattedString = null;

        // A null or empty list gives null rather than "[]". A list holding only empty strings
        // gives "[]".
        if (logStringArray != null && logStringArray.size() > 0) {
            try {
                formattedString = makeJsonObjectArray(logStringArray).toString();
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return formattedString;
    }

    private JSONObject prepareJsonMessage() {

        JSONObject obj = new JSONObject();

        try {
            obj.put("Browser", LogUtil.getApplicationData(null));
            obj.put("User", "");
            String id = PreferencesHelper.id(null);
            // A null id becomes "" so that Sid is still present for the copy step.
            obj.put("Sid", (id==null)?"":id);
            String workingURL = PreferencesHelper.getWorkingURL(null);
            if (!(PreferencesHelper.isEmptyString(workingURL))) {
                // Only & and # are encoded. For example, "a?x=1&y=2#home" becomes
                // "a?x=1%26y=2%23home".
                workingURL=workingURL.replace("&", "%26");
                workingURL=workingURL.replace("#","%23");
            }
            obj.put("Url", workingURL);
            obj.put("Errmsg", "");
            obj.put("Line", "");
            obj.put("Col", "");
            obj.put("Stack", "");
            obj.put("Type", "AndroidWrapper2");
            obj.put("CurrentUrl", workingURL);
            obj.put("Hostname", BuildConfig.FLAVOR);
        } catch (JSONException ex) {
            ex.printStackTrace();
            LogUtil.writeExceptionLog("prepareJsonMessage - JSON could not prepared ", ex);
        } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.writeExceptionLog("prepareJsonMessage - JSON could not prepared ", ex);
            }
        return obj;
    }

    private JSONArray makeJsonObjectArray(List<String> logStringArray) throws JSONException {

        // The template is built once per call, so every entry shares the same Browser, Sid and URL
        // values.
        JSONObject message = prepareJsonMessage();

        JSONArray jsonArray = new JSONArray();

        for (int i=0; i<logStringArray.size(); i++) {
            String strMessage = logStringArray.get(i);
            if (!(PreferencesHelper.isEmptyString(strMessage))) {
                JSONObject obj;
                // A failure while building one entry drops only that entry, and the loop goes on
                // to the next message.
                try {
                    obj = new JSONObject();
                    obj.put("Browser", message.get("Browser"));
                    obj.put("Sid", message.get("Sid"));
                    obj.put("User", message.get("User"));
                    obj.put("Url", message.get("Url"));
                    obj.put("CurrentUrl", message.get("CurrentUrl"));
                    obj.put("Hostname", message.get("Hostname"));
                    // Only # is percent-encoded in the message text.
                    obj.put("Errmsg",strMessage.replace("#","%23"));
                    obj.put("Line", message.get("Line"));
                    obj.put("Col", message.get("Col"));
                    obj.put("Stack", message.get("Stack"));
                    obj.put("Type", message.get("Type"));
                    jsonArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        return  jsonArray;
    }
}
