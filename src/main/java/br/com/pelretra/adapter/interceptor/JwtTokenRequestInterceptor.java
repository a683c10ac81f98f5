/*
 * Sets the Authorization header on every Feign request to the token from a new AutorizadorService,
 * fetched again for each call.
 */
package br.com.pelretra.adapter.interceptor;

import br.com.pelretra.adapter.AutorizadorService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * Põe em cada chamada ao backend o token do arquivo lido pelo AutorizadorService.
 */
public class JwtTokenRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        template.header("Authorization", new AutorizadorService().conseguirTokenAutorizacao());
    }
}
