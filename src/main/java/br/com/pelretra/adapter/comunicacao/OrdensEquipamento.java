/*
 * Groups one OLT's script: its identifiers, address, port, connection type and ordered steps.
 * There are only getters, and the test publishes this same shape as JSON inside an
 * ordensEquipamento array.
 */
package br.com.pelretra.adapter.comunicacao;

import br.com.pelretra.adapter.TipoDeConexao;

import java.util.List;

/**
 * Script de ordens para uma OLT, lido do JSON recebido pelo NATS.
 */
public class OrdensEquipamento {

    private String id;
    private String idOlt;
    private String idDaAplicacao;
    private String ip;
    private Integer porta;
    private TipoDeConexao tipoConexao;
    /**
     * The test scripts depend on list order, with the login steps placed before the commands.
     */
    private List<Ordem> ordens;

    public String getId() {
        return id;
    }

    public String getIdOlt() {
        return idOlt;
    }

    public String getIdDaAplicacao() {
        return idDaAplicacao;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPorta() {
        return porta;
    }

    public TipoDeConexao getTipoConexao() {
        return tipoConexao;
    }

    public List<Ordem> getOrdens() {
        return ordens;
    }
}
