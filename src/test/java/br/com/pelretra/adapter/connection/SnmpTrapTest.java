package br.com.pelretra.adapter.connection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Ouve na porta UDP 162 (precisa de root, como aqui). */
class SnmpTrapTest {

    /**
     * Shared between the resend loop and the assertions, so the loop can stop as soon as the
     * expected text has been printed.
     */
    private final ByteArrayOutputStream impresso = new ByteArrayOutputStream();

    /**
     * Resends the same trap every 200 ms, up to 50 times (about 10 s), because delivery over UDP
     * and the listener's start-up are not immediate.
     */
    private void enviarTrapAte(Snmp snmp, String valor, String esperado) throws Exception {
        CommunityTarget<UdpAddress> alvo = new CommunityTarget<>(new UdpAddress("127.0.0.1/162"), new OctetString("public"));
        alvo.setVersion(SnmpConstants.version2c);
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        // sysUpTime and snmpTrapOID are the first two bindings a v2c trap carries; the third
        // binding holds the value under test.
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99999.0.1")));
        pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99999.1.1"), new OctetString(valor)));
        for (int i = 0; i < 50 && !impresso.toString().contains(esperado); i++) {
            snmp.send(pdu, alvo);
            Thread.sleep(200);
        }
    }

    @Test
    void trapDoEnderecoRegistradoImprimeOsBindingsAteODelClass() throws Exception {
        PrintStream saidaOriginal = System.out;
        // Autoflush makes each println land in the buffer at once for the polling loop.
        System.setOut(new PrintStream(impresso, true));
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            SnmpTrap trap = SnmpTrap.getInstance();
            trap.changeTrapCommunity("privada");
            SnmpBase base = new SnmpBase("127.0.0.1");
            trap.addClass(base);

            enviarTrapAte(snmp, "ligada", "Value: ligada");
            assertTrue(impresso.toString().contains("Name: 1.3.6.1.4.1.99999.1.1 Value: ligada"), impresso.toString());

            trap.delClass(base);
            // Cleared so the second round's checks see only what that round printed.
            impresso.reset();
            // The wait ends on the source line, since the value itself must no longer be printed.
            enviarTrapAte(snmp, "desligada", "Trap Source 127.0.0.1");
            assertTrue(impresso.toString().contains("Trap Source 127.0.0.1"));
            assertFalse(impresso.toString().contains("desligada"), impresso.toString());
        } finally {
            System.setOut(saidaOriginal);
        }
    }
}
