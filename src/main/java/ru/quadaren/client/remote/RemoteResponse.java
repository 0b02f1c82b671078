package ru.quadaren.client.remote;

/**
 * A server answer carrying a body of type T.
 */
public class RemoteResponse<T> {
}
