/*
 * Connection kinds a command may name; processa runs only TELNET commands.
 */
package br.com.pelretra.adapter;

public enum TipoDeConexao {

    TELNET,
    SNMP
}
