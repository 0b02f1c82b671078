package ru.quadaren.client.remote;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import ru.quadaren.client.Car;
import ru.quadaren.client.Place;
import ru.quadaren.client.Trailer;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.storage.result.TiResult;

/**
 * Интерфейс запросов к серверу.
 */

public interface RemoteService {

    /**
     * Возвращает схему и настройки эксперимента.
     *
     * @return схема и настройки эксперимента.
     * @throws IOException ошибка ввода/вывода
     */
    Scheme getScheme() throws IOException, RemoteException, OfflineException, JSONException;

    /**
     * Определение места по координатам.
     *
     * @param lat широта
     * @param lon долгота
     * @return место обследования
     */
    Place findPlace(double lat, double lon) throws RemoteException, OfflineException, IOException, JSONException;

    /**
     * Получение профиля ТС.
     *
     * @return описание транспортного средства.
     */
    Car getProfile() throws RemoteException, OfflineException, IOException, JSONException;

    /**
     * Получение последнего пробега ТС.
     *
     * @return последний пробег ТС
     */
    int getMileage() throws OfflineException, IOException, RemoteException, JSONException;

    /**
     * Получение списка привязанных к ТС прицепов.
     *
     * @return список прицепов
     */
    List<Trailer> getTrailers() throws OfflineException, IOException, RemoteException, JSONException;

    /**
     * Получение результата прохождения последнего ТО.
     *
     * @return результат прохождения очередного ТО
     * @throws IOException        ошибка ввода/вывода при обмене с сервером
     * @throws RemoteException    ошибка, в результате обмена с сервером.
     * @throws OfflineException   нет интернет соединения
     * @throws JSONException      ошибка разбора данных в формате JSON
     */
    TiResult getLastResult() throws RemoteException, OfflineException, IOException, JSONException;

    /**
     * Запускает ТО на сервере.
     *
     * @return схема осмотра
     */
    Scheme start(File mileageFile, int mileage, Long trailerId) throws IOException, RemoteException, JSONException, OfflineException;

    /**
     * Завершение на сервере текущей операции.
     *
     * @return ответ сервера на запрос
     */
    RemoteResponse<?> end() throws RemoteException, OfflineException, IOException, JSONException;

}
