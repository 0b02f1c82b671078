package ru.quadaren.client;

public enum StepType {
    /** Тип шага техосмотра: фотография*/
    PHOTO,
    /** Тип шага техосмотра: видео*/
    VIDEO,
    /** Тип шага техосмотра: фото/видео внешней камеры*/
    EXT_CAMERA
}
