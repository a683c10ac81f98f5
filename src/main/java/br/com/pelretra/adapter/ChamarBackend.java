/*
 * Defines a Feign client for one backend call. Each connect builds a new proxy that uses Gson for
 * JSON, ControleRequisicao for error responses, and two interceptors applied to every request.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.interceptor.HostAddressRequestInterceptor;
import br.com.pelretra.adapter.interceptor.JwtTokenRequestInterceptor;
import br.com.pelretra.adapter.seguranca.ControleRequisicao;

import feign.Feign;
import feign.Headers;
import feign.RequestLine;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;

import java.util.Arrays;

import org.springframework.core.env.Environment;

public interface ChamarBackend {

    /**
     * The base URL is read from spring.application.api.endpoint each time a client is built.
     */
    static ChamarBackend connect(Environment env) {
        return Feign.builder()
                .decoder(new GsonDecoder())
                .errorDecoder(new ControleRequisicao())
                .encoder(new GsonEncoder())
                .requestInterceptors(Arrays.asList(new JwtTokenRequestInterceptor(), new HostAddressRequestInterceptor()))
                .target(ChamarBackend.class, env.getProperty("spring.application.api.endpoint"));
    }

    /**
     * Posts with no request body and discards any response body; error statuses come back as
     * exceptions through the error decoder.
     */
    @RequestLine("POST /adapter/socket")
    @Headers("Content-Type: application/json")
    void chamarServerSocket();



}
