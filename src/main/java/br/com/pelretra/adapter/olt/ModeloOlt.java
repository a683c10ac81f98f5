/*
 * Enumerates five OLT model constants, in declaration order.
 */
package br.com.pelretra.adapter.olt;

public enum ModeloOlt {
                       OLT_8820G,
                       OLT_4840E,
                       OLT_G16,
                       OLT_8820I,
                       OLT_G8
}
