/*
 * Listens for SNMP traps on UDP port 162 of all local addresses in its own thread and passes each
 * trap's PDU to the SnmpBase registered for the sender's IP. run builds the transport and a
 * 20-thread dispatcher for SNMP v1, v2c and v3, registers this object as responder, starts
 * listening and then waits on its own monitor. Registrations live in a HashMap keyed by the
 * SnmpBase's ip field, looked up through the SnmpTrap instance.
 */
package br.com.pelretra.adapter.connection;

import java.io.IOException;
import java.util.HashMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

class Trap extends Thread implements CommandResponder {

    private static final String SNMP_TRAP_PORT = "162";
    final static String DEFAULT_TRAP_COMMUNITY = "public";
    private static final int NUMBER_THREADS = 20;
    private HashMap<String, SnmpBase> ipFilter;
    private CommunityTarget targetTrap;

    Trap() {
        ipFilter = new HashMap<>();
        targetTrap = new CommunityTarget();
        targetTrap.setCommunity(new OctetString(DEFAULT_TRAP_COMMUNITY));
    }

    @Override
    public synchronized void run() {
        TransportMapping transport = null;
        try {
            // Create Transport Mapping and listen on port
            transport = new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + SNMP_TRAP_PORT));

            ThreadPool threadPool = ThreadPool.create("DispatcherPoolSnmpTrap", NUMBER_THREADS);
            MessageDispatcher mtDispatcher = new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());

            // add message processing models
            mtDispatcher.addMessageProcessingModel(new MPv1());
            mtDispatcher.addMessageProcessingModel(new MPv2c());
            mtDispatcher.addMessageProcessingModel(new MPv3());

            // add all security protocols
            SecurityProtocols.getInstance().addDefaultProtocols();
            // Registers the default security protocols plus 3DES privacy in the process-wide
            // SecurityProtocols singleton.
            SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());

            new Snmp(mtDispatcher, transport).addCommandResponder(this);

            transport.listen();
            // wait needs the monitor that the synchronized run holds and releases it while
            // blocked; dispatcher threads handle traps meanwhile, and an interrupt restores the
            // flag and lets the thread end.
            this.wait();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // A failure to bind or listen ends the thread with a RuntimeException carrying only
            // the message text.
            throw new RuntimeException("ERROR to run SNMP trap thread: " + e.toString());
        }
    }

    /**
     * Null restores the default community.
     */
    public void changeTrapCommunity(String snmpCommunity) {
        targetTrap.setCommunity(new OctetString(snmpCommunity == null ? DEFAULT_TRAP_COMMUNITY : snmpCommunity));
    }

    public void addClass(SnmpBase base) {
        // A second SnmpBase with the same ip replaces the first.
        ipFilter.put(base.ip, base);
    }

    /**
     * Named getClass but takes a String, so it overloads rather than overrides Object.getClass.
     */
    public SnmpBase getClass(String ip) {
        return ipFilter.get(ip);
    }

    public void delClass(SnmpBase base) {
        ipFilter.remove(base.ip);
    }

    public void delClass(String ip) {
        ipFilter.remove(ip);
    }

    public void processPdu(CommandResponderEvent crEvent) {
        // Splitting on '/' keeps the host part of the peer address, which snmp4j prints as
        // host/port.
        System.out.println(
                "Trap Source " + crEvent.getPeerAddress().toString().split("/")[0]);

        // The lookup goes through the SnmpTrap instance's map, not this object's, so only SnmpBase
        // objects added there receive traps; unknown senders are ignored.
        SnmpBase base = SnmpTrap.getInstance()
                .getClass(crEvent.getPeerAddress().toString().split("/")[0]);
        if (base != null)
            base.processTrap(crEvent.getPDU());
    }
}
