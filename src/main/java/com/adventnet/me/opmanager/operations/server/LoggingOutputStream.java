/*
 * Buffers written bytes until a '\n' and logs each finished line through the given Logger at the
 * fixed Level, decoding with the platform's default charset. close logs a last line that has no
 * newline.
 */
package com.adventnet.me.opmanager.operations.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream that hands each line written to it to a Logger at a fixed Level; wrapped in
 * a PrintStream it redirects System.out or System.err into the log.
 */
public class LoggingOutputStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        // Bytes of a multi-byte character stay in the buffer until the line ends, so decoding sees
        // whole characters; the newline itself is not stored.
        if (b == '\n') {
            logLine();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void close() {
        // An empty buffer logs nothing on close, though a blank line written mid-stream is still
        // logged as empty text.
        if (line.size() > 0) {
            logLine();
        }
    }

    private void logLine() {
        String text = line.toString(Charset.defaultCharset());
        // The buffer is cleared as soon as its text is taken, so the next write starts a new line.
        line.reset();
        // Drops the CR of a CRLF ending, so "abc\r\n" logs "abc".
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        logger.log(level, text);
    }
}
