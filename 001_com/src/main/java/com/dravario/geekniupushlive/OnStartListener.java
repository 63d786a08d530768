/*
 * Callbacks for pushStream, invoked on a pool thread with success or the error message.
 */
package com.dravario.geekniupushlive;

public interface OnStartListener {
     void success();
     void onFail(String errorMessage);
}
