/*
 * Starts a small Undertow backend on a free loopback port while the class is initialised, before
 * Spring reads the endpoint properties that point at it. The three tests run in a fixed order and
 * share its static state. The first checks that the id comes over the socket and that the POST
 * carried both headers. The second makes the POST answer 401. The third pushes a new id and
 * registers OLTs under it.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.seguranca.SecurityId;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.util.HeaderMap;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Backend de teste em loopback: WebSocket e POST /adapter/socket na mesma porta; o POST manda o id
 * atual pelo socket aberto, ou responde 401 quando o teste pede.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebSocketClientTest extends AdapterTeste {

    /**
     * These fields are written by Undertow's threads and read by the test thread, which is why all
     * but the port are volatile.
     */
    private static int portaBackend;
    private static volatile String idAtual = "app-ws-1";
    private static volatile int statusPost = 200;
    private static volatile HeaderMap headersDoPost;
    private static volatile WebSocketChannel socket;

    static {
        // Port 0 lets the system pick a free port, and the probe socket is closed at once so
        // Undertow can bind that same port just below.
        try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            portaBackend = livre.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Only the most recently opened channel is kept, so both the POST handler and the third
        // test send the id to that one socket.
        HttpHandler webSocket = Handlers.websocket((troca, canal) -> {
            socket = canal;
            // An empty listener with receives resumed makes the channel read incoming frames and
            // ignore them.
            canal.getReceiveSetter().set(new AbstractReceiveListener() {});
            canal.resumeReceives();
        });
        // Any request that is not a POST goes to the WebSocket handshake, whatever its path.
        Undertow.builder().addHttpListener(portaBackend, "127.0.0.1").setHandler(troca -> {
            if (!troca.getRequestMethod().toString().equals("POST")) {
                webSocket.handleRequest(troca);
                return;
            }
            // Kept so the first test can inspect the Authorization and hostAddress headers the
            // adapter sent.
            headersDoPost = troca.getRequestHeaders();
            troca.setStatusCode(statusPost);
            // With 401 the exchange ends without pushing any id over the socket.
            if (statusPost == 200) {
                WebSockets.sendText(idAtual, socket, null);
            }
            troca.endExchange();
        }).build().start();
    }

    @DynamicPropertySource
    static void backend(DynamicPropertyRegistry registry) {
        // The suppliers read portaBackend, which the static block has already set by the time
        // Spring calls them.
        registry.add("spring.application.api.endpoint", () -> "http://127.0.0.1:" + portaBackend);
        registry.add("spring.application.api.websocket", () -> "ws://127.0.0.1:" + portaBackend + "/adapter/socket");
    }

    @Autowired
    private SecurityId security;

    @Autowired
    private Environment env;

    /**
     * Polls every 100 ms up to 100 times (about 10 s), then asserts, so a timeout fails with the
     * last id seen rather than hanging.
     */
    private void esperarId(String id) throws InterruptedException {
        for (int i = 0; i < 100 && !id.equals(security.conseguirIdDaAplicacao()); i++) {
            Thread.sleep(100);
        }
        assertEquals(id, security.conseguirIdDaAplicacao());
    }

    @Test
    @Order(1)
    void idDoBackendChegaPeloSocketComOsDoisHeaders() throws Exception {
        esperarId("app-ws-1");

        // The expected bearer token is the first line of this resource file, read relative to the
        // working directory.
        String token = Files.readAllLines(Path.of("src/main/resources/teste")).get(0);
        assertEquals("Bearer " + token, headersDoPost.getFirst("Authorization"));
        // Only the presence of hostAddress is checked, not its value.
        assertNotNull(headersDoPost.getFirst("hostAddress"));
    }

    @Test
    @Order(2)
    void respostaNaoAutorizadaViraExcecaoComStatusEChamada() {
        // Restored in finally so the third test still gets an id from later POSTs even if this
        // assertion fails.
        statusPost = 401;
        try {
            // The call is made directly, and the exception message must name both the status and
            // the method.
            Exception erro = assertThrows(RuntimeException.class, () -> ChamarBackend.connect(env).chamarServerSocket());
            assertTrue(erro.getMessage().contains("401") && erro.getMessage().contains("chamarServerSocket"), erro.getMessage());
        } finally {
            statusPost = 200;
        }
    }

    @Test
    @Order(3)
    void novoIdFazOListenerOuvirNosSubjectsDele() throws Exception {
        // This relies on the id delivered during the first test still being current.
        esperarId("app-ws-1");
        registrarOlts("app-ws-1", bloco(ordens("olt-a", "app-ws-1", 2, "TELNET")), credencial("olt-a", "app-ws-1", 2));

        // idAtual changes first, so any later POST also hands out the new id.
        idAtual = "app-ws-2";
        // The new id is pushed straight over the open socket, without a POST.
        WebSockets.sendText(idAtual, socket, null);
        esperarId("app-ws-2");
        listener.checkIdDaAplicacao();
        // acorda as threads dos subjects antigos, que veem o aviso de saída e terminam
        for (String subject : new String[]{"write", "read", "init", "olts", "longtime"}) {
            // An empty payload is enough to wake each subject's thread.
            backend.publish("incloud.v1.sig.pub.v1." + subject + ".app-ws-1", new byte[0]);
        }

        // Registering an OLT under app-ws-2 only works if the adapter now handles that id's
        // subjects.
        registrarOlts("app-ws-2", bloco(ordens("olt-b", "app-ws-2", 2, "TELNET")), credencial("olt-b", "app-ws-2", 2));
    }
}
