/*
 * Runs Processador.processa on a raw CLI printout with a three-group regex and a field list. It
 * serialises the resulting DadoProcessado with Gson and checks the records under "dados" and the
 * count written to the debugger.
 */
package br.com.pelretra.adapter.resposta;

import br.com.pelretra.adapter.comunicacao.OrdensEquipamento;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessadorTest {

    /**
     * The command is built from JSON holding only idOlt, which is all these cases need.
     */
    private final OrdensEquipamento comando = new Gson().fromJson("{\"idOlt\":\"olt-1\"}", OrdensEquipamento.class);

    private JsonObject processar(String printout, StringBuilder debugger) {
        // The field list has uneven spacing, yet the expected keys have none, so names are
        // trimmed. For example, "1/2/10 ABCD0002 offline" maps group 1 to porta, group 2 to serial
        // and group 3 to estado.
        DadoProcessado dado = new Processador().processa(comando, printout, "(\\d+/\\d+/\\d+)\\s+(\\w+)\\s+(\\w+)", "porta, serial,estado", debugger);
        return new Gson().toJsonTree(dado).getAsJsonObject();
    }

    @Test
    void cadaOcorrenciaViraUmRegistroComOsGruposNaOrdemDosCampos() {
        StringBuilder debugger = new StringBuilder();
        // The header line and the prompt do not match, because group 1 needs digits/digits/digits,
        // so only the two ONU lines become records.
        JsonObject dado = processar("PORTA SERIAL ESTADO\r\n1/1/1 ABCD0001 online\r\n1/2/10 ABCD0002 offline\r\nOLT# ", debugger);

        assertEquals(JsonParser.parseString("[{\"porta\":\"1/1/1\",\"serial\":\"ABCD0001\",\"estado\":\"online\"},"
                + "{\"porta\":\"1/2/10\",\"serial\":\"ABCD0002\",\"estado\":\"offline\"}]"), dado.get("dados"));
        assertTrue(debugger.toString().contains("registros encontrados: 2"), debugger.toString());
    }

    @Test
    void semOcorrenciaNaoHaRegistros() {
        StringBuilder debugger = new StringBuilder();
        JsonObject dado = processar("% Comando desconhecido\r\nOLT# ", debugger);

        // With no match, "dados" is still present as an empty array rather than missing.
        assertEquals(0, dado.getAsJsonArray("dados").size());
        assertTrue(debugger.toString().contains("registros encontrados: 0"), debugger.toString());
    }
}
