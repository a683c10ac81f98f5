/*
 * Order kinds that processarOrdem interprets one at a time; FINALIZAR has no case there and falls
 * to the default, which does nothing.
 */
package br.com.pelretra.adapter;

public enum TipoOrdem {

    ESPERAR_PRINTOUT,//1
    REGEX,//2
    LIMPAR_PRINTOUT,//3
    ENVIAR_COMANDO,//4
    INTERPRETAR_REGEX,//5
    FINALIZAR, //6
    SIGNIFICADO,//7
    CRITERIO_PARADA_LOOP,//8
    CRITERIO_CONTINUACAO_LOOP,//9
    ENVIAR_COMANDO_LOOP,//10
    INICIO_IF,//11
    ENVIAR_COMANDO_IF,//12
    FIM_IF,//13
    RETORNAR_PRINTOUT,//14
    ESPERAR_PRINTOUT_REGEX,//15
    FIRMWARE
}
