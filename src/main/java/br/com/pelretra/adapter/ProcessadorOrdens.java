/*
 * Runs scripted command sequences against OLT devices over pooled connections and publishes the
 * results or errors as JSON on NATS subjects. checkOltList first stores the credentials allowed
 * for this application, and processa later runs only commands whose credentials are in that list.
 * processa groups a block's commands by OLT id and gives each group to the executor, so one OLT's
 * commands run one after another on one thread while different OLTs run in parallel. For each
 * command, processarOrdem walks its orders with a fresh EstadoProcessador, and esperarComando
 * resolves queued waits before every non-wait order. Results leave through retornarProcessamento
 * and failures through retornarErro, each as a Gson-serialized BlocoProcessado.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.comunicacao.BlocoDeProcessamento;
import br.com.pelretra.adapter.comunicacao.Ordem;
import br.com.pelretra.adapter.comunicacao.OrdensEquipamento;
import br.com.pelretra.adapter.connection.Connection;
import br.com.pelretra.adapter.connection.ConnectionFactory;
import br.com.pelretra.adapter.connection.DeviceCredentials;
import br.com.pelretra.adapter.cronos.CronosService;
import br.com.pelretra.adapter.nats.NatsPublish;
import br.com.pelretra.adapter.nats.NatsSubjects;
import br.com.pelretra.adapter.resposta.BlocoProcessado;
import br.com.pelretra.adapter.resposta.DadoProcessado;
import br.com.pelretra.adapter.resposta.Processador;
import br.com.pelretra.adapter.seguranca.SecurityId;

import com.google.gson.Gson;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessadorOrdens {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    private static final String PORTA = " - PORTA: ";
    private static final String EXCECAO_ADAPTER = "\nExceção Adapter: ";

    private HashMap<String, Lock> lockOlts = new HashMap<>();

    @Autowired
    private CronosService cronosService;

    @Autowired
    private NatsPublish nats;

    @Autowired
    private SecurityId security;

    @Autowired
    private SyncDeviceCredentials syncDeviceCred;

    /**
     * Rebuilds the allowed-credentials list from a block, keeping only commands of this
     * application and skipping those whose OLT id and IP are both "FAKE".
     */
    public void checkOltList(BlocoDeProcessamento bloco) {

        String idAplicacao = security.conseguirIdDaAplicacao();

        if (bloco != null && bloco.getOrdensEquipamento() != null && !bloco.getOrdensEquipamento().isEmpty()) {

            List<DeviceCredentials> tmpCred = new ArrayList<>();
            // Single-slot list used as a mutable flag, because the lambda below cannot assign a
            // local variable.
            List<Boolean> idAplicacaoCorreta = new ArrayList<>();

            idAplicacaoCorreta.add(0, Boolean.FALSE);

            bloco.getOrdensEquipamento().forEach(comando -> {
                if (idAplicacao.equals(comando.getIdDaAplicacao())) {

                    idAplicacaoCorreta.set(0, Boolean.TRUE);

                    // With ||, a command is dropped only when both fields equal "FAKE"; for
                    // example, id "FAKE" with a real IP is still kept.
                    if (!comando.getIdOlt().contentEquals("FAKE") ||
                            !comando.getIp().contentEquals("FAKE")) {

                        tmpCred.add(
                            new DeviceCredentials(
                                    comando.getIdOlt(),
                                    comando.getIdDaAplicacao(),
                                    comando.getIp(),
                                    comando.getPorta(),
                                    comando.getTipoConexao()
                            )
                        );
                    }
                }
            });

            // The stored list is replaced only if at least one command belonged to this
            // application; otherwise the earlier list stays. If every matching command was a
            // double "FAKE", the list becomes empty and processarOrdensEquipamento then skips
            // every command.
            if (idAplicacaoCorreta.get(0)) {
                syncDeviceCred.syncDeviceCred(tmpCred);
            }
        }
    }

    public Integer sizeList(){
        return syncDeviceCred.sizeDeviceCred();
    }

    /**
     * Only the grouping and submission are serialized; the submitted tasks keep running on the
     * pool after this method returns.
     */
    public synchronized void processa(BlocoDeProcessamento bloco, ExecutorService executorPool) {

        HashMap<String, Set<OrdensEquipamento>> ordensParaProcessar = new HashMap<>();

        String idAplicacao = security.conseguirIdDaAplicacao();

        // A null block, a null list or an empty list does nothing.
        if (bloco != null && bloco.getOrdensEquipamento() != null && !bloco.getOrdensEquipamento().isEmpty()) {

            bloco.getOrdensEquipamento().forEach(comando -> {

                if (idAplicacao.equals(comando.getIdDaAplicacao())) {

                    // An entry is created for every OLT of this application before the connection
                    // type is checked, so an OLT whose commands were all rejected still gets an
                    // empty set, a task and a place in the logged total.
                    if (ordensParaProcessar.get(comando.getIdOlt()) == null) {
                        ordensParaProcessar.put(comando.getIdOlt(), new LinkedHashSet<>());
                    }

                    TipoDeConexao tipoConexao = comando.getTipoConexao();

                    if (TipoDeConexao.TELNET.equals(tipoConexao)) {

                        // LinkedHashSet keeps arrival order, so the commands run in the order the
                        // block listed them; a command equal to one already added is not added
                        // again.
                        ordensParaProcessar.computeIfAbsent(comando.getIdOlt(), k -> new LinkedHashSet<>()).add(comando);

                    } else {

                        String mensagemDoErro = "ERRO: Tipo de conexao não implementado [IP: " + comando.getIp() + PORTA + comando.getPorta() + "]";

                        log.error(mensagemDoErro);

                        // A non-TELNET command (SNMP) is reported on the error subject and is not
                        // run.
                        retornarErro("erro_tipo_conexao", comando, mensagemDoErro);
                    }
                }
            });

            // One task per OLT; the set's size is passed only for the start log line.
            ordensParaProcessar.forEach((olt, ordens) -> executorPool.execute(() -> processarOrdensEquipamento(ordens, ordens.size())));

            log.info("\n############################### Total de ordens: " + ordensParaProcessar.size() + "#################################\n");
        }
    }

    private void processarOrdensEquipamento(Set<OrdensEquipamento> ordensParaProcessar, int quantidadeOrdens) {

        log.info("\n\n>>>>>>>>>>>>>>>>>>>>>>>>>>> Iniciou " + quantidadeOrdens + " ordem(ns) às : " + ZonedDateTime.now(ZoneId.of("UTC")).toString() + " <<<<<<<<<<<<<<<<<<<<<<<<<<<\n");

        for (OrdensEquipamento comando : ordensParaProcessar) {

            // State and results are new for each command, so waits, regex, IF flag and printout
            // never carry over from one command to the next.
            EstadoProcessador estado = new EstadoProcessador();
            Set<DadoProcessado> dados = new LinkedHashSet<>();

            String ip = comando.getIp();
            Integer porta = comando.getPorta();

            DeviceCredentials credentials = new DeviceCredentials(
                comando.getIdOlt(),
                comando.getIdDaAplicacao(),
                ip,
                porta,
                comando.getTipoConexao()
            );

                // Commands whose credentials are not in the list last stored by checkOltList are
                // skipped with no error published; the match uses DeviceCredentials equality.
                if(syncDeviceCred.checkDeviceCred(credentials)){
                    try {

                        // If getInstance returns null, the else branch below destroys the pool for
                        // these credentials, publishes erro_conexao and returns.
                        Connection connection = ConnectionFactory.getInstance(credentials);

                        if (connection != null) {

                            estado.getDebugger().append("[Adapter Version: ").append("20211125]").append(" - ")
                                .append("[IP: ").append(ip).append(PORTA).append(porta).append("]\n");

                            log.info(estado.getDebugger().toString().concat("[OLT: ").concat(comando.getIdOlt()).concat("]\n"));

                            // The finally returns the connection to the factory even when
                            // processarOrdem throws, before the outer catch handles the exception.
                            try {
                                processarOrdem(comando, estado, connection, dados);
                            } finally {
                                ConnectionFactory.returnConnection(connection);
                            }

                        }else{

                            System.err.println("Tentado connectar com a OLT mas sem sucesso! Ip da OLT: " + ip);

                            ConnectionFactory.destroiPool(credentials);

                            retornarErro("erro_conexao", comando, "Erro ao adicionar uma olt");

                            ordensParaProcessar = null;

                            // Returning ends the whole task, so the remaining commands of this OLT
                            // are not attempted after a failed connection.
                            return;
                        }

                    } catch (Exception e) {
                        // Any exception ends this task, so later commands of this OLT are not run;
                        // the error is logged and published as erro_processamento.
                        log.error(estado.getDebugger().toString(), e);
                        retornarErro("erro_processamento", comando, estado.getDebugger().append(EXCECAO_ADAPTER).append(e.toString()).toString());
                        return;
                    }
                }
        }
    }


    /**
     * Ponto principal do processamento das ordens
     */
    private void processarOrdem(OrdensEquipamento comando, EstadoProcessador estado, final Connection connection, Set<DadoProcessado> dados) {

        // Orders run strictly in list order. Example: ENVIAR_COMANDO "show", ESPERAR_PRINTOUT "#",
        // INTERPRETAR_REGEX sends "show", queues "#", and at INTERPRETAR_REGEX waits for "#"
        // before parsing that printout.
        for (Ordem ordem : comando.getOrdens()) {

            // A false result skips only this order; the loop goes on with the next one.
            if (esperarComando(ordem, estado, connection, comando)) {

                switch (ordem.getTipo()) {

                    case ENVIAR_COMANDO:

                        connection.send(ordem.getTexto());
                        estado.getDebugger().append("\n").append("ENVIAR_COMANDO: ").append(ordem.getTexto());
                        log.info("ENVIAR_COMANDO: ".concat(ordem.getTexto()));
                        break;

                    case ESPERAR_PRINTOUT:

                        // Wait orders only queue text; the actual wait happens in esperarComando
                        // at the next non-wait order.
                        estado.adicionarEspera(ordem.getTexto().trim());
                        estado.getDebugger().append("\n").append("ESPERAR_PRINTOUT: ").append(ordem.getTexto()).append("\n");
                        break;

                    case REGEX:

                        // Stored for a later INTERPRETAR_REGEX, which reads it from the state.
                        estado.setRegex(ordem.getTexto());
                        estado.getDebugger().append("\n").append("REGEX: ").append(estado.getRegex()).append("\n");
                        break;

                    case INTERPRETAR_REGEX:

                        estado.getDebugger().append("\n").append("INTERPRETAR_REGEX").append("\n");
                        interpretarRegex(comando, estado, dados, ordem);
                        // dados is never cleared within a command, so each publish carries every
                        // result gathered so far; a second INTERPRETAR_REGEX resends the first
                        // result with the new one.
                        retornarProcessamento(dados, comando, "INTERPRETAR_REGEX", estado);
                        break;

                    case SIGNIFICADO:

                        estado.setSignificado(ordem.getTexto());
                        estado.getDebugger().append("\n").append("SIGNIFICADO: ").append(ordem.getTexto()).append("\n");
                        break;

                    case LIMPAR_PRINTOUT:

                        estado.getDebugger().append("\n").append("LIMPAR_PRINTOUT").append("\n");
                        connection.clearBuffer();
                        // The printout becomes whatever is read from the buffer right after it is
                        // cleared.
                        estado.setPrintout(connection.readBuffer());
                        log.info("LIMPAR_PRINTOUT: ".concat(estado.getPrintout()));
                        break;

                    case CRITERIO_CONTINUACAO_LOOP:

                        estado.setCriterioContinuacao(ordem.getTexto());
                        estado.getDebugger().append("\n").append("CRITERIO_CONTINUACAO_LOOP: ").append(estado.getCriterioContinuacao()).append("\n");
                        break;

                    case CRITERIO_PARADA_LOOP:

                        estado.setCriterioParada(ordem.getTexto());
                        estado.getDebugger().append("\n").append("CRITERIO_PARADA_LOOP: ").append(estado.getCriterioParada()).append("\n");
                        break;

                    case ENVIAR_COMANDO_LOOP:

                        estado.getDebugger().append("\n").append("ENVIAR_COMANDO_LOOP: ").append(ordem.getTexto()).append("\n");

                        String criterioContinuacao = estado.getCriterioContinuacao();
                        String criterioParada = estado.getCriterioParada();

                        // Caps the loop at 600 sends, even if the stop and continuation criteria
                        // keep matching.
                        int contadorSeguranca = 600;

                        String loopPrintout = "";

                        boolean ehRegex = false;

                        // The stop criterion is treated as a regex only if it contains \S, \w, \s,
                        // \d or |; for example "#|>" is a regex, while "More" is plain text.
                        if (criterioParada.contains("\\S") || criterioParada.contains("\\w") || criterioParada.contains("\\s") || criterioParada.contains("\\d") || criterioParada.contains("|")) {
                            ehRegex = true;
                        }

                        // The flag belongs to this connection's timer; it is cleared before the loop
                        // starts.
                        connection.getTimer().sairDoLooping = false;

                        do {

                            connection.send(ordem.getTexto());
                            // Each pass's output is appended, so the final printout spans all
                            // pages; the loop below repeats while the last stop match equals the
                            // continuation criterion.
                            loopPrintout = loopPrintout + connection.waitFor(ehRegex, criterioParada, criterioContinuacao);

                            // limpa o buffer para o inicio
                            connection.clearBuffer();

                            //garante que não fique preso em loop infinito
                            contadorSeguranca--;

                        } while (!connection.getTimer().sairDoLooping && connection.getUltimoCriterioParada().equals(criterioContinuacao) && contadorSeguranca > 0);

                        // The continuation criterion is placed unquoted into the pattern, so any
                        // regex characters in it act as regex; each match plus the "[74D"/"[K"
                        // sequence after it is removed from the joined printout.
                        estado.setPrintout(loopPrintout.replaceAll(criterioContinuacao + "\\s\\W+\\[74D\\W+\\[K", ""));

                        break;

                    case INICIO_IF:

                        // Only ENVIAR_COMANDO_IF is gated by the condition; every other order
                        // between INICIO_IF and FIM_IF runs either way.
                        iniciarIf(estado, connection, ordem);
                        break;

                    case ENVIAR_COMANDO_IF:

                        enviarComandoIf(estado, connection, ordem);
                        break;

                    case FIM_IF:

                        // Resets the condition, so IF blocks do not nest: an inner FIM_IF ends the
                        // outer block too.
                        finalizarIf(estado);
                        break;

                    case ESPERAR_PRINTOUT_REGEX:

                        // Same as ESPERAR_PRINTOUT, but the text is flagged as a regex.
                        estado.adicionarEspera(ordem.getTexto().trim(), true);
                        estado.getDebugger().append("\n").append("ESPERAR_PRINTOUT_REGEX: ").append(ordem.getTexto()).append("\n");
                        break;

                    case RETORNAR_PRINTOUT:

                        estado.getDebugger().append("\n").append("RETORNAR_PRINTOUT: ").append(estado.getPrintoutCompleto()).append("\n");
                        // Uses the complete printout, not only the latest one, and publishes it
                        // together with any earlier results of this command.
                        setaPrintout(comando, estado, dados);
                        retornarProcessamento(dados, comando, "RETORNAR_PRINTOUT", estado);
                        break;

                    case FIRMWARE:

                        baixarFirmwareCronos(estado, comando, ordem);
                        break;

                    // Kinds with no case here, such as FINALIZAR, do nothing.
                    default:

                        break;
                }
            }
        }
    }

    /**
     * Consecutive wait orders queue up and are resolved together in one waitFor call when the
     * first non-wait order arrives.
     */
    private boolean esperarComando(Ordem ordem, EstadoProcessador estado, final Connection connection, OrdensEquipamento comando) {

        try {

            if (!TipoOrdem.ESPERAR_PRINTOUT.equals(ordem.getTipo()) && !TipoOrdem.ESPERAR_PRINTOUT_REGEX.equals(ordem.getTipo())) {

                if (estado.estaEsperando()) {

                    connection.getTimer().sairDoLooping = false;

                    // The wait result replaces the printout, and the queue is emptied so the same
                    // expectations are not waited for again.
                    estado.setPrintout(connection.waitFor(estado.getEsperaArray()));

                    estado.limparListaEspera();

                    log.info("ESPERAR_COMANDO: ".concat(estado.getPrintout()));

                }

            }

        } catch (Exception e) {

            log.info(ordem.getTipo().toString());
            log.info(ordem.getTexto());

            estado.limparListaEspera();

            // Sends directly through enviarErro, so this path has no retry; a publish failure here
            // escapes the catch and reaches the task-level handler.
            enviarErro("erro_conexao", comando, "Erro ao adicionar uma olt");

            // The failed waits are dropped, and false makes processarOrdem skip only this order.
            return false;
        }

        return true;
    }

    /**
     * Wraps the complete printout and the command ids into one result for the set that
     * RETORNAR_PRINTOUT publishes.
     */
    private void setaPrintout(OrdensEquipamento ordens, EstadoProcessador estado, Set<DadoProcessado> dados) {

        DadoProcessado dadoProcessado = new DadoProcessado();
        dadoProcessado.setPrintout(estado.getPrintoutCompleto());
        dadoProcessado.setSignificado(estado.getSignificado());
        dadoProcessado.setId(ordens.getId());
        dadoProcessado.setIdOlt(ordens.getIdOlt());
        dadoProcessado.setIdDaAplicacao(ordens.getIdDaAplicacao());
        dadoProcessado.setDebugger(estado.getDebugger().toString());

        dados.add(dadoProcessado);
    }

    /**
     * A failure to publish is logged and reported as erro_processamento; it does not stop the
     * remaining orders.
     */
    private void retornarProcessamento(Set<DadoProcessado> dados, OrdensEquipamento comando, String tipo, EstadoProcessador estado) {

        try {

            List<DadoProcessado> dadosProcessados = new ArrayList<>();
            BlocoProcessado blocoProcessado = new BlocoProcessado();

            // The results are copied into a list because BlocoProcessado takes a List.
            dadosProcessados.addAll(dados);
            blocoProcessado.setDadosProcessados(dadosProcessados);

            nats.publish(NatsSubjects.SUBJECT_PROCESSOR, new Gson().toJson(blocoProcessado));

        } catch (Exception e) {

            String mensagemDoErro = "Erro ao " + tipo + "\nSignificado: " + estado.getSignificado() + "\nMensagem: " + e.getMessage() + "\n";

            log.error(mensagemDoErro, e);

            retornarErro("erro_processamento", comando, mensagemDoErro + EXCECAO_ADAPTER + e.toString());

        }
    }

    /**
     * Adds the command ids, meaning and debugger text to the parsed result and stores it in dados
     * for the next publish.
     */
    private void interpretarRegex(OrdensEquipamento comando, EstadoProcessador estado,
                                  Set<DadoProcessado> dados, Ordem ordem) {

        DadoProcessado dadosProcessados = interpretarRegex(comando, estado.getPrintout(), estado.getRegex(),
                ordem.getTexto(), estado.getDebugger());

        dadosProcessados.setSignificado(estado.getSignificado());
        dadosProcessados.setId(comando.getId());
        dadosProcessados.setIdOlt(comando.getIdOlt());
        dadosProcessados.setIdDaAplicacao(comando.getIdDaAplicacao());
        dadosProcessados.setDebugger(estado.getDebugger().toString());

        dados.add(dadosProcessados);

        log.info(estado.getDebugger().toString());
    }

    /**
     * Delega ao Processador a interpretação do printout pelo regex.
     *
     * @param comando ordens do equipamento em processamento
     * @param printout Tudo que foi ouvido da porta telnet
     * @param regex padrao usado pelo regex
     * @param campos listagem de campos a extrair
     * @param debugger acumulador das mensagens de depuração
     * @return DadoProcessado entidade usada para processar os dados para transformar para json
     */
    public DadoProcessado interpretarRegex(OrdensEquipamento comando, String printout, String regex, String campos, StringBuilder debugger) {

        // A new Processador is created on each call, so no parser state is shared between threads.
        return new Processador().processa(comando, printout, regex, campos, debugger);
    }

    /**
     * Checks the current buffer right away, with no wait; the condition is true if the regex is
     * found anywhere in it.
     */
    private void iniciarIf(EstadoProcessador estado, Connection connection, Ordem ordem) {
        estado.setCondicaoIf(false);
        estado.setRegex(ordem.getTexto());
        estado.setPrintout(connection.readBuffer());

        Matcher matcher = Pattern.compile(estado.getRegex())
                .matcher(estado.getPrintout());

        // The IF line is written to the debugger only when the condition holds.
        if (matcher.find()) {
            estado.setCondicaoIf(true);
            estado.getDebugger().append("\n").append("- INICIO_IF -").append("\nregex: ").append(estado.getRegex()).append("\ncondicaoIf: ").append(estado.isCondicaoIf()).append("\n");
        }
    }

    /**
     * When the condition is false, nothing is sent and the printout is left as it was.
     */
    private void enviarComandoIf(EstadoProcessador estado, Connection connection, Ordem ordem) {
        if (estado.isCondicaoIf()) {
            connection.send(ordem.getTexto());
            estado.setPrintout(connection.readBuffer());
            estado.getDebugger().append("ENVIAR_COMANDO_IF: ").append(ordem.getTexto());
        }
    }

    private void finalizarIf(EstadoProcessador estado) {
        if (estado.isCondicaoIf()) {
            estado.getDebugger().append("- FIM_IF -").append("\n");
        }
        estado.setCondicaoIf(false);
    }

    /**
     * Publishes an error and, if that throws, logs it and tries once more; a second failure
     * propagates to the caller.
     */
    public void retornarErro(String tipoErro, OrdensEquipamento comando, String mensagem) {

        try {

            enviarErro(tipoErro, comando, mensagem);

        } catch (Exception e) {

            log.error("\nREENVIAR ERRO: " + mensagem, e);

            enviarErro(tipoErro, comando, mensagem);
        }
    }

    /**
     * The error goes out as a one-item block whose meaning field holds the error kind and whose
     * debugger field holds the message, with no printout set.
     */
    private void enviarErro(String tipoErro, OrdensEquipamento comando, String mensagem) {

        List<DadoProcessado> dadosProcessados = new ArrayList<>();
        BlocoProcessado blocoProcessado = new BlocoProcessado();

        DadoProcessado dadoErro = new DadoProcessado();

        dadoErro.setSignificado(tipoErro);
        dadoErro.setId(comando.getId());
        dadoErro.setIdOlt(comando.getIdOlt());
        dadoErro.setIdDaAplicacao(comando.getIdDaAplicacao());
        dadoErro.setDebugger(mensagem);
        dadosProcessados.add(dadoErro);
        blocoProcessado.setDadosProcessados(dadosProcessados);

        nats.publish(NatsSubjects.SUBJECT_PROCESSOR_ERROR, new Gson().toJson(blocoProcessado));
    }

    /**
     * Stores the URI in the state and lets CronosService fetch by it; failures are reported and
     * the following orders still run.
     */
    private void baixarFirmwareCronos(EstadoProcessador estado, OrdensEquipamento comando, Ordem ordem) {

        try {

            estado.setCronosUri(ordem.getTexto());
            estado.getDebugger().append("\n").append("- FIRMWARE -").append("\nURI: ").append(estado.getCronosUri()).append("\n");

            cronosService.obterCronosPorUri(estado);

        } catch (Exception e) {

            estado.getDebugger().append("\n").append("ERRO: Baixar Firmware Cronos\n").append(e.getMessage()).append("\n");

            log.error(estado.getDebugger().toString(), e);

            retornarErro("erro_processamento", comando, estado.getDebugger().append(EXCECAO_ADAPTER).append(e.toString()).toString());
        }
    }


}
