/*
 * Describes how to reach a device through two identifiers, an IP, a port and a connection type,
 * and serves as the key of the connection pool's map. equals and hashCode use all five fields, so
 * an object changed through a setter after being stored as a hash key no longer finds its entry.
 */
package br.com.pelretra.adapter.connection;

import br.com.pelretra.adapter.TipoDeConexao;

import java.util.Objects;

public class DeviceCredentials {

    private String idOlt;
    private String idDaAplicacao;
    private String ip;
    private Integer porta;
    private TipoDeConexao tipoDeConexao;

    public DeviceCredentials(String idOlt, String idDaAplicacao, String ip, Integer porta,
            TipoDeConexao tipoDeConexao) {
                this.idOlt = idOlt;
                this.idDaAplicacao = idDaAplicacao;
                this.ip = ip;
                this.porta = porta;
                this.tipoDeConexao = tipoDeConexao;
    }

    public String getIdOlt() {
        return idOlt;
    }

    public void setIdOlt(String idOlt) {
        this.idOlt = idOlt;
    }

    public String getIdDaAplicacao() {
        return idDaAplicacao;
    }

    public void setIdDaAplicacao(String idDaAplicacao) {
        this.idDaAplicacao = idDaAplicacao;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPorta() {
        return porta;
    }

    public void setPorta(Integer porta) {
        this.porta = porta;
    }

    public TipoDeConexao getTipoDeConexao() {
        return tipoDeConexao;
    }

    public void setTipoDeConexao(TipoDeConexao tipoDeConexao) {
        this.tipoDeConexao = tipoDeConexao;
    }

    @Override
    public int hashCode() {
        // Seed 5 and multiplier 97 fold in each field in a fixed order; Objects.hashCode gives 0
        // for a null field, so partly filled credentials still hash.
        int hash = 5;
        hash = 97 * hash + Objects.hashCode(this.idOlt);
        hash = 97 * hash + Objects.hashCode(this.idDaAplicacao);
        hash = 97 * hash + Objects.hashCode(this.ip);
        hash = 97 * hash + Objects.hashCode(this.porta);
        hash = 97 * hash + Objects.hashCode(this.tipoDeConexao);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain
        // DeviceCredentials.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceCredentials other = (DeviceCredentials) obj;
        if (!Objects.equals(this.idOlt, other.idOlt)) {
            return false;
        }
        if (!Objects.equals(this.idDaAplicacao, other.idDaAplicacao)) {
            return false;
        }
        if (!Objects.equals(this.ip, other.ip)) {
            return false;
        }
        if (!Objects.equals(this.porta, other.porta)) {
            return false;
        }
        // Compared by reference, unlike the other fields; two null types count as equal.
        if (this.tipoDeConexao != other.tipoDeConexao) {
            return false;
        }
        return true;
    }
}
