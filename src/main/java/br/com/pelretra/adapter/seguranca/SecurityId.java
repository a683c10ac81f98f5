/*
 * Shares the application id between threads. The WebSocket listener stores it, and volatile makes
 * the newest value visible to readers on other threads.
 */
package br.com.pelretra.adapter.seguranca;

import org.springframework.stereotype.Component;

/**
 * Id da aplicação entregue pelo backend pelo WebSocket; null até o backend entregar um.
 */
@Component
public class SecurityId {

    private volatile String idDaAplicacao;

    public String conseguirIdDaAplicacao() {
        return idDaAplicacao;
    }

    public void guardarIdDaAplicacao(String idDaAplicacao) {
        this.idDaAplicacao = idDaAplicacao;
    }
}
