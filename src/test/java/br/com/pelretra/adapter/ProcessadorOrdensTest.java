/*
 * End-to-end tests of the script runner. Each test registers OLTs as active, publishes a script on
 * a subject, and checks what the backend side of NATS receives. The backend and WebSocket
 * addresses point to loopback port 9, and the application id is put into SecurityId before each
 * test. Fake OLTs from AdapterTeste play the device side.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.seguranca.SecurityId;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.nats.client.impl.Headers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestPropertySource(properties = {
        "spring.application.api.endpoint=http://127.0.0.1:9",
        "spring.application.api.websocket=ws://127.0.0.1:9/adapter/socket"})
class ProcessadorOrdensTest extends AdapterTeste {

    private static final String ID = "app-ordens";
    // Login steps that match OltDeTeste: wait for each prompt and answer admin, wait for OLT#,
    // then LIMPAR_PRINTOUT with an empty text.
    private static final String[] LOGIN = {
            "ESPERAR_PRINTOUT", "Username:", "ENVIAR_COMANDO", "admin\n",
            "ESPERAR_PRINTOUT", "Password:", "ENVIAR_COMANDO", "admin\n",
            "ESPERAR_PRINTOUT", "OLT#", "LIMPAR_PRINTOUT", ""};

    @Autowired
    private SecurityId security;

    @BeforeEach
    void idDaAplicacao() {
        // Sets the id directly, since no backend at port 9 will send it; every subject and header
        // in these tests uses this same ID.
        security.guardarIdDaAplicacao(ID);
    }

    // Puts LOGIN first; its length is 12, which is even, so the type and text pairs stay aligned.
    private static String[] comLogin(String... tiposETextos) {
        String[] script = new String[LOGIN.length + tiposETextos.length];
        System.arraycopy(LOGIN, 0, script, 0, LOGIN.length);
        System.arraycopy(tiposETextos, 0, script, LOGIN.length, tiposETextos.length);
        return script;
    }

    /** Registra a OLT na lista ativa e manda o script dela pelo subject read. */
    private void rodar(String idOlt, int porta, String... tiposETextos) throws InterruptedException {
        // Registration comes first because only OLTs on the active list run, as
        // oltForaDaListaAtivaNaoRoda shows.
        registrarOlts(ID, bloco(ordens(idOlt, ID, porta, "TELNET")), credencial(idOlt, ID, porta));
        publicar("incloud.v1.sig.pub.v1.read", ID, bloco(ordens(idOlt, ID, porta, "TELNET", tiposETextos)));
    }

    @Test
    void scriptNaOltPublicaOsRegistrosInterpretados() throws Exception {
        try (OltDeTeste olt = new OltDeTeste(comando -> comando.equals("show onu")
                ? "\r\n1/1/1   ABCD0001\r\n1/1/2   ABCD0002" : "% desconhecido")) {

            // The fake answers show onu with two rows; the regex captures port and serial from
            // each row, and INTERPRETAR_REGEX gives them the names porta and serial.
            rodar("olt-fluxo", olt.porta(), comLogin(
                    "ENVIAR_COMANDO", "show onu\n", "ESPERAR_PRINTOUT", "OLT#",
                    "REGEX", "(\\d+/\\d+/\\d+)\\s+(\\w+)", "SIGNIFICADO", "onus",
                    "INTERPRETAR_REGEX", "porta,serial"));

            JsonObject dado = esperar(PROCESSOR, ID, "olt-fluxo").get(0).getAsJsonObject();
            assertEquals("onus", dado.get("significado").getAsString());
            assertEquals(ID, dado.get("idDaAplicacao").getAsString());
            // Each match becomes one object, with keys in field-list order.
            assertEquals(JsonParser.parseString("[{\"porta\":\"1/1/1\",\"serial\":\"ABCD0001\"},"
                    + "{\"porta\":\"1/1/2\",\"serial\":\"ABCD0002\"}]"), dado.get("dados"));
        }
    }

    @Test
    void loopLePaginasEIfSoEnviaQuandoORegexCasa() throws Exception {
        try (OltDeTeste olt = new OltDeTeste(comando -> {
            switch (comando) {
                // Three pages and two --More-- prompts, each answered by the loop's single space,
                // until OLT# appears.
                case "show onu": return "\r\n1/1/1 A1\r\n1/1/2 A2--More--\r\n1/1/3 A3\r\n1/1/4 A4--More--\r\n1/1/5 A5";
                case "show onu 1/1/3": return "\r\n1/1/3 A3 offline";
                case "reboot onu 1/1/3": return "\r\nONU reiniciada";
                default: return "\r\n% desconhecido";
            }
        })) {
            // The loop sends a space on --More-- and stops at OLT#. The first IF finds offline and
            // sends the reboot; the second does not find inexistente, so proibido is never sent.
            rodar("olt-loop", olt.porta(), comLogin(
                    "CRITERIO_PARADA_LOOP", "OLT#", "CRITERIO_CONTINUACAO_LOOP", "--More--",
                    "ENVIAR_COMANDO", "show onu\n", "ENVIAR_COMANDO_LOOP", " ",
                    "REGEX", "(\\d+/\\d+/\\d+)\\s+(\\w+)", "INTERPRETAR_REGEX", "porta,serial",
                    "ENVIAR_COMANDO", "show onu 1/1/3\n", "ESPERAR_PRINTOUT", "offline",
                    "INICIO_IF", "offline", "ENVIAR_COMANDO_IF", "reboot onu 1/1/3\n", "FIM_IF", "",
                    "INICIO_IF", "inexistente", "ENVIAR_COMANDO_IF", "proibido\n", "FIM_IF", "",
                    "ESPERAR_PRINTOUT", "reiniciada", "RETORNAR_PRINTOUT", ""));

            JsonArray lidos = esperar(PROCESSOR, ID, "olt-loop").get(0).getAsJsonObject().getAsJsonArray("dados");
            // All five rows across the three pages were parsed.
            assertEquals(5, lidos.size());
            assertEquals("1/1/5", lidos.get(4).getAsJsonObject().get("porta").getAsString());

            // The second publication comes from RETORNAR_PRINTOUT.
            JsonArray retorno = esperar(PROCESSOR, ID, "olt-loop");
            String printout = retorno.get(retorno.size() - 1).getAsJsonObject().get("printout").getAsString();
            assertTrue(printout.contains("1/1/5 A5") && printout.contains("ONU reiniciada"), printout);
            // Neither the paging prompt nor the cursor codes may remain in the printout.
            assertFalse(printout.contains("--More--") || printout.contains("[74D"), printout);
            assertTrue(olt.comandos.contains("reboot onu 1/1/3"));
            assertFalse(olt.comandos.contains("proibido"));
        }
    }

    @Test
    void conexaoQueNaoETelnetPublicaErroTipoConexao() throws Exception {
        // Registering any OLT is enough to get the subscriptions for ID in place.
        registrarOlts(ID, bloco(ordens("olt-x", ID, 2, "TELNET")), credencial("olt-x", ID, 2));
        String snmp = bloco(ordens("olt-snmp", ID, 161, "SNMP", "SIGNIFICADO", "snmp"));
        // antes, uma mensagem com o id de outra aplicação e uma que não é JSON: o subject segue ouvido
        backend.publish("incloud.v1.sig.pub.v1.write." + ID, new Headers().add("idDaAplicacao", "outra-app"), snmp.getBytes(StandardCharsets.UTF_8));
        publicar("incloud.v1.sig.pub.v1.write", ID, "nao-json");
        publicar("incloud.v1.sig.pub.v1.write", ID, snmp);

        // The SNMP script is rejected with erro_tipo_conexao, and the port appears in the
        // debugger.
        JsonObject erro = esperar(PROCESSOR_ERROR, ID, "olt-snmp").get(0).getAsJsonObject();
        assertEquals("erro_tipo_conexao", erro.get("significado").getAsString());
        assertTrue(erro.get("debugger").getAsString().contains("PORTA: 161"));
    }

    @Test
    void ordemQueFalhaPublicaErroEDevolveAConexaoAoPool() throws Exception {
        // This fake answers every command with empty text.
        try (OltDeTeste olt = new OltDeTeste(comando -> "")) {
            // espera com regex inválido, que pula só a ordem seguinte, e loop sem critério de parada
            String script = bloco(ordens("olt-falha", ID, olt.porta(), "TELNET", comLogin(
                    "ESPERAR_PRINTOUT_REGEX", "(", "SIGNIFICADO", "pulada", "RETORNAR_PRINTOUT", "", "ENVIAR_COMANDO_LOOP", " ")));
            registrarOlts(ID, bloco(ordens("olt-falha", ID, olt.porta(), "TELNET")), credencial("olt-falha", ID, olt.porta()));
            // uma vez mais que as quatro conexões do pool
            for (int i = 0; i < 5; i++) {
                publicar("incloud.v1.sig.pub.v1.read", ID, script);
                // Each round expects, in this order, erro_conexao, a normal result, then
                // erro_processamento with a NullPointerException. Because esperar drops messages
                // that don't match, publishing in any other order fails the round.
                assertEquals("erro_conexao", esperar(PROCESSOR_ERROR, ID, "olt-falha").get(0).getAsJsonObject().get("significado").getAsString());
                esperar(PROCESSOR, ID, "olt-falha");
                JsonObject erro = esperar(PROCESSOR_ERROR, ID, "olt-falha").get(0).getAsJsonObject();
                assertEquals("erro_processamento", erro.get("significado").getAsString());
                assertTrue(erro.get("debugger").getAsString().contains("NullPointerException"));
            }
        }
    }

    @Test
    void esperaEsgotadaNumaOltNaoEncerraAEsperaDeOutra() throws Exception {
        // presa never prints nunca, and lenta takes 17 s per command, so its two waits run from
        // about 17 s to 34 s.
        try (OltDeTeste presa = new OltDeTeste(comando -> "\r\n% desconhecido");
             OltDeTeste lenta = new OltDeTeste(comando -> {
                 try {
                     Thread.sleep(17000);
                 } catch (InterruptedException e) {
                     Thread.currentThread().interrupt();
                 }
                 return "\r\npronto " + comando;
             })) {
            // Both OLTs arrive in one publication, so checking lenta's credential is enough.
            registrarOlts(ID, bloco(ordens("olt-presa", ID, presa.porta(), "TELNET"), ordens("olt-lenta", ID, lenta.porta(), "TELNET")),
                    credencial("olt-lenta", ID, lenta.porta()));
            publicar("incloud.v1.sig.pub.v1.read", ID, bloco(
                    ordens("olt-presa", ID, presa.porta(), "TELNET", comLogin("ENVIAR_COMANDO", "show\n", "ESPERAR_PRINTOUT", "nunca", "RETORNAR_PRINTOUT", "")),
                    ordens("olt-lenta", ID, lenta.porta(), "TELNET", comLogin("ENVIAR_COMANDO", "a\n",
                            "ESPERAR_PRINTOUT", "pronto a", "ENVIAR_COMANDO", "b\n", "ESPERAR_PRINTOUT", "pronto b", "RETORNAR_PRINTOUT", ""))));

            // a espera da OLT presa esgota em 30 s, no meio da segunda espera da lenta (17 s a 34 s)
            Thread.sleep(20000);
            // presa's result arrives after its 30 s wait runs out, and lenta's printout must still
            // reach pronto b, so the expired wait did not end the other one.
            esperar(PROCESSOR, ID, "olt-presa");
            String printout = esperar(PROCESSOR, ID, "olt-lenta").get(0).getAsJsonObject().get("printout").getAsString();
            assertTrue(printout.contains("pronto b"), printout);
        }
    }

    @Test
    void oltQueRecusaConexaoPublicaErroConexao() throws Exception {
        // Binds and then releases a free port, leaving no listener there, so the connection is
        // refused.
        int portaFechada;
        try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            portaFechada = livre.getLocalPort();
        }
        rodar("olt-fechada", portaFechada, "ENVIAR_COMANDO", "show onu\n");

        assertEquals("erro_conexao", esperar(PROCESSOR_ERROR, ID, "olt-fechada").get(0)
                .getAsJsonObject().get("significado").getAsString());
    }

    @Test
    void oltForaDaListaAtivaNaoRoda() throws Exception {
        // inativa is never registered, and its script comes first in the block.
        try (OltDeTeste ativa = new OltDeTeste(comando -> ""); OltDeTeste inativa = new OltDeTeste(comando -> "")) {
            registrarOlts(ID, bloco(ordens("olt-ativa", ID, ativa.porta(), "TELNET")), credencial("olt-ativa", ID, ativa.porta()));
            publicar("incloud.v1.sig.pub.v1.init", ID, bloco(
                    ordens("olt-inativa", ID, inativa.porta(), "TELNET", "RETORNAR_PRINTOUT", ""),
                    ordens("olt-ativa", ID, ativa.porta(), "TELNET", "RETORNAR_PRINTOUT", "")));

            // esperar has already taken ativa's message, so after the pause an empty queue means
            // nothing else was published.
            esperar(PROCESSOR, ID, "olt-ativa");
            Thread.sleep(500);
            assertTrue(inativa.sessoes.isEmpty());
            assertTrue(recebidas.isEmpty());
        }
    }

    @Test
    void firmwareSalvaOArquivoOuPublicaErroProcessamento() throws Exception {
        // 18 bytes times 100 is 1800, the size the debugger must report.
        byte[] firmware = "firmware-de-teste\n".repeat(100).getBytes(StandardCharsets.UTF_8);
        // Loopback HTTP server on a free port that serves only /fw/olt-teste.bin; HttpServer
        // answers 404 for any other path.
        HttpServer cronos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cronos.createContext("/fw/olt-teste.bin", troca -> {
            troca.sendResponseHeaders(200, firmware.length);
            troca.getResponseBody().write(firmware);
            troca.close();
        });
        cronos.start();
        String base = "http://127.0.0.1:" + cronos.getAddress().getPort() + "/fw/";
        try (OltDeTeste olt = new OltDeTeste(comando -> "")) {
            rodar("olt-firmware", olt.porta(), "FIRMWARE", base + "olt-teste.bin", "RETORNAR_PRINTOUT", "");

            String debugger = esperar(PROCESSOR, ID, "olt-firmware").get(0).getAsJsonObject().get("debugger").getAsString();
            assertTrue(debugger.contains("olt-teste.bin (1800 bytes)"), debugger);
            // The file is saved under target/firmware-teste, the directory set by AdapterTeste's
            // property.
            assertArrayEquals(firmware, Files.readAllBytes(Path.of("target/firmware-teste/olt-teste.bin")));

            // A missing file, sent on the longtime subject, must produce erro_processamento with
            // the URL in the debugger.
            publicar("incloud.v1.sig.pub.v1.longtime", ID, bloco(ordens("olt-firmware", ID, olt.porta(), "TELNET", "FIRMWARE", base + "inexistente.bin")));

            JsonObject erro = esperar(PROCESSOR_ERROR, ID, "olt-firmware").get(0).getAsJsonObject();
            assertEquals("erro_processamento", erro.get("significado").getAsString());
            assertTrue(erro.get("debugger").getAsString().contains(base + "inexistente.bin"));
        } finally {
            // Stops the HTTP server even when an assertion fails.
            cronos.stop(0);
        }
    }
}
