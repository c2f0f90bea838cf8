// Plain stand-in for the Helpshift SDK's event names and data keys (see Helpshift): only those
// ObterexHelpshiftHelper reads.
package com.helpshift;

public class HelpshiftEvent {
    public static final String RECEIVED_UNREAD_MESSAGE_COUNT = "receivedUnreadMessageCount";
    public static final String DATA_MESSAGE_COUNT = "count";
    public static final String DATA_MESSAGE_COUNT_FROM_CACHE = "fromCache";
}
