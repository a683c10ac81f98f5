/*
 * SNMP operation kinds: get, set, bulk get, and subtree walk.
 */
package br.com.pelretra.adapter;

public enum TipoSnmp {

    get, set, getBulk, getSubTree

}
