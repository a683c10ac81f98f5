/*
 * Runs the adapter with no active profile and only inline properties, so no inherited property
 * files apply. It stores the application id by hand, registers a Telnet OLT, publishes an SNMP
 * order on the write subject, and expects that order back as a processor error meaning
 * erro_tipo_conexao.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.seguranca.SecurityId;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Sem spring.profiles.active o adapter ainda ouve e publica no NATS. */
@TestPropertySource(inheritLocations = false, properties = {
        "my.nats.cred.jwt=jwt-local",
        "my.nats.cred.nkey=SUAM32AXFQUH6SMMRAEHKPITMQ7JKRLIFRD7KRKZWEQXYCAUKAPDSLOQHI",
        "spring.application.api.endpoint=http://127.0.0.1:9",
        "spring.application.api.websocket=ws://127.0.0.1:9/adapter/socket"})
class SemPerfilTest extends AdapterTeste {

    private static final String ID = "app-sem-perfil";

    @Autowired
    private SecurityId security;

    @Test
    void semPerfilAtivoOAdapterOuveEPublica() throws Exception {
        // The id is set straight into SecurityId rather than delivered over a socket, so the
        // adapter's subjects for ID are the ones this test publishes to.
        security.guardarIdDaAplicacao(ID);
        registrarOlts(ID, bloco(ordens("olt-x", ID, 2, "TELNET")), credencial("olt-x", ID, 2));
        publicar("incloud.v1.sig.pub.v1.write", ID, bloco(ordens("olt-snmp", ID, 161, "SNMP")));

        // The first error recorded for olt-snmp must carry this meaning in its "significado"
        // field.
        assertEquals("erro_tipo_conexao", esperar(PROCESSOR_ERROR, ID, "olt-snmp").get(0)
                .getAsJsonObject().get("significado").getAsString());
    }
}
