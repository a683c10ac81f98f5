/*
 * Extends ConnectionSnmp with the device IP kept in a package-visible field, which Trap uses as
 * the key when registering it, and prints the variable bindings of any trap PDU handed to it.
 */
package br.com.pelretra.adapter.connection;

import java.util.Iterator;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

public class SnmpBase extends ConnectionSnmp {

    String ip;

    public SnmpBase(String ipAddr, String snmpCommunity, int snmpVersion, String snmpPort, int retries, long timeout) {
        super(ipAddr, snmpCommunity, snmpVersion, snmpPort, retries, timeout);
        // Each constructor passes its arguments up and then records ipAddr locally, so ip matches
        // what the superclass was given.
        init(ipAddr);
    }

    public SnmpBase(String ipAddr, String snmpCommunity, int snmpVersion, String snmpPort) {
        super(ipAddr, snmpCommunity, snmpVersion, snmpPort);
        init(ipAddr);
    }

    public SnmpBase(String ipAddr, String snmpCommunity) {
        super(ipAddr, snmpCommunity);
        init(ipAddr);
    }

    public SnmpBase(String ipAddr) {
        super(ipAddr);
        init(ipAddr);
    }

    private void init(String ipAddr) {
        this.ip = ipAddr;
    }

    // Class User Implements if need get Trap Messages
    public void processTrap(PDU pdu) {
        // Process Trap Data
        List<? extends VariableBinding> varBinds = pdu.getVariableBindings();
        // A PDU without bindings prints nothing; otherwise each binding prints as one OID and
        // value line on standard output.
        if (varBinds != null && !varBinds.isEmpty()) {
            Iterator<? extends VariableBinding> varIter = varBinds.iterator();
            while (varIter.hasNext()) {
                VariableBinding vb = varIter.next();
                System.out.println("Name: " + vb.getOid().toString() + " Value: " + vb.getVariable());
            }
        }
    }

}
