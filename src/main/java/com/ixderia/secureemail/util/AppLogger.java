/*
 * Appends timestamped, tab-separated entries to one log file in the app's files directory,
 * optionally mirrors them to analytics, and can dump device, app-settings and per-account settings
 * blocks into the same file. Each writing method opens a fresh appending writer through
 * openLogWriter, which resolves the file via getLogFile, then writes, flushes and closes it.
 * writeLog, writeLocalLog and logError then call rotateLogIfNeeded, which hands the file to a
 * LogTruncator thread once it reaches MAX_SIZE. The writing methods are synchronized on the class,
 * so entries from different threads do not interleave, and nested calls such as logException into
 * writeLog re-enter the same lock.
 */
package com.ixderia.secureemail.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.util.Pair;

import com.didisoft.pgp.exceptions.NoPublicKeyFoundException;
import com.didisoft.pgp.exceptions.WrongPrivateKeyException;
import com.ixderia.secureemail.analytics.AnalyticsManager;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.independentsoft.exchange.ServiceException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLException;

/**
 * The lint suppression covers the SimpleDateFormat instances built from TIME_FORMAT without an
 * explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public class AppLogger
{
    /**
     * Cached the first time getLogFile builds the path, and shared by every writer and by the
     * rotation check.
     */
    private static File logFile;
    /**
     * Pattern for the leading timestamp of each entry: two-digit day, month and year, 24-hour time
     * and a zone; a new SimpleDateFormat is made per entry, so no formatter instance is shared
     * between threads.
     */
    private static final String TIME_FORMAT = "dd.MM.yy HH:mm:ss ZZZZ";
    /**
     * Exception classes that logError keeps out of analytics; contains() compares the exact class,
     * so subclasses of these are still reported.
     */
    private static final ArrayList<Class<?>> ignoredExceptions = new ArrayList<Class<?>>();

    /**
     * Size in bytes (5,000,000), compared with File.length() after a write, at which truncation is
     * started.
     */
    private static final long MAX_SIZE = 5 * 1000 * 1000;

    /**
     * Filled once at class load, before any logError call can consult the list.
     */
    static
    {
        //register ignored exceptions
        ignoredExceptions.add(NoPublicKeyFoundException.class);
        ignoredExceptions.add(WrongPrivateKeyException.class);
        ignoredExceptions.add(SSLException.class);
        ignoredExceptions.add(ActivityNotFoundException.class);
    }

    /**
     * Writes one entry as timestamp, tab, tag, tab, text and CRLF; a null tag or text leaves its
     * field empty but keeps both tabs, so the columns stay aligned. The text is then sent to
     * analytics as a "LOG" event in the form "tag: text", where a null part appears as "null".
     */
    public synchronized static void writeLog(String tag, String text)
    {
        // Exceptions from the file or from analytics are caught here, so logging does not throw to
        // the caller.
        try
        {
            // Null when the file cannot be opened; the entry is then dropped, but rotation and
            // analytics still run.
            Writer bufferedWriter = openLogWriter();
            if(bufferedWriter != null)
            {
                bufferedWriter.write(new SimpleDateFormat(TIME_FORMAT).format(new Date()) + " \t");
                if(tag != null)
                    bufferedWriter.write(tag);

                bufferedWriter.write(" \t");

                if(text != null)
                    bufferedWriter.write(text);

                bufferedWriter.write("\r\n");
                bufferedWriter.flush();
                bufferedWriter.close();
            }

            rotateLogIfNeeded();
            AnalyticsManager.getInstance().trackEvent("LOG", tag + ": " +text);
        }catch(Exception e){}
    }

    public static void logDebug(String tag, String text)
    {
    }

    public static void logInfo(String tag, String text)
    {
    }

    /**
     * Same entry format and rotation as writeLog, but the text goes only to the local file and is
     * not sent to analytics.
     */
    public synchronized static void writeLocalLog(String tag, String text)
    {
        try
        {
            Writer bufferedWriter = openLogWriter();
            if(bufferedWriter != null)
            {
                bufferedWriter.write(new SimpleDateFormat(TIME_FORMAT).format(new Date()) + " \t");
                if(tag != null)
                    bufferedWriter.write(tag);

                bufferedWriter.write(" \t");

                if(text != null)
                    bufferedWriter.write(text);

                bufferedWriter.write("\r\n");
                bufferedWriter.flush();
                bufferedWriter.close();
            }

            rotateLogIfNeeded();
        }catch(Exception e){}
    }

    /**
     * Dumps device and OS fields, the app version, every readable app setting and each account's
     * readable settings, each pair as "name", two tabs, "value", with separator lines between
     * sections. Unlike the other writers, it throws IOException when the file cannot be opened and
     * does not trigger rotation.
     */
    public synchronized static void writeDeviceInfo() throws IOException
    {
        Writer bufferedWriter = openLogWriter();
        if(bufferedWriter == null)
            throw new IOException("Cannot open log file");

        // The finally block closes the writer even if reading settings or writing fails; that
        // exception then propagates to the caller.
        try
        {
        bufferedWriter.write("===========================================\n");
        bufferedWriter.write("Device:\t" + Build.BRAND + " " + Build.PRODUCT + " (" + Build.MODEL + ")\n");
        bufferedWriter.write("OS:\t" + Build.VERSION.CODENAME + " v" + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")\n");

        bufferedWriter.write("===========================================\n");
        bufferedWriter.write("App version:\t1.32.1(332)\n");
        bufferedWriter.write("===========================================\n");
        bufferedWriter.write("App settings:\n");
        bufferedWriter.write("===========================================\n");
        for(Pair<String, String> settings : SecureEmailApplication.getReadablePrefs())
            bufferedWriter.write(settings.first + ":\t\t" + settings.second + "\n");

        bufferedWriter.write("===========================================\n");
        bufferedWriter.write("ACCOUNTS\n");
        bufferedWriter.write("===========================================\n");
        for(Account acc : Preferences.getPreferences(SecureEmailApplication.getInstance()).getAccounts())
        {
            for(Pair<String, String> settings : acc.getReadablePrefs())
                bufferedWriter.write(settings.first + ":\t\t" + settings.second + "\n");

            bufferedWriter.write("===========================================\n");
        }

        bufferedWriter.flush();
        }
        finally
        {
            bufferedWriter.close();
        }
    }

    /**
     * Produces two entries: the text through writeLog, which also reaches analytics, then the
     * exception through logError.
     */
    public synchronized static void logException(String tag, String text, Exception e)
    {
        writeLog(tag, text);
        logError(e);
    }

    /**
     * Writes the timestamp with a fixed version tag and the full description, which always ends in
     * a newline, then checks the size and reports to analytics as "ERR". A null exception fails
     * inside describeThrowable and is caught, so nothing is written.
     */
    public synchronized static void logError(Exception e)
    {
        try
        {
            // Built before opening the file, so the same text goes to both the log and analytics.
            String exceptionText = describeThrowable(e);
            Writer bufferedWriter = openLogWriter();
            if(bufferedWriter != null)
            {
                bufferedWriter.write(new SimpleDateFormat(TIME_FORMAT).format(new Date())
                        + "(1.32.1) \t");
                bufferedWriter.write(exceptionText);
                bufferedWriter.flush();
                bufferedWriter.close();
            }

            rotateLogIfNeeded();
            //ignored exception types are not sent to analytics
            if(!ignoredExceptions.contains(e.getClass()))
                AnalyticsManager.getInstance().trackEvent("ERR", exceptionText);
        }catch(Exception ex){}
    }

    /**
     * Renders "class: message", then one "at: class.method() (line)" line per frame, then the
     * cause chain recursively under "Caused by: ", and for a ServiceException its XML message
     * after that chain. A null message prints as "null".
     */
    private static String describeThrowable(Throwable th)
    {
        StringBuilder st = new StringBuilder();
        st.append(th.getClass().getName());
        st.append(": ");
        st.append(th.getMessage());
        st.append("\n");

        for(StackTraceElement traceElement : th.getStackTrace() )
        {
            st.append("\t\tat: ").append(traceElement.getClassName());
            st.append(".").append(traceElement.getMethodName());
            st.append("() (").append(traceElement.getLineNumber()).append(")");
            st.append("\n");
        }

        if(th.getCause() != null)
            st.append("Caused by: ").append(describeThrowable(th.getCause()));

        if(th instanceof ServiceException)
        {
            // A failure while reading the XML message is ignored, so the rest of the description
            // is kept.
            try
            {
                ServiceException serviceException = (ServiceException)th;
                st.append("Xml message: ").append(serviceException.getXmlMessage()).append("\n");
            }
            catch(Exception e){}
        }

        return st.toString();
    }

    /**
     * Opens in append mode so earlier entries are kept. On an IOException it prints the stack
     * trace and returns null; each caller must close the writer it gets.
     */
    private synchronized static Writer openLogWriter()
    {
        Writer output = null;
        try {
            output = new BufferedWriter(new FileWriter(getLogFile(), true));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Builds the path under the app's files directory on first use and creates an empty file
     * whenever it is missing, so a file removed between calls is recreated on the next write.
     * Creation failures are only printed, and the File is returned either way.
     */
    public synchronized static File getLogFile()
    {
        if(logFile == null)
            logFile = new File(SecureEmailApplication.getInstance().getFilesDir().getAbsolutePath() + "/SECUREEMAIL.log");
        if(!logFile.exists())
        {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return logFile;
    }

    /**
     * Once the file holds 5,000,000 bytes or more, a LogTruncator thread is started with the file
     * and the measured size; the caller returns without waiting for it.
     */
    private synchronized static void rotateLogIfNeeded()
    {
        File logFile = getLogFile();
        long currentSize = logFile.length();
        if(currentSize >= MAX_SIZE)
        {
            Thread t = new LogTruncator(logFile, currentSize);
            t.start();
        }
    }
}
