/*
 * Keys for device settings: IP, CLI login values, prompts, hostname, SNMP communities, port.
 */
package br.com.pelretra.adapter;

public enum TipoDeviceInfo {

    IP,
    CLI_USER,
    CLI_PW,
    CLI_USER_WAIT,
    CLI_PW_WAIT,
    CLI_HOSTNAME,
    SNMP_COMMUNITY_WRITE,
    SNMP_COMMUNITY_READ,
    TELNET_PORT
}
