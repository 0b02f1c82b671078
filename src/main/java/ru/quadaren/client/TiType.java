package ru.quadaren.client;

/** Типы техосмотров (предрейсовый/послерейсовый)*/
public enum TiType {
    /**
     * Renaming a constant changes its name() and what valueOf accepts.
     */
    PRE_TRIP, POST_TRIP
}
