// Plain stand-in for the Helpshift SDK's listener of its events (see Helpshift): only the member
// ObterexHelpshiftHelper implements.
package com.helpshift;

import java.util.Map;

public interface HelpshiftEventsListener {
    void onEventOccurred(String eventName, Map<String, Object> data);
}
