/*
 * Callbacks for finish_record. success receives the server's true result flag.
 */
package com.dravario.geekniupushlive;

public interface OnStopListener {
    void success(boolean flag);
    void onFail(String errorMessage);
}
