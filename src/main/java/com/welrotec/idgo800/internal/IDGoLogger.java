/*
 * Routes log messages from LogChannel objects to installed writers; until install() adds the file
 * and console writers, write() drops every message. Each call builds the message text, fills a
 * per-thread LogEntry with the calling method and line, and passes it to each writer while holding
 * the writers lock. The file writer copies entries into pooled objects, and a timer thread appends
 * them to the log file every three seconds before they return to the pool. install() also makes
 * LoggingExceptionHandler the default uncaught-exception handler.
 */
package com.welrotec.idgo800.internal;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class IDGoLogger {
  /**
   * Guarded by its own lock in write() and install(); install adds each writer at most once.
   */
  private static List<LogWriter> writers = new ArrayList<LogWriter>();
  private static FileLogWriter fileWriter = new FileLogWriter();
  private static LogWriter consoleWriter = new ConsoleLogWriter();
  
  /**
   * Channels from createLevel start with flags 0; in this class only install changes flags, and
   * only on androidLevel.
   */
  public final static LogChannel tempLevel = createLevel(1, "Temp");
  public final static LogChannel errorLevel = createLevel(0, "Error");
  public final static LogChannel bleLevel = createLevel(2, "BLE");
  /**
   * All bits are set until install replaces them; isBleLoggingEnabled tests bit value 2.
   */
  private static int enabledFlags = ~0;

  public static LogChannel createLevel(int id, String label) {
    return new LogChannel (id, label, 0);
  }
  
  public static boolean isBleLoggingEnabled() {
    return (enabledFlags & 2) == 2;
  }
  
//ANDROID_BEGIN
  private static ThreadLocal<LogEntry> threadEntry =  new ThreadLocal<LogEntry>() {
    // Each thread gets one entry, reused by every later log call on that thread, so a writer that
    // keeps an entry must copy it.
    @Override protected final LogEntry initialValue() {
      return new LogEntry();
    }
  };
  
  private static ThreadLocal<DateFormat> threadDateFormat = new ThreadLocal<DateFormat>() {
    // SimpleDateFormat is not thread-safe, so each thread gets its own instance.
    @Override protected final DateFormat initialValue() {
      return new SimpleDateFormat("HH:mm:ss.SSS");
    }
  };

  private static LogChannel androidLevel = createLevel(0, "AndroidLog");
  private static long startTimeMillis = System.currentTimeMillis();
  
  private static interface LogWriter {
    void writeLog(LogEntry entry, LogChannel level); 
  }

  // This is the LogWriter which writes to a File
  private static final class FileLogWriter implements LogWriter {
    
    /**
     * Also the path that install() resets the file writer to.
     */
    public static String DEFAULT_PATH = "/sdcard/idgo800/IDGo800.log";
    
    String filePath = null;
    /**
     * Created in the constructor, so each FileLogWriter runs its own Timer thread from
     * construction on.
     */
    private Timer flushTimer;
    /**
     * Null while nothing is waiting; the timer takes the whole list and leaves null, so the next
     * writeLog starts a new list.
     */
    private List<LogEntry> pendingEntries = null;
    /**
     * Entries already written, reused by obtainEntry so that most messages need no new allocation.
     */
    private List<LogEntry> entryPool = new ArrayList<LogEntry>(); 
    
    public FileLogWriter() {
      this(DEFAULT_PATH);
    }
    
    public FileLogWriter(String filePath) {
      if (filePath == null) {
        this.filePath = DEFAULT_PATH;
      } else {
        this.filePath = filePath;
      }
      
      this.flushTimer = new Timer();
      // a timer runs every 3 seconds to save pending logs to the file
      this.flushTimer.schedule(new TimerTask(){
        @Override public final void run() {
          List<LogEntry> entriesToWrite = null;
          // Only the list swap is locked; the file is written outside the lock, so writeLog
          // callers do not wait on disk I/O.
          synchronized (FileLogWriter.this) {
            if (pendingEntries != null) {
              entriesToWrite = pendingEntries;
              pendingEntries = null;
            }
          }
          if (entriesToWrite != null && filePath != null && entriesToWrite.size() != 0) {
            PrintWriter out = null;
            try {
              // Opens the file for appending; each flush reopens and closes it.
              FileWriter writer = new FileWriter(filePath, true);
              out = new PrintWriter(new BufferedWriter(writer));
              // Each level becomes a letter: 1 V, 2 D, 4 I, 8 W, 16 E, 32 S, anything else U, so a
              // level-8 entry starts with "W:".
              for (LogEntry entry : entriesToWrite) {
                //format: "L:[timestamp]tag(line#)[method][T=threadID]: message"
                out.write((entry.level == 1 ? "V" : 
                          (entry.level == 2 ? "D" : 
                          (entry.level == 4 ? "I" : 
                          (entry.level == 8 ? "W" : 
                          (entry.level == 16 ? "E" :
                          (entry.level == 32 ? "S" :
                          "U"
                          )))))) + ":[" + threadDateFormat.get().format(entry.timestampMillis) + "]" + entry.tag + "(" + entry.line+ ")[" + entry.method + "][T=" + entry.threadId + "]: ");
                out.write(entry.message);
                out.write("\n");
                // Drops the message reference before the entry goes back to the pool.
                entry.message = null;
              }
              // Entries reach the pool only after the whole batch is written; if any write throws,
              // the batch is dropped.
              synchronized(entryPool) {
                entryPool.addAll(entriesToWrite);
              }
            } catch (Exception e) {
              //do nothing
            } finally {
              if (out != null) {
                out.close();
              }
            }
          }
        }
      }, 3000, 3000);
    }
    
    /**
     * Copies the fields because the caller's per-thread entry is overwritten by that thread's next
     * log call.
     */
    public final void writeLog(LogEntry entry, LogChannel level) {
      LogEntry entryToWrite = this.obtainEntry();
      entryToWrite.message = entry.message;
      entryToWrite.level = entry.level;
      entryToWrite.tag = entry.tag;
      entryToWrite.method = entry.method;
      entryToWrite.line = entry.line;
      entryToWrite.timestampMillis = entry.timestampMillis;
      entryToWrite.threadId= entry.threadId;
      synchronized(this) {
        if (this.pendingEntries == null) {
          this.pendingEntries = new ArrayList<LogEntry>();
        }
        this.pendingEntries.add(entryToWrite);
      }
    }
    
    /**
     * Takes the last pooled entry, or a new one when the pool is empty; the pool has its own lock,
     * separate from the pending list's.
     */
    private LogEntry obtainEntry() {
      synchronized(this.entryPool) {
        if (this.entryPool.size() > 0) {
          return this.entryPool.remove(this.entryPool.size() - 1);
        }
      }
      return new LogEntry();
    }
  };

  private static final class ConsoleLogWriter implements LogWriter {
    public final void writeLog(LogEntry entry, LogChannel level) {
      StringBuilder logMessage = new StringBuilder();
      logMessage.append(entry.tag);
      logMessage.append("(").append(entry.line).append(")");
      logMessage.append("[").append(entry.method).append("]");
      logMessage.append("[").append(threadDateFormat.get().format(entry.timestampMillis)).append("]");
      logMessage.append("[T=").append(entry.threadId).append("]: ");
      logMessage.append(entry.message);
    }
  };
//ANDROID_END

  private final static LogChannel stackTraceLevel = new LogChannel(0, "StackTrace", ~0);
  
  /**
   * Level methods all pass through write(), which uses the label as the entry's tag.
   */
  public static final class LogChannel {
    public int id;
    public String label;
    public int flags = 0;
    
    private LogChannel(int id, String label, int flags) {
      this.id = id;
      this.label = label;
      this.flags = flags; 
    }
    
    /**
     * Returns a separate channel with the same id, label and flags.
     */
    @Override public final Object clone () throws CloneNotSupportedException {
      return new LogChannel(this.id, this.label, this.flags);
    }

    // Each level takes a format with its arguments ("%s"), or parts that are joined as text.
    public final void v(Object... parts) { write(this, 1, parts); }
    public final void d(Object... parts) { write(this, 2, parts); }
    public final void debug(Object... parts) { write(this, 2, parts); }
    public final void i(Object... parts) { write(this, 4, parts); }
    public final void w(Object... parts) { write(this, 8, parts); }
    public final void error(Object... parts) { write(this, 16, parts); }
  };

  /**
   * Hands one entry to every installed writer; before install() there are none.
   */
  static void write(LogChannel channel, int level, Object[] parts) {
    String message = null;
    // A format is used only with at least two parts and a first String containing "%": ("%d
    // items", 3) gives "3 items", while ("count ", 3) gives "count 3".
    if (parts.length > 1 && parts[0] instanceof String && ((String) parts[0]).contains("%")) {
      try {
        message = String.format((String) parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
      } catch (java.util.IllegalFormatException e) {
        // joined as text below
      }
    }
    if (message == null) {
      StringBuilder text = new StringBuilder();
      for (Object part : parts) {
        text.append(part);
      }
      message = text.toString();
    }
    synchronized (writers) {
      // The message text is built even when no writers are installed; only the entry work is
      // skipped.
      if (writers.isEmpty()) {
        return;
      }
      LogEntry entry = threadEntry.get();
      // When write is reached through a LogChannel method, index 2 skips write and that method and
      // names the code that logged.
      StackTraceElement caller = new Throwable().getStackTrace()[2];
      entry.message = message;
      entry.level = level;
      entry.tag = channel.label;
      entry.method = caller.getMethodName();
      entry.line = caller.getLineNumber();
      entry.timestampMillis = System.currentTimeMillis();
      entry.threadId = Thread.currentThread().getId();
      for (LogWriter writer : writers) {
        writer.writeLog(entry, channel);
      }
    }
  }
  
  static final class LogEntry {
    long timestampMillis;
    String message;
    int level;
    String tag;
    String method;
    int line;
    long threadId;
  };
  
  /**
   * Safe to call again: the file writer's path goes back to the default and no writer is added
   * twice.
   */
  public static void install(int enabledFlags) {
    IDGoLogger.enabledFlags = enabledFlags;
    androidLevel.flags = 1; //android logging channel is always enabled.
//ANDROID_BEGIN
    synchronized (writers) {
      if (fileWriter == null) {
        fileWriter = new FileLogWriter();
      } else {
        synchronized (fileWriter) {
          fileWriter.filePath = FileLogWriter.DEFAULT_PATH;
        }
      }
      if (!IDGoLogger.writers.contains(fileWriter)) {
        IDGoLogger.writers.add(fileWriter);
      }
      if (consoleWriter == null) {
        consoleWriter = new ConsoleLogWriter();
      }
      if (!IDGoLogger.writers.contains(consoleWriter)) {
        IDGoLogger.writers.add(consoleWriter);
      }
    }
//ANDROID_END
    LoggingExceptionHandler loggingHandler = LoggingExceptionHandler.getInstance();
    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Keeps the previous handler only when it is not already a LoggingExceptionHandler, so
    // repeated install calls do not chain the handler to itself.
    if (!(defaultHandler instanceof LoggingExceptionHandler)) {
      loggingHandler.previousHandler = defaultHandler;
    }
    Thread.setDefaultUncaughtExceptionHandler(loggingHandler);
  }
};
