package ru.quadaren.client.log;

/**
 * Callback that receives each new log entry as it is recorded.
 */
public interface LogListener {

  void add(LogModel logModel);
}
