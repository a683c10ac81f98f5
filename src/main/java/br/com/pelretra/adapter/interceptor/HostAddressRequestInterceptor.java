/*
 * Adds a hostAddress header with this machine's local address to every Feign request. If the local
 * host cannot be resolved, the request fails with an unchecked exception that carries the message.
 */
package br.com.pelretra.adapter.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Diz ao backend de qual host vem a chamada, para ele responder pelo socket aberto deste host.
 */
public class HostAddressRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        try {
            template.header("hostAddress", InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            throw new RuntimeException("Endereço do host desconhecido: " + e.getMessage());
        }
    }
}
