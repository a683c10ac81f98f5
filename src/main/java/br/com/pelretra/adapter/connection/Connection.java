/*
 * Base for a character-stream session with a device: subclasses open and close it and assign
 * writer and reader, send writes a command, and waitFor reads the reply char by char into a shared
 * buffer until a literal or regex stop text appears. Every write and every char read resets this
 * connection's ConnectionTimer, and waitFor hands the timer the latest printout through timeOut.
 * close gives the connection back to the ConnectionPool registered by avisarQuandoFinalizou, or
 * disconnects it when none is set.
 */
package br.com.pelretra.adapter.connection;

import br.com.pelretra.adapter.ConnectionTimer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Connection implements AutoCloseable {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Keeps everything read by waitFor across calls until clearBuffer replaces it.
     */
    protected StringBuilder buffer = new StringBuilder();
    protected Writer writer;
    protected InputStreamReader reader;
    /**
     * Holds the literal stop text, or the regex's matched substring, from the last successful
     * check.
     */
    private String ultimoCriterioParada;
    private final ConnectionTimer timer;
    protected final DeviceCredentials credentials;
    protected ConnectionPool connectionPool;
    protected TelnetClient telnet;
    protected boolean isConnected = false;
    private boolean foiFechadaNaturalmente = false;
    private String ultimoPrintout;

    protected Connection(DeviceCredentials credentials) {
        this.credentials = credentials;
        timer = ConnectionTimer.of(this);
    }

    public DeviceCredentials getCredentials() {
        return credentials;
    }

    public ConnectionTimer getTimer() {
        return timer;
    }

    public abstract boolean connect();

    public abstract void disconnect();

    public void avisarQuandoFinalizou(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public synchronized String readBuffer() {
        return buffer.toString();
    }

    /**
     * Reconnects first if the session is down. A failed write or flush marks the connection down
     * and is rethrown as ConnectionException.
     */
    public void send(final String command) {
        try {
            if (!isConnected) {
                log.info("\n\n___________________________ Send Disconnected ___________________________\n");
                connect();
            }
            writer.write(command);
            timer.reset();
            try {
                writer.flush();
            } catch (IOException e) {
                System.out.println("Problems to flush execution!");
                throw e;
            }
        } catch (IOException e) {
            // Marking the session down makes the next send try to connect first.
            isConnected = false;
            throw new ConnectionException(e);
        }
    }

    /**
     * Returns true while waiting should go on; with no stop texts it returns false at once, so
     * waitFor reads nothing.
     */
    public synchronized boolean bufferNotContains(final StringBuilder buffer, TextToWait... textsToWait) {
        if (textsToWait.length == 0) {
            return false;
        } else if (obterUltimoCriterioDeParada(textsToWait, buffer)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Texts are tried in array order and the first hit wins, so with ['#', '>'] and buffer 'a>b#'
     * it records '#'. Regexes are compiled on each call and matched with find anywhere in the
     * buffer. A miss leaves ultimoCriterioParada unchanged.
     */
    private boolean obterUltimoCriterioDeParada(TextToWait[] textsToWait, StringBuilder buffer) {
        for (TextToWait textToWait : textsToWait) {
            String bufferValue = buffer.toString();
            String text = textToWait.getText();
            if (textToWait.isRegex()) {
                Pattern patt = Pattern.compile(text);
                Matcher matcher = patt.matcher(bufferValue);
                if (matcher.find()) {
                    ultimoCriterioParada = matcher.group(0);
                    ultimoPrintout = buffer.toString();
                    return true;
                }
            } else if (bufferValue.contains(text)) {
                ultimoCriterioParada = text;
                ultimoPrintout = buffer.toString();
                return true;
            }
        }
        ultimoPrintout = buffer.toString();
        return false;
    }

    /**
     * Reads one char at a time into buffer until a stop text appears, the stream ends, or the
     * sairDoLooping flag of this connection's timer is set while no input is pending. Returns the
     * whole buffer, including output from earlier waits. On IOException it returns an empty string.
     */
    public synchronized String waitFor(TextToWait... textsToWait) {
        try {
            if (this.buffer != null) {
                boolean continueLoop = true;

                while (continueLoop) {
                    // Recomputed each pass, so a stop text completed by the last char read ends
                    // the loop on the next pass.
                    continueLoop = this.bufferNotContains(this.buffer, textsToWait);
                    // When no input is pending, the loop ends only when the timer's sairDoLooping
                    // flag is set or a stop text was found, and in the second case timeOut still
                    // runs once; with input pending, timeOut runs before each read.
                    if (!reader.ready()) {
                        if (this.timer.sairDoLooping) {
                            break;
                        } else if (!continueLoop) {
                            this.timer.timeOut(ultimoPrintout, textsToWait);
                        }
                    } else {
                        this.timer.timeOut(ultimoPrintout, textsToWait);
                    }

                    // At most one char is read per pass; -1 means the stream ended, and the buffer
                    // is returned as is.
                    if (continueLoop && reader.ready()) {
                        this.timer.reset();
                        int intChar = reader.read();
                        if (intChar == -1) {
                            break;
                        }
                        char read = (char) intChar;
                        this.buffer.append(read);
                    }
                }
            }
            return this.readBuffer();
        } catch (IOException e) {
            log.error("Adapter Wait for: " + e.getMessage(), e.getCause());
            return "";
        }
    }

    /**
     * One regex flag applies to every text, so a single call is all literal or all regex.
     */
    public synchronized String waitFor(boolean ehRegex, String... texts) {
        List<TextToWait> textsToWait = new ArrayList<>();
        for (String text : texts) {
            textsToWait.add(new TextToWait(text, ehRegex));
        }
        return this.waitFor(textsToWait.toArray(new TextToWait[textsToWait.size()]));
    }

    @Override
    public void close() throws Exception {
        try {
            foiFechadaNaturalmente = true;
            // With a pool set, the connection is handed to retornarAoPool instead of being
            // disconnected here; any exception is logged, not rethrown.
            if (connectionPool != null) {
                connectionPool.retornarAoPool(this);
            } else {
                this.disconnect();
            }
        } catch (Exception e) {
            isConnected = false;
            log.error("Adapter Close: " + e.getMessage(), e.getCause());
        }
    }

    public boolean isFoiFechadaNaturalmente() {
        return foiFechadaNaturalmente;
    }

    public void setFoiFechadaNaturalmente(boolean foiFechadaNaturalmente) {
        this.foiFechadaNaturalmente = foiFechadaNaturalmente;
    }

    /**
     * Replaces the builder, so the next waitFor sees only output read after this call.
     */
    public void clearBuffer() {
        buffer = new StringBuilder();
    }

    /**
     * Null until a stop text is found, then kept even after later waits that end without a match.
     */
    public String getUltimoCriterioParada() {
        return ultimoCriterioParada;
    }
}
