/*
 * Receives a Toph call's outcome: a T result, or an error ResultCode.
 */
package com.obmeto.toph.kassa_lib;

import com.obmeto.toph.kassa_api.entity.SharedEntities;

public interface TophCallback<T> {
    void onResult(T result);

    void onError(SharedEntities.ResultCode errorCode);
}
