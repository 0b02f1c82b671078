/*
 * Reports upload progress as one value or as current of size.
 */
package ru.quadaren.client.remote;

public interface UploadProgressListener {
    void upload(int progress);

    void upload(int current, int size);
}
