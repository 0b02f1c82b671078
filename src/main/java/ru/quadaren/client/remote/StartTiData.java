package ru.quadaren.client.remote;

/**
 * Declares no members.
 */
public class StartTiData {
}
