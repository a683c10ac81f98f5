// Stand-in do backend de gerência (um servidor que comanda outras máquinas e não se tem aqui), só
// para a execução local. Em 127.0.0.1:8080 serve o WebSocket e o POST /adapter/socket: com um token
// Bearer entrega o id da aplicação pelos sockets abertos, sem ele responde 401. Serve também
// GET /firmware/<nome> para as ordens FIRMWARE. Responde "true" em incloud.v1.sig.pub.v1.processor.>
// e imprime cada resultado e erro. Depois da primeira entrega do id publica o arquivo de ordens no
// subject olts e depois no read, com o header idDaAplicacao e o id posto em cada ordem.
// Uso: java -cp <classpath> stubs/BackendFalso.java <id> <arquivo de ordens>

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.nats.client.Connection;
import io.nats.client.Nats;
import io.nats.client.impl.Headers;
import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackendFalso {

    public static void main(String[] args) throws Exception {
        String id = args[0];
        JsonObject bloco = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
        for (JsonElement ordem : bloco.getAsJsonArray("ordensEquipamento")) {
            ordem.getAsJsonObject().addProperty("idDaAplicacao", id);
        }

        Connection nats = Nats.connect("nats://127.0.0.1:4222");
        nats.createDispatcher(msg -> {
            String corpo = new String(msg.getData(), StandardCharsets.UTF_8);
            System.out.println("[backend] recebido em " + msg.getSubject() + ":\n"
                    + new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(corpo)));
            nats.publish(msg.getReplyTo(), "true".getBytes(StandardCharsets.UTF_8));
        }).subscribe("incloud.v1.sig.pub.v1.processor.>");

        Set<WebSocketChannel> sockets = ConcurrentHashMap.newKeySet();
        AtomicBoolean entregue = new AtomicBoolean();
        HttpHandler webSocket = Handlers.websocket((troca, canal) -> {
            sockets.add(canal);
            canal.addCloseTask(sockets::remove);
            canal.getReceiveSetter().set(new AbstractReceiveListener() {});
            canal.resumeReceives();
        });

        Undertow.builder().addHttpListener(8080, "127.0.0.1").setHandler(troca -> {
            String caminho = troca.getRequestPath();
            if (troca.getRequestMethod().toString().equals("POST") && caminho.equals("/adapter/socket")) {
                String token = troca.getRequestHeaders().getFirst("Authorization");
                if (token == null || !token.startsWith("Bearer ")) {
                    System.out.println("[backend] POST sem token Bearer: 401");
                    troca.setStatusCode(401);
                    troca.endExchange();
                    return;
                }
                System.out.println("[backend] POST de " + troca.getRequestHeaders().getFirst("hostAddress")
                        + ": id " + id + " enviado a " + sockets.size() + " socket(s)");
                sockets.forEach(canal -> WebSockets.sendText(id, canal, null));
                troca.endExchange();
                if (!entregue.getAndSet(true)) {
                    new Thread(() -> publicarOrdens(nats, id, bloco.toString())).start();
                }
            } else if (caminho.startsWith("/firmware/")) {
                troca.getResponseSender().send(("firmware " + caminho.substring(10) + " do backend falso\n").repeat(32));
            } else {
                webSocket.handleRequest(troca);
            }
        }).build().start();
        System.out.println("[backend] ouvindo em 127.0.0.1:8080");
    }

    private static void publicarOrdens(Connection nats, String id, String json) {
        try {
            // tempo para o adapter se inscrever nos subjects do id que acabou de receber
            Thread.sleep(3000);
            Headers headers = new Headers().add("idDaAplicacao", id);
            for (String subject : new String[]{"incloud.v1.sig.pub.v1.olts", "incloud.v1.sig.pub.v1.read"}) {
                System.out.println("[backend] publicando ordens em " + subject + "." + id);
                nats.publish(subject + "." + id, headers, json.getBytes(StandardCharsets.UTF_8));
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
