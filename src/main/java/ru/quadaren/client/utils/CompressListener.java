/*
 * Single-method callback that hands one boolean to its implementer through done.
 */
package ru.quadaren.client.utils;

public interface CompressListener {

    void done(boolean done);
}
