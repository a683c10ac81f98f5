/*
 * Wraps an IOException from a session write in an unchecked exception, so callers need no throws
 * clause.
 */
package br.com.pelretra.adapter.connection;

import java.io.IOException;

/**
 * Falha de escrita na sessão com o equipamento.
 */
public class ConnectionException extends RuntimeException {

    public ConnectionException(IOException e) {
        super(e);
    }
}
