/*
 * Carries one script step as a TipoOrdem and its text, through getters only; the test sends each
 * step as a JSON object with tipo and texto keys.
 */
package br.com.pelretra.adapter.comunicacao;

import br.com.pelretra.adapter.TipoOrdem;

/**
 * Um passo do script enviado à OLT; texto é o comando, a espera ou o padrão, conforme o tipo.
 */
public class Ordem {

    private TipoOrdem tipo;
    private String texto;

    public TipoOrdem getTipo() {
        return tipo;
    }

    public String getTexto() {
        return texto;
    }
}
