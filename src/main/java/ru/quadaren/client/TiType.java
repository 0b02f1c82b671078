package ru.quadaren.client;

/** Типы техосмотров (предрейсовый/послерейсовый)*/
public enum TiType {
    PRE_TRIP, POST_TRIP
}
