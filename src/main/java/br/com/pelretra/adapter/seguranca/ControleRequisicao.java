/*
 * Turns every error response into a RuntimeException whose message gives the status, reason, Feign
 * method key and request URL, so each failure names the call that failed.
 */
package br.com.pelretra.adapter.seguranca;

import feign.Response;
import feign.codec.ErrorDecoder;

/**
 * Transforma a resposta de erro do backend numa exceção que diz o status e a chamada.
 */
public class ControleRequisicao implements ErrorDecoder {

    @Override
    public Exception decode(String methodKey, Response response) {
        return new RuntimeException("Backend respondeu " + response.status() + " " + response.reason()
                + " na chamada " + methodKey + " [" + response.request().url() + "]");
    }
}
