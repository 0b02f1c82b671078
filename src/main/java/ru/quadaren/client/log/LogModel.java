package ru.quadaren.client.log;

import java.util.Date;

/**
 * One log entry: the message and when it was made.
 */
public class LogModel {

  private final String message;
  private final Date date;

  public LogModel(String message, Date date) {
    this.message = message;
    this.date = date;
  }

  public String getMessage() {
    return message;
  }

  public Date getDate() {
    return date;
  }
}
