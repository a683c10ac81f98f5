/*
 * Holds a set of OrdensEquipamento behind a plain getter and setter; the field stays null until
 * the setter runs.
 */
package br.com.pelretra.adapter.comunicacao;

import java.util.Set;

public class BlocoDeProcessamento {

    Set<OrdensEquipamento> ordensEquipamento;

    public Set<OrdensEquipamento> getOrdensEquipamento() {
        return ordensEquipamento;
    }

    public void setOrdensEquipamento(Set<OrdensEquipamento> ordensEquipamento) {
        this.ordensEquipamento = ordensEquipamento;
    }

}
