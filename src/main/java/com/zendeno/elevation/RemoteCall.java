package com.zendeno.elevation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable command that HelperService executes. The result of execute() is written back to the
 * caller.
 */
public interface RemoteCall<T> extends Serializable {
    T execute() throws Throwable;

    T getResult();

    /** Called with the stream that was used to transmit the return value from execute(), can be used
     * to transmit more data.
     */
    default void finish(ObjectInputStream objectInputStream) throws IOException {};

    /** Called with the stream that was used to transmit the return value from execute(), can be used
     * to transmit more data.
     */
    default void finish(ObjectOutputStream objectOutputStream) throws IOException {};

}
