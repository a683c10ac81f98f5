/*
 * Enum with two constants, PRINCIPAL and BACKGROUND, and no fields or behavior.
 */
package br.com.pelretra.adapter;

public enum FilaDeExecucao {
    PRINCIPAL,
    BACKGROUND
}
