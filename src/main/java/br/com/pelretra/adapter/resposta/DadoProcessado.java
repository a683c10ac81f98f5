/*
 * A result record that is only written, through setters, and then serialized for publishing. The
 * tests read its ids, significado, printout, debugger and dados from the published JSON.
 */
package br.com.pelretra.adapter.resposta;

import java.util.List;
import java.util.Map;

/**
 * Resultado de um comando: os registros extraídos pelo Processador em dados, ou o erro em
 * significado e debugger.
 */
public class DadoProcessado {

    private String id;
    private String idOlt;
    private String idDaAplicacao;
    private String significado;
    /**
     * Raw session text; the tests find it in the results of scripts that use RETORNAR_PRINTOUT.
     */
    private String printout;
    private String debugger;
    /**
     * Holds one map per regex match, from field name to captured text, with keys in the order
     * Processador inserts them.
     */
    private List<Map<String, String>> dados;

    public void setId(String id) {
        this.id = id;
    }

    public void setIdOlt(String idOlt) {
        this.idOlt = idOlt;
    }

    public void setIdDaAplicacao(String idDaAplicacao) {
        this.idDaAplicacao = idDaAplicacao;
    }

    public void setSignificado(String significado) {
        this.significado = significado;
    }

    public void setPrintout(String printout) {
        this.printout = printout;
    }

    public void setDebugger(String debugger) {
        this.debugger = debugger;
    }

    public void setDados(List<Map<String, String>> dados) {
        this.dados = dados;
    }
}
