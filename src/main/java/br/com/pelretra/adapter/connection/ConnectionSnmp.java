/*
 * Holds SNMP access data for one device through a chain of constructors, where each shorter form
 * delegates to the next longer one and fills in defaults.
 */
package br.com.pelretra.adapter.connection;

import org.snmp4j.mp.SnmpConstants;

/**
 * Dados de acesso SNMP a um equipamento; as formas curtas usam os padrões do SNMP.
 */
public class ConnectionSnmp {

    private static final String DEFAULT_COMMUNITY = "public";
    /**
     * The port is kept as a string to match the snmpPort field.
     */
    private static final String DEFAULT_PORT = "161";
    private static final int DEFAULT_RETRIES = 2;
    private static final long DEFAULT_TIMEOUT = 1500L;

    protected String ipAddr;
    protected String snmpCommunity;
    protected int snmpVersion;
    protected String snmpPort;
    protected int retries;
    protected long timeout;

    public ConnectionSnmp(String ipAddr, String snmpCommunity, int snmpVersion, String snmpPort, int retries, long timeout) {
        this.ipAddr = ipAddr;
        this.snmpCommunity = snmpCommunity;
        this.snmpVersion = snmpVersion;
        this.snmpPort = snmpPort;
        this.retries = retries;
        this.timeout = timeout;
    }

    public ConnectionSnmp(String ipAddr, String snmpCommunity, int snmpVersion, String snmpPort) {
        this(ipAddr, snmpCommunity, snmpVersion, snmpPort, DEFAULT_RETRIES, DEFAULT_TIMEOUT);
    }

    /**
     * Uses SNMP version 2c and port 161, then gets 2 retries and a timeout of 1500 through the
     * four-argument form.
     */
    public ConnectionSnmp(String ipAddr, String snmpCommunity) {
        this(ipAddr, snmpCommunity, SnmpConstants.version2c, DEFAULT_PORT);
    }

    /**
     * The full chain for new ConnectionSnmp(ip) gives community public, version 2c, port 161, 2
     * retries and timeout 1500.
     */
    public ConnectionSnmp(String ipAddr) {
        this(ipAddr, DEFAULT_COMMUNITY);
    }
}
