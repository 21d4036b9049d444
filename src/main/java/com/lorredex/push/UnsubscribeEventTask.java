package com.lorredex.push;

/**
 * Event paths are dropped the same way as channel paths.
 */
class UnsubscribeEventTask extends UnsubscribeTask {

    UnsubscribeEventTask(PushConnectionManager cnn, String path, Callback callback) {
        // Nothing overridden: an event path goes through cnn.unsubscribe just as a channel path
        // does.
        super(cnn, path, callback);
    }
}
