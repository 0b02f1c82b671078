/*
 * Declares an empty public class with no fields or methods.
 */
package ru.quadaren.client.remote;

public class StartTiData {
}
