/*
 * Queue states; STOPPING means uploads should stop while a task is still alive.
 */
package com.raldator.android.data.impl.sync;

enum StateQueue {
    IDLE,
    RUNNING,
    STOPPING
}
