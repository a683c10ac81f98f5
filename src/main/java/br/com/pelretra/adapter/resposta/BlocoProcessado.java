/*
 * Wraps the list of results; the test reads it back as the dadosProcessados array of each
 * published message.
 */
package br.com.pelretra.adapter.resposta;

import java.util.List;

/**
 * Corpo publicado nos subjects do processor, com os resultados ou os erros.
 */
public class BlocoProcessado {

    private List<DadoProcessado> dadosProcessados;

    public void setDadosProcessados(List<DadoProcessado> dadosProcessados) {
        this.dadosProcessados = dadosProcessados;
    }
}
