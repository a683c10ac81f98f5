/*
 * Base class for the integration tests. A static block starts nats-server on a free loopback port
 * and connects as the backend, which records every message under the processor subjects and
 * answers each one with true. Subclasses share the Spring context, with the NATS URL pointing at
 * that server. Each test starts the listener once per bean, clears the recorded messages, then
 * uses the helpers to publish JSON scripts and wait for results. OltDeTeste plays a telnet-style
 * device.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.connection.DeviceCredentials;
import br.com.pelretra.adapter.nats.NatsListener;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.impl.Headers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Sobe o contexto do adapter sem o CommandLineRunner (run() roda numa thread própria), um
 * nats-server em loopback e, no NATS, o lado do backend que responde "true" e guarda o publicado.
 */
@SpringJUnitConfig(AdapterSyncApplication.class)
@TestPropertySource(locations = "classpath:application.properties",
        properties = "spring.application.firmware.diretorio=target/firmware-teste")
abstract class AdapterTeste {

    /**
     * The subjects where the adapter publishes results and errors; the application id is appended
     * as .<id>.
     */
    static final String PROCESSOR = "incloud.v1.sig.pub.v1.processor";
    static final String PROCESSOR_ERROR = "incloud.v1.sig.pub.v1.processor.error";

    static int portaNats;
    static Connection backend;
    /**
     * Written by the dispatcher thread and read by test threads, which is why a blocking queue is
     * used.
     */
    static final BlockingQueue<Message> recebidas = new LinkedBlockingQueue<>();
    /**
     * Concurrent set, so each listener bean gets exactly one run thread.
     */
    private static final Set<NatsListener> iniciados = ConcurrentHashMap.newKeySet();

    static {
        try {
            // Binds port 0 to learn a free port, then releases it so nats-server can bind that
            // port.
            try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                portaNats = livre.getLocalPort();
            }
            // Needs nats-server on the PATH; the shutdown hook kills it when the JVM exits.
            Process natsServer = new ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", String.valueOf(portaNats)).start();
            Runtime.getRuntime().addShutdownHook(new Thread(natsServer::destroy));
            // Retries every 100 ms while the server starts up; after more than 50 failures, about
            // 5 s, the last IOException is rethrown and wrapped below.
            for (int i = 0; backend == null; i++) {
                try {
                    backend = Nats.connect("nats://127.0.0.1:" + portaNats);
                } catch (IOException e) {
                    if (i > 50) throw e;
                    Thread.sleep(100);
                }
            }
            // Acts as the backend: it records each message and answers true on its reply subject.
            // The .> wildcard covers both processor.<id> and processor.error.<id>.
            backend.createDispatcher(msg -> {
                recebidas.add(msg);
                backend.publish(msg.getReplyTo(), "true".getBytes(StandardCharsets.UTF_8));
            }).subscribe(PROCESSOR + ".>");
        } catch (Exception e) {
            throw new IllegalStateException("nats-server não subiu", e);
        }
    }

    /**
     * Runs before the context starts, so the adapter's NATS property points at the server started
     * above.
     */
    @DynamicPropertySource
    static void nats(DynamicPropertyRegistry registry) {
        registry.add("my.nats.spring.server", () -> "nats://127.0.0.1:" + portaNats);
    }

    @Autowired
    protected NatsListener listener;

    @Autowired
    protected SyncDeviceCredentials syncDeviceCred;

    @BeforeEach
    void iniciarListener() {
        // add returns false for a listener that is already running, so a cached context never
        // starts run() a second time.
        if (iniciados.add(listener)) {
            Thread thread = new Thread(listener::run);
            thread.setDaemon(true);
            thread.start();
        }
        // Drops messages left over from earlier tests, so esperar sees only this test's
        // publications.
        recebidas.clear();
    }

    /**
     * Publishes to subject.id with the idDaAplicacao header set to the same id; the error test
     * shows that a different header value is ignored.
     */
    static void publicar(String subject, String id, String json) {
        backend.publish(subject + "." + id, new Headers().add("idDaAplicacao", id), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Publica a lista de OLTs até o adapter registrar a credencial (ele se inscreve depois de ter o id). */
    void registrarOlts(String id, String json, DeviceCredentials credencial) throws InterruptedException {
        // Republishes up to 100 times, 200 ms apart, for about 20 s in total, because NATS
        // delivers nothing sent before the adapter subscribes.
        for (int i = 0; i < 100; i++) {
            publicar("incloud.v1.sig.pub.v1.olts", id, json);
            Thread.sleep(200);
            if (syncDeviceCred.checkDeviceCred(credencial)) {
                return;
            }
        }
        fail("lista de OLTs não registrada");
    }

    static DeviceCredentials credencial(String idOlt, String id, int porta) {
        // Always loopback and TELNET, matching the entry that registration is expected to create.
        return new DeviceCredentials(idOlt, id, "127.0.0.1", porta, TipoDeConexao.TELNET);
    }

    /**
     * Builds one command JSON with id 1, reading tiposETextos in pairs; for example,
     * ENVIAR_COMANDO and show onu give one step. An odd count throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    static JsonObject ordens(String idOlt, String id, int porta, String tipoConexao, String... tiposETextos) {
        JsonObject comando = new JsonObject();
        comando.addProperty("id", "1");
        comando.addProperty("idOlt", idOlt);
        comando.addProperty("idDaAplicacao", id);
        comando.addProperty("ip", "127.0.0.1");
        comando.addProperty("porta", porta);
        comando.addProperty("tipoConexao", tipoConexao);
        JsonArray lista = new JsonArray();
        for (int i = 0; i < tiposETextos.length; i += 2) {
            JsonObject ordem = new JsonObject();
            ordem.addProperty("tipo", tiposETextos[i]);
            ordem.addProperty("texto", tiposETextos[i + 1]);
            lista.add(ordem);
        }
        comando.add("ordens", lista);
        return comando;
    }

    /**
     * Wraps the commands in an ordensEquipamento array, the body the adapter's subjects receive.
     */
    static String bloco(JsonObject... comandos) {
        JsonArray lista = new JsonArray();
        for (JsonObject comando : comandos) {
            lista.add(comando);
        }
        JsonObject bloco = new JsonObject();
        bloco.add("ordensEquipamento", lista);
        return bloco.toString();
    }

    /** Espera a próxima publicação no subject para a OLT e devolve os dadosProcessados. */
    static JsonArray esperar(String subject, String id, String idOlt) throws InterruptedException {
        // Polls for up to 30 s. Messages for other subjects or OLTs are taken off the queue and
        // dropped, so a later call cannot see them.
        long limite = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < limite) {
            Message msg = recebidas.poll(1, TimeUnit.SECONDS);
            if (msg != null && msg.getSubject().equals(subject + "." + id)) {
                JsonArray dados = JsonParser.parseString(new String(msg.getData(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("dadosProcessados");
                // Only the first entry's idOlt is checked.
                if (dados.get(0).getAsJsonObject().get("idOlt").getAsString().equals(idOlt)) {
                    return dados;
                }
            }
        }
        // fail always throws; the return only satisfies the method's return type.
        return fail("nada publicado em " + subject + " para " + idOlt);
    }

    /**
     * OLT falsa em loopback: pede Username: e Password:, mostra "OLT# " e responde cada comando pela
     * função; "--More--" na resposta pagina, esperando uma tecla antes de seguir.
     */
    static class OltDeTeste implements AutoCloseable {

        final ServerSocket servidor;
        /**
         * Trimmed command lines in arrival order; the tests read them while sessions are still
         * writing.
         */
        final List<String> comandos = new CopyOnWriteArrayList<>();
        final List<Socket> sessoes = new CopyOnWriteArrayList<>();

        OltDeTeste(Function<String, String> respostas) throws IOException {
            servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Accept loop on a daemon thread. Each session gets its own thread, so several
            // connections can log in at once, and accept throws once the server is closed, which
            // ends the loop.
            iniciar(() -> {
                while (!servidor.isClosed()) {
                    Socket sessao = servidor.accept();
                    sessoes.add(sessao);
                    iniciar(() -> atender(sessao, respostas));
                }
                return null;
            });
        }

        int porta() {
            return servidor.getLocalPort();
        }

        /**
         * Runs the task on a daemon thread and swallows any exception, because closing a socket is
         * how these loops end.
         */
        private static void iniciar(java.util.concurrent.Callable<Void> tarefa) {
            Thread thread = new Thread(() -> {
                try {
                    tarefa.call();
                } catch (Exception fim) {
                    // sessão ou servidor fechados
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private Void atender(Socket sessao, Function<String, String> respostas) throws IOException {
            BufferedReader entrada = new BufferedReader(new InputStreamReader(sessao.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter saida = new PrintWriter(sessao.getOutputStream(), true, StandardCharsets.UTF_8);
            // Prompts without a newline, and each readLine takes whatever answer comes, so any
            // user and password are accepted.
            saida.print("Username:");
            saida.flush();
            entrada.readLine();
            saida.print("Password:");
            saida.flush();
            entrada.readLine();
            saida.print("\r\nOLT# ");
            saida.flush();
            String linha;
            while ((linha = entrada.readLine()) != null) {
                comandos.add(linha.trim());
                // Limit -1 keeps trailing empty pages; text with two --More-- markers gives three
                // pages and two prompts.
                String[] paginas = respostas.apply(linha.trim()).split("--More--", -1);
                for (int i = 0; i < paginas.length; i++) {
                    if (i > 0) {
                        saida.print("--More--");
                        saida.flush();
                        // Waits for a single character, the key the adapter sends to continue.
                        entrada.read();
                        // Then writes a space and ANSI codes that move the cursor back 74 columns
                        // and erase to the end of the line; the loop test checks that neither
                        // remains in the printout.
                        saida.print(" \u001B[74D\u001B[K");
                    }
                    saida.print(paginas[i]);
                }
                // A prompt follows every answer, so a wait for OLT# can match it.
                saida.print("\r\nOLT# ");
                saida.flush();
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            // Closing the server ends the accept loop; closing the sessions ends each session
            // loop.
            servidor.close();
            for (Socket sessao : sessoes) {
                sessao.close();
            }
        }
    }
}
