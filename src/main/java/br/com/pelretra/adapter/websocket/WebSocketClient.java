/*
 * Keeps one WebSocket open to the backend and, through ChamarBackend, asks the backend to send the
 * application id over it. Incoming text fragments are joined until the last one arrives and then
 * stored in SecurityId. connectWebSocketSendID must run before any id can arrive.
 */
package br.com.pelretra.adapter.websocket;

import br.com.pelretra.adapter.ChamarBackend;
import br.com.pelretra.adapter.seguranca.SecurityId;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Mantém o WebSocket com o backend; cada mensagem de texto recebida é o id da aplicação.
 */
@Component
public class WebSocketClient implements WebSocket.Listener {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private Environment env;

    @Autowired
    private SecurityId security;

    private WebSocket webSocket;

    /**
     * Collects the fragments of one message across onText calls, and is replaced after each
     * complete message.
     */
    private StringBuilder mensagem = new StringBuilder();

    /**
     * Abre o socket, ou mantém o que já está aberto, e pede ao backend que mande o id por ele.
     */
    public synchronized void connectWebSocketSendID() {
        try {
            // Reconnects only when there is no socket or one of its directions is closed, so
            // repeated calls reuse a live socket.
            if (webSocket == null || webSocket.isInputClosed() || webSocket.isOutputClosed()) {
                webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI.create(env.getProperty("spring.application.api.websocket")), this).join();
                log.info("WebSocket conectado: " + env.getProperty("spring.application.api.websocket"));
            }

            // Runs even when the socket was reused, so every call asks for the id again; any
            // failure, including a failed connect, is only logged.
            ChamarBackend.connect(env).chamarServerSocket();

        } catch (Exception e) {
            log.error("Erro ao pedir o id da aplicação ao backend: " + e.getMessage());
        }
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        mensagem.append(data);
        if (last) {
            String id = mensagem.toString().trim();
            mensagem = new StringBuilder();
            log.info("Id da aplicação recebido do backend: " + id);
            security.guardarIdDaAplicacao(id);
        }
        // Requests the next frame, because without this the listener receives nothing more;
        // returning null lets the data be reused at once.
        webSocket.request(1);
        return null;
    }
}
