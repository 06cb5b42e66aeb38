/*
 * Receives a request's outcome: error flag, the request, and its raw pages.
 */
package com.braririo.lib.action.util.content;

import java.util.List;

public interface ContentSyncCallback {
    void onSync(boolean isError, ContentParam param, List<String> jsonList);
}
