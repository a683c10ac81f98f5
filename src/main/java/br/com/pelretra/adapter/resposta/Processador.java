/*
 * Turns a printout into records by matching a regex and naming its groups from a comma-separated
 * list, then writes the match count to the debugger.
 */
package br.com.pelretra.adapter.resposta;

import br.com.pelretra.adapter.comunicacao.OrdensEquipamento;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Processador {

    /**
     * Cada ocorrência do regex no printout vira um registro; o n-ésimo nome de campos (separados
     * por vírgula) recebe o grupo n da ocorrência.
     */
    public DadoProcessado processa(OrdensEquipamento comando, String printout, String regex, String campos, StringBuilder debugger) {

        // Names are trimmed when they are used, so "porta, serial" works the same as
        // "porta,serial".
        String[] nomes = campos.split(",");
        List<Map<String, String>> registros = new ArrayList<>();

        Matcher matcher = Pattern.compile(regex).matcher(printout);

        while (matcher.find()) {
            Map<String, String> registro = new LinkedHashMap<>();
            for (int i = 0; i < nomes.length; i++) {
                registro.put(nomes[i].trim(), matcher.group(i + 1));
            }
            registros.add(registro);
        }

        debugger.append("[OLT: ").append(comando.getIdOlt()).append("] campos: ").append(campos)
            .append(" - registros encontrados: ").append(registros.size()).append("\n");

        // Only dados is set here; the ids, significado and printout stay unset in this object.
        DadoProcessado dadoProcessado = new DadoProcessado();
        dadoProcessado.setDados(registros);
        return dadoProcessado;
    }
}
