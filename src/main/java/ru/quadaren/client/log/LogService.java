/*
 * Records log messages in memory, hands each one to an optional listener and appends it,
 * timestamped, to one file per process in the app's external directory.
 */
package ru.quadaren.client.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.quadaren.client.GlobalApplication;

public class LogService {
  private static LogService self;
  private static final SimpleDateFormat logDf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS", Locale.getDefault());
  private static final SimpleDateFormat fileDf = new SimpleDateFormat("ddMMyyyy-HHmmss", Locale.getDefault());
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  /**
   * Computed once when the class loads, so every line written in one process goes into the same
   * file.
   */
  static String dateStr = fileDf.format(new Date());
  private static final String logName = "ti24_" + dateStr + ".log";
  LogListener logListener;


  private final List<LogModel> models = new ArrayList<>();

  private LogService() {
    self = this;
  }

  public static LogService getInstance() {
    // The constructor stores itself in self, so later calls reuse that instance.
    return self == null ? new LogService() : self;
  }

  public void setLogListener(final LogListener logListener) {
    this.logListener = logListener;
  }

  public void log(String mess) {
    LogModel logModel = new LogModel(mess, new Date());
    models.add(logModel);
    // Read into a local once so the null check and the call see the same listener.
    LogListener listener = logListener;
    if (listener != null) {
      listener.add(logModel);
    }
    writeLogToFile(logDf.format(logModel.getDate()) + " : " + logModel.getMessage() + LINE_SEPARATOR);
  }

  public List<LogModel> getModels() {
    // Returns a copy, so callers cannot change the stored list.
    return new ArrayList<>(models);
  }

  private void writeLogToFile(final String sBody) {
    File exFolder = GlobalApplication.getExternalAppDirectory();
    File file = new File(exFolder, logName);
    // Opens in append mode on every call and closes through try-with-resources; an IOException is
    // only logged, and the entry stays in memory.
    try (FileWriter writer = new FileWriter(file, true)) {
      writer.append(sBody);
      writer.flush();
    } catch (IOException e) {
      Log.e("LogService", e.getMessage(), e);
    }
  }

}
