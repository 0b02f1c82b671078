/*
 * Callbacks through which a page reports completion, resumption, or a needed refresh.
 */
package ru.quadaren.client.view.ti;

public interface PageDispatcher {
    void done(PageFragment page);
    void onResume(PageFragment page);
    void update();
}
