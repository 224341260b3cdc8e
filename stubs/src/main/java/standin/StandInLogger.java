// A stand-in of the server's and each plugin's logger so that DorleDex runs here.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Prints "[Name] message" (with the level when it is not INFO) through Output. */
public final class StandInLogger extends Logger {
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();
    private final String prefix;

    /** name null gives the server's own logger, whose lines carry no prefix. */
    public StandInLogger(String name) {
        super(name == null ? "Server" : name, null);
        this.prefix = name == null ? "" : "[" + name + "] ";
        setLevel(Level.INFO);
        setUseParentHandlers(false);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        StringBuilder text = new StringBuilder(prefix);
        if (record.getLevel() != Level.INFO) {
            text.append(record.getLevel().getName()).append(": ");
        }
        text.append(FORMATTER.formatMessage(record));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            text.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        Output.line(text.toString());
    }
}
