/*
 * Receives a step's final upload status as one of three codes.
 */
package ru.quadaren.client.remote.fastupload;

import ru.quadaren.client.storage.StepScheme;

public interface DoneHandler {
    int STATUS_OFFLINE = 0;
    int STATUS_COMPLETE = 1;
    int STATUS_ERROR = -1;
    void done(StepScheme scheme, int status);
}
