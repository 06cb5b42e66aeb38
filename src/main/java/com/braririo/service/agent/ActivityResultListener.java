/*
 * Receives an activity's request code, result code and result Intent.
 */
package com.braririo.service.agent;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
